// Stand-in for the unserved library "AndroidFilePicker" (com.android.picker.file.config): a small working
// replacement on the system document picker, written from this app's calls.
package com.android.picker.file.config;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens the system picker (ACTION_OPEN_DOCUMENT) and hands back the chosen documents as local paths: each one is
 * copied into the app's cache, since the callers turn the paths into file Uris.
 */
public final class FilePickerManager {
    private final Activity activity;
    private int maxSelectable = 1;
    private String title;
    private OnChooseResultListener listener;

    private FilePickerManager(Activity activity) {
        this.activity = activity;
    }

    public static FilePickerManager from(Activity activity) {
        return new FilePickerManager(activity);
    }

    /** The system picker draws itself, so the theme is not applied. */
    public FilePickerManager setTheme(int themeId) {
        return this;
    }

    public FilePickerManager maxSelectable(int max) {
        maxSelectable = Math.max(max, 1);
        return this;
    }

    public FilePickerManager withTitle(String title) {
        this.title = title;
        return this;
    }

    public FilePickerManager setOnFileChooseResultListener(OnChooseResultListener listener) {
        this.listener = listener;
        return this;
    }

    /** Needs a ComponentActivity, whose result registry receives the picker's answer. */
    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) activity).getActivityResultRegistry().register(
                "file_picker#" + requestCode, new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    launcher.get().unregister();
                    onPicked(result);
                }));
        launcher.get().launch(Intent.createChooser(intent, title));
    }

    private void onPicked(ActivityResult result) {
        Intent data = result.getData();
        List<Uri> uris = new ArrayList<>();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount() && uris.size() < maxSelectable; i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            if (listener != null) listener.onCancel();
            return;
        }
        Context context = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                String path = copyToCache(context, uri);
                if (path != null) paths.add(path);
            }
            main.post(() -> {
                if (listener == null) return;
                if (paths.isEmpty()) listener.onCancel();
                else listener.onResult(paths);
            });
        }).start();
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = "file";
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        }
        File dir = new File(context.getCacheDir(), "file_picker/" + System.nanoTime());
        File file = new File(dir, name.replace('/', '_'));
        if (!dir.mkdirs()) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
