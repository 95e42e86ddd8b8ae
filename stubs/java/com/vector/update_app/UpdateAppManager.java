// Stand-in for the unserved library "UpdateAppUtils" (com.vector.update_app): a small working replacement
// (update check through the caller's HttpManager, apk download and install), written from this app's calls.
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class UpdateAppManager {
    private final Activity activity;
    private final String updateUrl;
    private final HttpManager httpManager;
    private UpdateAppBean updateApp;

    private UpdateAppManager(Builder builder) {
        activity = builder.activity;
        updateUrl = builder.updateUrl;
        httpManager = builder.httpManager;
    }

    /** Fetches the update JSON and reports through the callback. */
    public void checkNewApp(final UpdateCallback callback) {
        HttpManager.Callback result = new HttpManager.Callback() {
            @Override
            public void onResponse(String json) {
                UpdateAppBean bean;
                try {
                    bean = callback.parseJson(json);
                } catch (Exception e) {
                    bean = null;
                }
                // Any exception from parseJson is turned into null, so a failed parse ends the
                // check here without calling either callback. The library instead reports such a
                // failure to noNewApp along with an error text.
                if (bean == null) return;
                if (bean.isUpdate()) {
                    updateApp = bean;
                    callback.hasNewApp(bean, UpdateAppManager.this);
                } else {
                    callback.noNewApp();
                }
            }

            @Override
            public void onError(String error) {
                // A failed check is no answer: neither callback runs.
            }
        };
        httpManager.asyncGet(updateUrl, new HashMap<>(), result);
    }

    /** Plain dialog with the release note; a constrained update offers no way to postpone it. */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("新版本" + updateApp.getVersionName())
                .setMessage(updateApp.getReleaseNote())
                .setCancelable(!updateApp.isConstraint())
                .setPositiveButton("下载安装", (dialog, which) -> download(new DownloadCallback()));
        if (!updateApp.isConstraint()) builder.setNegativeButton("下次再说", null);
        builder.show();
    }

    /** Downloads the apk of the found update and opens the installer on it. */
    public void download(final DownloadCallback callback) {
        if (callback.permissionRequest == null) startDownload(callback);
        else callback.permissionRequest.onRequest(granted -> {
            if (granted) startDownload(callback);
        });
    }

    private void startDownload(final DownloadCallback callback) {
        String url = updateApp.getApkFileUrl();
        String name = Uri.parse(url).getLastPathSegment();
        try {
            // This saves the apk under the app's cache dir, named after the last path segment of
            // the url, and opens the installer from this activity when the download ends. No
            // background service or download notification is involved, unlike the library.
            httpManager.download(url, activity.getCacheDir().getPath(), name != null ? name : "update.apk", new HttpManager.FileCallback() {
                @Override
                public void onBefore() {
                    if (callback.start != null) callback.start.run();
                }

                @Override
                public void onProgress(float progress, long total) {
                    if (callback.progress != null) callback.progress.onProgress(progress, total);
                }

                @Override
                public void onResponse(Uri file) {
                    if (callback.finish != null) callback.finish.run();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(file, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                @Override
                public void onError(String error) {
                    if (callback.error != null) callback.error.onError(error);
                }
            });
        } catch (RuntimeException e) {
            // DownloadManager refuses a url it cannot fetch.
            if (callback.error != null) callback.error.onError(e.getMessage());
        }
    }

    public static class Builder {
        private Activity activity;
        private String updateUrl;
        private HttpManager httpManager;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
