// Part of the stand-in server for the app's fixed servers: the login endpoints that Constant.URLs names, on the
// release host api-c.service.example (HTTPS) and the debug host beta-api-c.service.example (HTTP). Each host keeps
// its own accounts, codes and tokens in memory, as two separate servers would.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoginApi {
    public static final String RELEASE = "api-c.service.example";
    public static final String DEBUG = "beta-api-c.service.example";
    private static final String[] PATHS = {"/sms/send", "/api/auth/sms_login", "/api/auth/ali_mobile_login",
            "/api/auth/password_login", "/api/auth/register", "/api/auth/reset_password", "/api/auth/wx"};
    private static final Map<String, LoginApi> HOSTS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();    // mobile -> password
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();     // mobile -> last code sent
    private final Map<String, String> tokens = new ConcurrentHashMap<>();       // login token -> mobile
    private final Map<String, String> carrierTokens = new ConcurrentHashMap<>();// one-key token -> mobile
    private final Map<String, String> wechatCodes = new ConcurrentHashMap<>();  // WeChat code -> mobile ("" unbound)

    /** Registers (again) every login path on the backend; the backend serves both hosts on its two ports. */
    public static void install(Backend b) {
        for (String path : PATHS) b.handle(path, LoginApi::serve);
    }

    /** The server state of a host: {@link #RELEASE} or {@link #DEBUG}. */
    public static LoginApi host(String host) {
        return HOSTS.computeIfAbsent(host, h -> new LoginApi());
    }

    public void addAccount(String mobile, String password) {
        passwords.put(mobile, password);
    }

    /** The code last sent to this mobile: what the phone would show. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The token the carrier issues for this mobile's SIM, to be checked at ali_mobile_login (one use). */
    public String issueOneKeyToken(String mobile) {
        String token = random(32);
        carrierTokens.put(token, mobile);
        return token;
    }

    /** A one-use WeChat authorization code; a null mobile stands for a WeChat user with no bound phone. */
    public String wechatCode(String mobile) {
        String code = random(16);
        wechatCodes.put(code, mobile == null ? "" : mobile);
        return code;
    }

    /** The mobile a login token was issued to, or null. */
    public String mobileOf(String token) {
        return tokens.get(token);
    }

    private static void serve(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        boolean https = ex instanceof HttpsExchange;
        String reply;
        if (!"POST".equals(ex.getRequestMethod()) || !(RELEASE.equals(host) && https || DEBUG.equals(host) && !https)) {
            reply = null;
        } else {
            Map<String, String> form = new HashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            reply = host(host).answer(ex.getRequestURI().getPath(), form);
        }
        byte[] out = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        Backend.send(ex, reply == null ? 404 : 200, reply == null ? "text/plain" : "application/json;charset=utf-8", out);
    }

    private String answer(String path, Map<String, String> f) {
        String mobile = f.getOrDefault("mobile", "");
        switch (path) {
            case "/sms/send":
                if (!mobile.matches("1\\d{10}")) return error(40001, "手机号码格式错误");
                smsCodes.put(mobile, String.format("%06d", RANDOM.nextInt(1_000_000)));
                return "{\"code\":20000}";
            case "/api/auth/password_login": {
                String password = passwords.get(mobile);
                return password != null && password.equals(f.get("password")) ? login(mobile) : error(40003, "账号或密码错误");
            }
            case "/api/auth/sms_login":
                return takeCode(mobile, f.get("code")) ? login(mobile) : error(40002, "验证码错误");
            case "/api/auth/register":
            case "/api/auth/reset_password": {
                boolean register = path.endsWith("register");
                String password = f.getOrDefault("password", "");
                if (register == passwords.containsKey(mobile)) return error(40004, register ? "账号已存在" : "账号不存在");
                if (!password.equals(f.get("password_confirmation"))) return error(40005, "两次输入的密码不一致");
                if (!takeCode(mobile, f.get("code"))) return error(40002, "验证码错误");
                passwords.put(mobile, password);
                return "{\"code\":20000}";
            }
            case "/api/auth/ali_mobile_login": {
                String owner = carrierTokens.remove(f.getOrDefault("accessToken", ""));
                return owner == null ? error(40006, "一键登录认证失败") : login(owner);
            }
            case "/api/auth/wx": {
                String owner = wechatCodes.remove(f.getOrDefault("code", ""));
                if (owner == null) return error(40007, "微信授权码无效");
                return owner.isEmpty() ? "{\"code\":200201,\"data\":{\"token\":\"" + random(32) + "\"}}" : login(owner);
            }
            default:
                return null;
        }
    }

    private boolean takeCode(String mobile, String code) {
        return code != null && smsCodes.remove(mobile, code);
    }

    private String login(String mobile) {
        String token = random(32);
        tokens.put(token, mobile);
        return "{\"code\":20000,\"data\":{\"token\":\"" + token + "\",\"mobile\":\"" + mobile + "\"}}";
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static String random(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }
}
