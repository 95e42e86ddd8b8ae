// Android resources for Maven without SDK/Gradle; exec-maven-plugin runs
// java build-support/AndroidRes.java <basedir> <buildDir>   (JDK single-file source launcher)
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs five steps in order from main: unpack the library archives, copy and adjust the app's
 * resources, run aapt, write an R class for each library package, then write the properties file
 * for Robolectric. Each run first deletes the unpacked archives, the generated R sources and the
 * output folder.
 */
public class AndroidRes {
  public static void main(String[] a) throws Exception {
    // a[0] is the project base and a[1] the build folder. Both are made absolute, so the paths
    // handed to aapt and written to the properties file do not depend on the working directory.
    Path base = Paths.get(a[0]).toAbsolutePath(), t = Paths.get(a[1]).toAbsolutePath();
    Path fw = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    // `command -v aapt` exits nonzero when aapt is not on the PATH. If aapt is missing, or the
    // framework apk is missing, both packages are installed. Those apt-get calls pass check=true,
    // so a failure throws with apt's output.
    if (run(List.of("sh", "-c", "command -v aapt"), false) != 0 || !Files.exists(fw)) {
      run(List.of("apt-get", "update", "-qq"), true);
      run(List.of("apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"), true);
    }
    Path aar = t.resolve("aar"), genR = t.resolve("generated-sources/r"), out = t.resolve("android"),
        cfg = t.resolve("test-classes/com/android/tools"), appRes = out.resolve("app-res");
    // deleteTree skips paths that do not exist, so the first run works too.
    for (Path p : List.of(aar.resolve("main"), aar.resolve("test"), genR, out)) deleteTree(p);
    for (Path p : List.of(genR, appRes, cfg)) Files.createDirectories(p);
    // 1. AARs: res/manifest/R.txt to target/aar/*/NN-name (NN = class path order), classes to (test-)classes
    List<Path> main = list(aar.resolve("main.classpath")), test = list(aar.resolve("test.classpath"));
    // Archives already on the main class path are dropped from the test list, so each archive is
    // unpacked once and its classes go only to the classes folder.
    test.removeAll(main);
    // Only the main archives' folders are kept; the test archives contribute classes only.
    List<Path> libs = unpack(main, aar.resolve("main"), t.resolve("classes"));
    unpack(test, aar.resolve("test"), t.resolve("test-classes"));
    // 2. sanitized copy of src/main/res, type pins
    Path mf = base.resolve("src/main/AndroidManifest.xml"), src = base.resolve("src/main/res"),
        assets = base.resolve("src/main/assets");
    String pkg = manifestPackage(Files.readString(mf));
    try (Stream<Path> s = Files.walk(src)) {
      // Files.walk yields each directory before its contents, so the folders exist before files
      // are copied into them. Files.copy without REPLACE_EXISTING only works because app-res,
      // inside out, was deleted above.
      for (Path f : (Iterable<Path>) s::iterator) {
        String rel = src.relativize(f).toString();
        if (Files.isDirectory(f)) Files.createDirectories(appRes.resolve(rel));
        else if (rel.endsWith(".xml")) Files.writeString(appRes.resolve(rel), sanitize(rel, Files.readString(f)));
        else Files.copy(f, appRes.resolve(rel));
      }
    }
    // The app's folder comes first, then the libraries in class path order. aapt keeps the first
    // -S on duplicates, so the app overrides its libraries.
    List<Path> resDirs = new ArrayList<>(List.of(appRes));
    for (Path d : libs) if (Files.isDirectory(d.resolve("res"))) resDirs.add(d.resolve("res"));
    // The pins file is written into app-res/values, so it is included in the first -S.
    pinAllTypes(appRes, resDirs);
    // 3. aapt: app R.java, R.txt (whole table), resources.ap_; the first -S wins on duplicates
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", mf.toString(),
        "-A", assets.toString(), "-I", fw.toString(), "-J", genR.toString(), "-F", out + "/resources.ap_",
        "--output-text-symbols", out.toString()));
    for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
    run(cmd, true);
    // 4. an R per library package (none for checked-in R.java): fields of its R.txt, merged values
    Set<String> checkedIn = new TreeSet<>(), done = new HashSet<>(List.of(pkg));
    try (Stream<Path> s = Files.walk(base.resolve("src/main/java"))) {
      // Path.endsWith compares whole name elements, so only files named exactly R.java match, not
      // for example FooR.java.
      for (Path f : (Iterable<Path>) s.filter(f -> f.endsWith("R.java"))::iterator) {
        Matcher m = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)").matcher(Files.readString(f));
        if (m.find()) checkedIn.add(m.group(1));
      }
    }
    // Packages with a checked-in R.java get no generated R, which would otherwise duplicate that
    // class.
    done.addAll(checkedIn);
    Map<String, String[]> table = new HashMap<>();
    // R.txt lines look like "int string app_name 0x7f0b0001": Java type, resource type, name,
    // value. A limit of 4 keeps a styleable value such as "{ 0x1, 0x2 }" whole. Lines with fewer
    // parts are skipped, and the key is "string app_name".
    for (String l : Files.readAllLines(out.resolve("R.txt"))) {
      String[] f = l.split(" ", 4);
      if (f.length == 4) table.put(f[1] + " " + f[2], f);
    }
    for (Path d : libs) {
      String p = manifestPackage(Files.readString(d.resolve("AndroidManifest.xml")));
      Path rtxt = d.resolve("R.txt");
      // done.add returns false for a package already handled, so the first library in class path
      // order wins. A missing or empty R.txt writes nothing.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0 && done.add(p)) writeR(p, rtxt, table, genR);
    }
    // 5. Robolectric's build-system API (binary resources)
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", mf.toString());
    p.setProperty("android_resource_apk", out + "/resources.ap_");
    p.setProperty("android_merged_assets", assets.toString());
    p.setProperty("android_custom_package", pkg);
    try (Writer w = Files.newBufferedWriter(cfg.resolve("test_config.properties"))) { p.store(w, null); }
    // The count covers main archives only.
    System.out.println("[android-res] " + main.size() + " AARs, checked-in R: " + checkedIn);
  }

  static int run(List<String> cmd, boolean check) throws Exception {
    // stderr is merged into stdout and read fully before waitFor, so the child never blocks on a
    // full pipe.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process pr = pb.start();
    String log = new String(pr.getInputStream().readAllBytes(), UTF_8);
    int rc = pr.waitFor();
    if (rc != 0 && check) throw new IllegalStateException(log + "\nfailed: " + String.join(" ", cmd));
    return rc;
  }

  static List<Path> list(Path f) throws IOException {
    // Entries are joined by the platform path separator. trim drops the trailing newline, and
    // empty entries are removed, so an empty file gives an empty list. The list is mutable because
    // removeAll is called on it.
    return Stream.of(Files.readString(f).trim().split(File.pathSeparator)).filter(x -> !x.isEmpty()).map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
  }

  static void deleteTree(Path p) throws IOException {
    if (Files.exists(p)) try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts every path after its own children, so each directory is already empty
      // when it is deleted.
      for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
    }
  }

  static List<Path> unpack(List<Path> aars, Path dir, Path classesDir) throws IOException {
    List<Path> dirs = new ArrayList<>();
    for (Path aar : aars) {
      // The prefix is the archive's position in the list, zero-padded. For example, the third
      // archive, appcompat-1.6.1.aar, goes to 02-appcompat-1.6.1.
      Path d = dir.resolve(String.format("%02d-%s", dirs.size(), aar.getFileName().toString().replace(".aar", "")));
      // The "res/" prefix is cut so that sanitize sees "values/..." and can tell values files from
      // other files.
      unzip(aar, d, (n, b) -> n.startsWith("res/") && n.endsWith(".xml") ? sanitize(n.substring(4), new String(b, UTF_8)).getBytes(UTF_8) : b);
      List<Path> jars = new ArrayList<>(List.of(d.resolve("classes.jar")));
      if (Files.isDirectory(d.resolve("libs"))) try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.sorted().forEach(jars::add); }
      // classes.jar and every sorted jar in libs extract into one folder. A later jar overwrites
      // same-named files from an earlier one, and jar manifests and module-info classes are
      // dropped.
      for (Path j : jars) if (j.toString().endsWith(".jar") && Files.exists(j))
        unzip(j, classesDir, (n, b) -> n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") ? null : b);
      dirs.add(d);
    }
    return dirs;
  }

  /**
   * Returns the bytes to write, or null to skip the entry.
   */
  interface Filter { byte[] apply(String name, byte[] data); }

  static void unzip(Path zip, Path dest, Filter filter) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path f = dest.resolve(e.getName()).normalize();
        // Directory entries are skipped; their folders are created from the parents of the files.
        // Entries whose normalized path leaves dest, such as "../x", are skipped as well.
        byte[] b = e.isDirectory() || !f.startsWith(dest) ? null : filter.apply(e.getName(), z.readAllBytes());
        if (b == null) continue;
        Files.createDirectories(f.getParent());
        Files.write(f, b);
      }
    }
  }

  static String sanitize(String rel, String xml) {
    // For example, layout_below="@id/title" becomes "@+id/title".
    if (!rel.startsWith("values")) return xml.replace("\"@id/", "\"@+id/"); // forward id refs need @+id
    // Only the self-closing form whose sole attribute is name is rewritten, for example <id
    // name="x"/> becomes <item type="id" name="x"/>.
    xml = xml.replaceAll("<id(\\s+name=\"[^\"]*\")\\s*/>", "<item type=\"id\"$1/>");
    return Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(xml)
        .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
  }

  /**
   * Reads every <public> type/id pair in the app's values files, then gives each other resource
   * type the lowest free type id, starting at 2. Throws if a type is declared with two type ids,
   * or if any type other than attr uses type id 1.
   */
  static void pinAllTypes(Path appRes, List<Path> resDirs) throws IOException {
    Map<String, Integer> pinned = new TreeMap<>();
    Pattern pub = Pattern.compile("<public\\s[^>]*>"), type = Pattern.compile("\\btype=\"(\\w+)\""), id = Pattern.compile("\\bid=\"(0x\\w+)\"");
    try (Stream<Path> s = Files.walk(appRes)) {
      for (Path f : (Iterable<Path>) s.filter(f -> f.getParent().getFileName().toString().startsWith("values"))::iterator)
        for (Matcher m = pub.matcher(Files.readString(f)); m.find(); ) {
          Matcher tm = type.matcher(m.group()), im = id.matcher(m.group());
          if (!tm.find() || !im.find()) continue;
          // The type id is bits 16 to 23, so 0x7f040012 gives 4.
          int typeId = (Integer.decode(im.group(1)) >> 16) & 0xff;
          Integer old = pinned.put(tm.group(1), typeId);
          if ((old != null && old != typeId) || (typeId == 1 && !tm.group(1).equals("attr")))
            throw new IllegalStateException("public.xml: type " + tm.group(1) + " can't have type id " + typeId);
        }
    }
    // With no <public> declarations, no pins are written and aapt chooses every type id itself.
    if (pinned.isEmpty()) return;
    Set<String> types = new TreeSet<>(List.of("anim", "animator", "array", "bool", "color", "dimen", "drawable", "font",
        "fraction", "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals", "raw", "string", "style",
        "transition", "xml"));
    for (Path r : resDirs) try (Stream<Path> s = Files.list(r)) {
      // Adds the folder name before the first "-" in every resource dir, so drawable-hdpi adds
      // drawable; values is excluded.
      s.filter(Files::isDirectory).map(d -> d.getFileName().toString().split("-")[0]).filter(x -> !x.equals("values")).forEach(types::add);
    }
    Set<Integer> used = new HashSet<>(pinned.values());
    // Type id 1 is reserved for attr, which is why attr is skipped below.
    used.add(1);
    StringBuilder sb = new StringBuilder("<resources>\n");
    int next = 2;
    for (String ty : types) {
      if (ty.equals("attr") || pinned.containsKey(ty)) continue;
      while (!used.add(next)) next++;
      // %1$s repeats the type name. next=5 gives id 0x7f050000. Each type gets a dummy zz_type_pin
      // entry and its public declaration.
      sb.append(String.format("<item type=\"%s\" name=\"zz_type_pin\">@null</item><public type=\"%1$s\" name=\"zz_type_pin\" id=\"0x7f%02x0000\"/>%n", ty, next));
    }
    Files.createDirectories(appRes.resolve("values"));
    Files.writeString(appRes.resolve("values/zz_type_pins.xml"), sb.append("</resources>\n"));
  }

  static String manifestPackage(String xml) {
    // The reluctant [^>]*? stays inside the <manifest> start tag.
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"").matcher(xml);
    if (!m.find()) throw new IllegalStateException("manifest without package=");
    return m.group(1);
  }

  static void writeR(String pkg, Path libRtxt, Map<String, String[]> table, Path genR) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (String l : Files.readAllLines(libRtxt)) {
      // Each name listed in the library's R.txt takes the Java type and value from the app's
      // table, so the library's R holds the final ids. Names missing from the table are skipped.
      String[] f = l.split(" ", 4), v = f.length == 4 ? table.get(f[1] + " " + f[2]) : null;
      if (v != null) byType.computeIfAbsent(f[1], k -> new StringBuilder())
          .append("    public static final ").append(v[0]).append(' ').append(f[2]).append(" = ").append(v[3]).append(";\n");
    }
    StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    // TreeMap order writes the nested type classes alphabetically.
    byType.forEach((ty, fields) -> sb.append("  public static final class ").append(ty).append(" {\n").append(fields).append("  }\n"));
    Path f = genR.resolve(pkg.replace('.', '/') + "/R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.append("}\n"));
  }
}
