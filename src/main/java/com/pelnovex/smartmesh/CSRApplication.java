/*
 * Application subclass that sets up the shared ConnectionManager singleton for Bluetooth when the
 * process starts, before any activity is created.
 */
package com.pelnovex.smartmesh;

import android.app.Application;
import android.util.Log;

import com.pelnovex.smartmesh.connection.ConnectionManager;

/**
 * Mesh Library Application class
 */
public class CSRApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("apps", "MeshLibraryManager.initInstance");
        // This must run first, because DeMeshMainActivity.initManagers later calls
        // ConnectionManager.getInstance() and expects this instance to exist.
        ConnectionManager.initInstance(this, ConnectionManager.ConnectionType.BLUETOOTH);
    }

}
