/*
 * Registers the entertainment-guard and text-to-speech plugins before super.onCreate builds the
 * Capacitor bridge, so the web layer can call both.
 */
package com.fentelin.xuehu;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.fentelin.xuehu.plugins.entertainment.EntertainmentGuardPlugin;
import com.fentelin.xuehu.plugins.speech.NativeTtsPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EntertainmentGuardPlugin.class);
        registerPlugin(NativeTtsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
