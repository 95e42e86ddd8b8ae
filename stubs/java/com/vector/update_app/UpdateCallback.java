// Stand-in for the unserved library "UpdateAppUtils" (com.vector.update_app): a small working replacement
// (update check through the caller's HttpManager, apk download and install), written from this app's calls.
package com.vector.update_app;

/** Result handlers of UpdateAppManager.checkNewApp. */
public abstract class UpdateCallback {
    /** Turns the update JSON into a bean; its isUpdate() decides between hasNewApp and noNewApp. */
    public abstract UpdateAppBean parseJson(String json);

    /** By default shows the manager's plain update dialog. */
    public void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialog();
    }

    /** Called when the published version is not newer; a failed request or parse calls neither callback. */
    public void noNewApp() {
    }
}
