package com.lordanor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Launcher activity: the Capacitor bridge that hosts the web front, with the LordaNor plugin. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created in super.onCreate.
        registerPlugin(LordaNorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
