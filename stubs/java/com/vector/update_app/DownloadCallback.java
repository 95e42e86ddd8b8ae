// Stand-in for the unserved library "UpdateAppUtils" (com.vector.update_app): a small working replacement
// (update check through the caller's HttpManager, apk download and install), written from this app's calls.
package com.vector.update_app;

/** Handlers for UpdateAppManager.download; any may be left unset. */
public class DownloadCallback {
    Runnable start;
    Runnable finish;
    ProgressListener progress;
    ErrorListener error;
    PermissionRequest permissionRequest;

    public void onStart(Runnable start) {
        this.start = start;
    }

    public void onProgress(ProgressListener progress) {
        this.progress = progress;
    }

    public void onFinish(Runnable finish) {
        this.finish = finish;
    }

    public void onError(ErrorListener error) {
        this.error = error;
    }

    /** Asked before the download starts; it goes on only once the result reports the permission granted. */
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        this.permissionRequest = permissionRequest;
    }

    public interface ProgressListener {
        void onProgress(float progress, long total);
    }

    public interface ErrorListener {
        void onError(String message);
    }

    public interface PermissionRequest {
        void onRequest(PermissionResult result);
    }

    public interface PermissionResult {
        void onRequestResult(boolean granted);
    }
}
