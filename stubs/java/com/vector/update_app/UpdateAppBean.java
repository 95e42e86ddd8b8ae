// Stand-in for the unserved library "UpdateAppUtils" (com.vector.update_app): a small working replacement
// (update check through the caller's HttpManager, apk download and install), written from this app's calls.
package com.vector.update_app;

/** What the update check found; filled by the caller's UpdateCallback.parseJson. */
public class UpdateAppBean {
    private boolean update;
    private String versionName;
    private String releaseNote;
    private String apkFileUrl;
    private boolean constraint;

    /** True when the published version is newer than the installed one. */
    public boolean isUpdate() {
        return update;
    }

    public UpdateAppBean setUpdate(boolean update) {
        this.update = update;
        return this;
    }

    public String getVersionName() {
        return versionName;
    }

    public UpdateAppBean setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public UpdateAppBean setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
        return this;
    }

    public String getApkFileUrl() {
        return apkFileUrl;
    }

    public UpdateAppBean setApkFileUrl(String apkFileUrl) {
        this.apkFileUrl = apkFileUrl;
        return this;
    }

    /** A constrained update may not be postponed. */
    public boolean isConstraint() {
        return constraint;
    }

    public UpdateAppBean setConstraint(boolean constraint) {
        this.constraint = constraint;
        return this;
    }
}
