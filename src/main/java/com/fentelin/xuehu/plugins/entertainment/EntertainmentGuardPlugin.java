/*
 * Exposes the usage guard to JavaScript as EntertainmentGuard: it checks usage access, opens the
 * system usage-access screen, and starts, stops and polls the foreground service. Start options
 * reach the service as intent extras. Status comes from the service's static running flag and its
 * usage-stats app-op check.
 */
package com.fentelin.xuehu.plugins.entertainment;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 连续娱乐使用用眼卫士 · JS 桥接。
 * 在前台时长达到阈值后健康提醒；数据不上传，仅在本机处理。
 */
@CapacitorPlugin(name = "EntertainmentGuard")
public class EntertainmentGuardPlugin extends Plugin {

    @PluginMethod
    public void isUsageAccessGranted(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", EntertainmentGuardService.hasUsageAccess(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void openUsageAccessSettings(PluginCall call) {
        // Resolves at once, before the user returns from settings, so JS must query the grant
        // again afterwards.
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void startGuard(PluginCall call) {
        try {
            // A missing value defaults to 30; the service raises anything below 1 to 1, so 0
            // becomes one minute.
            int thresholdMinutes = call.getInt("thresholdMinutes", 30);
            JSArray arr = call.getArray("extraPackages", new JSArray());
            ArrayList<String> extras = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // Null and empty entries are dropped; a JSONException from reading an entry
                // rejects the call with the parse message.
                String pkg = arr.isNull(i) ? null : arr.getString(i);
                if (pkg != null && !pkg.isEmpty()) extras.add(pkg);
            }
            Intent intent = new Intent(getContext(), EntertainmentGuardService.class);
            intent.putExtra("thresholdMinutes", thresholdMinutes);
            intent.putStringArrayListExtra("extraPackages", extras);
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve();
        } catch (JSONException je) {
            call.reject("extraPackages 解析失败: " + je.getMessage());
        } catch (Exception e) {
            call.reject("启动守护失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopGuard(PluginCall call) {
        // stopService ends the service through onDestroy, which clears the running flag; the call
        // resolves without waiting for that.
        getContext().stopService(new Intent(getContext(), EntertainmentGuardService.class));
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", EntertainmentGuardService.isRunning());
        ret.put("granted", EntertainmentGuardService.hasUsageAccess(getContext()));
        call.resolve(ret);
    }
}
