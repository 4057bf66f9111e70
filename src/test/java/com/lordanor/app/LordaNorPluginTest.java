/*
 * Tests LordaNorPlugin the way the web front reaches it: by posting bridge messages through
 * MainActivity's Capacitor WebView and reading back the JavaScript reply. Each test builds a fresh
 * activity after giving the shadow WebView a package. `call` posts a message with a new callback
 * id. `answer` waits for the bridge thread and the main looper, then parses the last evaluated
 * script. Calls that stay pending, such as play, get no reply until `closePlayer` feeds the
 * started PlayerActivity's result back.
 */
package com.lordanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The plugin's jobs, called as the web front calls them: through MainActivity's Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
public class LordaNorPluginTest {

    private MainActivity activity;
    private WebView webView;
    private int callbackId;

    @Before
    public void startApp() {
        // Set before the activity is built, so a WebView package is already in place when
        // MainActivity's setup creates the bridge.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call as the bridge's JavaScript does and returns what the bridge sends back to it. */
    private JSONObject call(String method, String options) throws Exception {
        // JUnit makes a new instance per test, so the first call in a test gets id "1";
        // `closePlayer` relies on this.
        String id = String.valueOf(++callbackId);
        // The bridge registers this handler as the WebView's JavaScript interface; posting JSON to
        // it is what the web side's bridge script does.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "LordaNor").put("methodName", method).put("options", new JSONObject(options)).toString());
        return answer(id);
    }

    private JSONObject answer(String id) throws Exception {
        // The latch task is queued on the bridge's executor after the message, so waiting for it
        // lets the plugin call's work finish first.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
        // Replies are evaluated on the main thread, so the looper must run before the last script
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // No matching reply means the call is still pending, as play is until the player closes;
        // the caller then gets null.
        if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
        // The reply is a JSON object passed to a JavaScript function, so the text between the
        // first '(' and the last ')' is parsed.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Hands the player's result to the activity that play started and returns what play resolves. */
    private String closePlayer(int resultCode, Intent data) throws Exception {
        // Takes the player intent out of the started-activity queue, so the result is matched to
        // the activity play started.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(intent, resultCode, data);
        // Play must be the test's first call, because its reply is read under id "1".
        return answer("1").getJSONObject("data").toString();
    }

    @Test
    public void startRegistersThePluginOnTheBridge() throws Exception {
        assertEquals(LordaNorPlugin.class, activity.getBridge().getPlugin("LordaNor").getInstance().getClass());
        assertTrue(call("deviceInfo", "{}").getBoolean("success"));
    }

    @Test
    public void deviceInfoReportsTvFireTvAndId() throws Exception {
        JSONObject info = call("deviceInfo", "{}").getJSONObject("data");
        // With no ANDROID_ID set, the id comes back as an empty string.
        assertEquals("", info.getString("id"));
        assertFalse(info.getBoolean("tv"));
        assertFalse(info.getBoolean("fireTv"));
        assertEquals(35, info.getInt("sdk"));

        // Setting the ID, TV UI mode and Fire TV feature should flip all three reported values.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        info = call("deviceInfo", "{}").getJSONObject("data");
        assertEquals("abc123", info.getString("id"));
        assertTrue(info.getBoolean("tv"));
        assertTrue(info.getBoolean("fireTv"));

        // With the feature cleared, the manufacturer and model alone still make fireTv true, and
        // model joins the two with a space.
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", false);
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        info = call("deviceInfo", "{}").getJSONObject("data");
        assertTrue(info.getBoolean("fireTv"));
        assertEquals("Amazon AFTMM", info.getString("model"));
    }

    @Test
    public void playOpensThePlayerAndResolvesWhenItCloses() throws Exception {
        // Play does not answer at once, so `call` returns null. The second item has no name,
        // altUrl or num.
        assertNull(call("play", "{\"items\":[{\"name\":\"A\",\"url\":\"http://a/1.m3u8\",\"altUrl\":\"http://b/1\",\"num\":7},"
            + "{\"url\":\"http://a/2.ts\"}],\"index\":1,\"live\":true,\"startSec\":12.7505}"));
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Missing fields become "" for strings and 0 for numbers, keeping every array as long as
        // the item list.
        assertArrayEquals(new String[] {"A", ""}, intent.getStringArrayExtra(PlayerActivity.EXTRA_NAMES));
        assertArrayEquals(new String[] {"http://a/1.m3u8", "http://a/2.ts"}, intent.getStringArrayExtra(PlayerActivity.EXTRA_URLS));
        assertArrayEquals(new String[] {"http://b/1", ""}, intent.getStringArrayExtra(PlayerActivity.EXTRA_ALT_URLS));
        assertArrayEquals(new int[] {7, 0}, intent.getIntArrayExtra(PlayerActivity.EXTRA_NUMS));
        assertEquals(1, intent.getIntExtra(PlayerActivity.EXTRA_INDEX, -1));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_LIVE, false));
        // 12.7505 s becomes 12750 ms, with the fraction of a millisecond dropped.
        assertEquals(12750, intent.getLongExtra(PlayerActivity.EXTRA_START_MS, -1));
        // Quality defaults to "auto" when the options leave it out.
        assertEquals("auto", intent.getStringExtra(PlayerActivity.EXTRA_QUALITY));

        // 90500 ms and 120000 ms come back as 90.5 and 120 seconds.
        Intent data = new Intent().putExtra(PlayerActivity.EXTRA_INDEX, 0)
            .putExtra("positionMs", 90500L).putExtra("durationMs", 120000L);
        assertEquals("{\"index\":0,\"position\":90.5,\"duration\":120}", closePlayer(Activity.RESULT_OK, data));
    }

    @Test
    public void playClosedWithoutDataResolvesTheRequestedIndex() throws Exception {
        call("play", "{\"items\":[{\"url\":\"http://a/1\"},{\"url\":\"http://a/2\"}],\"index\":1,\"quality\":\"eco\"}");
        assertEquals("eco", shadowOf(activity).peekNextStartedActivityForResult().intent
            .getStringExtra(PlayerActivity.EXTRA_QUALITY));
        // A cancelled player with no data resolves with the requested index 1 and zero position
        // and duration.
        assertEquals("{\"index\":1,\"position\":0,\"duration\":0}", closePlayer(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void playRejectsAnEmptyOrMissingList() throws Exception {
        // An empty list and a missing one are rejected with the same message.
        for (String options : new String[] {"{\"items\":[]}", "{}"}) {
            JSONObject answer = call("play", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("sem itens", answer.getJSONObject("error").getString("message"));
        }
        // Neither rejected call may start the player.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void exitResolvesThenFinishesTheTask() throws Exception {
        // Exit answers success before the activity finishes.
        assertTrue(call("exit", "{}").getBoolean("success"));
        assertTrue(activity.isFinishing());
    }
}
