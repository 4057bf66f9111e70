/*
 * Exposes three methods to the web layer: device details, a native player launch and app exit.
 * play copies the JavaScript item list into four parallel arrays, sends them with the start index,
 * live flag, start time and quality as Intent extras, and opens PlayerActivity for a result. When
 * that activity closes, onPlayResult reads the index and millisecond position and duration from
 * the returned Intent, converts them to seconds and resolves the same call that started playback.
 */
package com.lordanor.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Plugin Capacitor: ponte entre o front (web) e a Activity nativa do player.
 *
 *   play({ items:[{name,url,altUrl,num}], index, live, startSec, quality })
 *      -> abre PlayerActivity. Resolve ao fechar:
 *         { index, position, duration } (posição em segundos)
 *   exit()
 *      -> encerra o app
 */
@CapacitorPlugin(name = "LordaNor")
public class LordaNorPlugin extends Plugin {

    @PluginMethod
    public void deviceInfo(PluginCall call) {
        // Resolves with id, tv, fireTv, model and sdk, and never rejects.
        Context ctx = getContext();
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        UiModeManager umm = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a TV rather than failing the call.
        boolean isTv = umm != null && umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager pm = ctx.getPackageManager();
        // Two independent checks: a system feature flag, or a model name starting with "AFT";
        // either one is enough.
        boolean isFire = pm.hasSystemFeature("amazon.hardware.fire_tv")
            || (Build.MODEL != null && Build.MODEL.startsWith("AFT"));
        JSObject ret = new JSObject();
        // A null Android ID is sent as an empty string, so the web side always gets a string.
        ret.put("id", androidId != null ? androidId : "");
        ret.put("tv", isTv);
        ret.put("fireTv", isFire);
        ret.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        ret.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    @PluginMethod
    public void play(PluginCall call) {
        JSArray items = call.getArray("items");
        // An absent or empty list is rejected here, which is what lets PlayerActivity assume at
        // least one URL.
        if (items == null || items.length() == 0) {
            call.reject("sem itens");
            return;
        }

        int n = items.length();
        String[] names = new String[n];
        String[] urls = new String[n];
        String[] alts = new String[n];
        int[] nums = new int[n];
        try {
            for (int i = 0; i < n; i++) {
                // Missing fields fall back to defaults ("" for strings, 0 for num), so only a
                // non-object entry reaches the catch and rejects the whole call.
                JSONObject it = items.getJSONObject(i);
                names[i] = it.optString("name", "");
                urls[i] = it.optString("url", "");
                alts[i] = it.optString("altUrl", "");
                nums[i] = it.optInt("num", 0);
            }
        } catch (Exception e) {
            call.reject("itens inválidos", e);
            return;
        }

        // The four arrays are parallel: position i in each belongs to item i, and PlayerActivity
        // indexes them all with one index.
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_NAMES, names);
        intent.putExtra(PlayerActivity.EXTRA_URLS, urls);
        intent.putExtra(PlayerActivity.EXTRA_ALT_URLS, alts);
        intent.putExtra(PlayerActivity.EXTRA_NUMS, nums);
        intent.putExtra(PlayerActivity.EXTRA_INDEX, call.getInt("index", 0));
        // Boolean.TRUE.equals turns a null result into false instead of throwing on unboxing.
        intent.putExtra(PlayerActivity.EXTRA_LIVE, Boolean.TRUE.equals(call.getBoolean("live", false)));
        // Seconds become whole milliseconds by truncation, e.g. startSec 12.5 gives 12500 and
        // 0.0009 gives 0.
        long startMs = (long) (call.getDouble("startSec", 0.0) * 1000);
        intent.putExtra(PlayerActivity.EXTRA_START_MS, startMs);
        intent.putExtra(PlayerActivity.EXTRA_QUALITY, call.getString("quality", "auto"));

        // The string must match the @ActivityCallback method name below; the call stays pending
        // until that callback resolves it.
        startActivityForResult(call, intent, "onPlayResult");
    }

    @ActivityCallback
    private void onPlayResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve.
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent data = result.getData();
        // If the activity returned no Intent, the index originally requested is echoed back and
        // position and duration become 0.
        int idx = data != null
            ? data.getIntExtra(PlayerActivity.EXTRA_INDEX, 0)
            : call.getInt("index", 0);
        long posMs = data != null ? data.getLongExtra("positionMs", 0) : 0;
        long durMs = data != null ? data.getLongExtra("durationMs", 0) : 0;
        ret.put("index", idx);
        // Milliseconds are divided by 1000.0 so fractions survive, e.g. 90500 ms gives 90.5.
        ret.put("position", posMs / 1000.0);
        ret.put("duration", durMs / 1000.0);
        call.resolve(ret);
    }

    @PluginMethod
    public void exit(PluginCall call) {
        // The call is resolved before the activities are finished, so the web side gets its answer
        // first.
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().finishAffinity());
    }
}
