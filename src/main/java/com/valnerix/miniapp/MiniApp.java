/*
 * Holds the process-wide framework state. onCreate stores the application and this instance in
 * static fields, and getInstance and getApp then return them. The host's subclass supplies the
 * protocol and may change the upload size and update mode.
 */
package com.valnerix.miniapp;

import android.app.Application;

import com.valnerix.miniapp.protocol.AppConfigProtocol;

/**
 * Entry of the mini-app framework. The host subclasses it with its protocol and calls onCreate
 * from Application.onCreate; the instance and the application are shared from then on.
 */
public abstract class MiniApp {

    /**
     * Null until onCreate runs, and a later onCreate call replaces it.
     */
    public static MiniApp instance;

    public static Application app;

    /**
     * When the home page asks the protocol for an upgrade check.
     */
    public enum CheckUpdateMode { WhenCreate, EveryResume, All }

    /**
     * Largest file, in KB, that the pickers offer for upload; 0 keeps PictureSelector's filter off.
     */
    protected long fileUploadSize = 0;

    protected CheckUpdateMode checkUpdateMode = CheckUpdateMode.WhenCreate;

    public static MiniApp getInstance() {
        return instance;
    }

    public static Application getApp() {
        return app;
    }

    public abstract AppConfigProtocol getProtocol();

    public CheckUpdateMode getCheckUpdateMode() {
        return checkUpdateMode;
    }

    public long getFileUploadSize() {
        return fileUploadSize;
    }

    /**
     * A subclass that overrides this must call it, or both statics stay null.
     */
    public void onCreate(Application application) {
        app = application;
        instance = this;
    }
}
