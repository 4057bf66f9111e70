/*
 * Tests PlayerActivity by starting it with the intent extras that play sends, feeding it media
 * from a loopback HTTP server. The server serves only /tone.wav, a silent two-second WAV, and
 * answers 404 for every other path, so tests can pick items that load or fail. The shared `held`
 * latch lets a test stall every response and inspect the player before loading finishes. `@After`
 * releases it after each test. Helpers read the activity's private `player` and `osd` fields by
 * reflection. `await` drives real threads and the looper's clock together until a condition holds.
 */
package com.lordanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The player's jobs, started with the extras that play gives it; media comes from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Shared by all tests in the class; `base` carries the port the system picked.
     */
    private static HttpServer server;
    private static String base;
    /** While held, the server answers nothing, so the player cannot load and move on. */
    private static volatile CountDownLatch held = new CountDownLatch(0);

    @BeforeClass
    public static void startServer() throws IOException {
        byte[] wav = wav(2);
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // With the default count of zero this returns at once; a held request waits at
                // most 10 s.
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(wav);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void releaseServer() {
        // Releases any latch a test left held, so no handler thread stays blocked into the next
        // test.
        held.countDown();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A silent 8 kHz, 16-bit mono WAV file of the given length. */
    private static byte[] wav(int seconds) {
        // 8000 samples per second at 2 bytes each is 16000 bytes per second, so two seconds is
        // 32000 bytes. The buffer starts zeroed, which keeps the samples silent. The RIFF size is
        // 36 + data, the file length minus 8. The fields are PCM format 1, 1 channel, 8000 Hz,
        // 16000 bytes/s, block align 2 and 16 bits.
        int dataBytes = seconds * 16000;
        return ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
            .putShort((short) 16).put("data".getBytes()).putInt(dataBytes).array();
    }

    /**
     * Names are "Canal A", "Canal B", … by position. `setup` runs the activity through create,
     * start and resume.
     */
    private static ActivityController<PlayerActivity> open(String[] urls, String[] alts, int[] nums, int index,
                                                           boolean live, long startMs, String quality) {
        String[] names = new String[urls.length];
        for (int i = 0; i < urls.length; i++) names[i] = "Canal " + (char) ('A' + i);
        Intent intent = new Intent().putExtra(PlayerActivity.EXTRA_NAMES, names)
            .putExtra(PlayerActivity.EXTRA_URLS, urls).putExtra(PlayerActivity.EXTRA_ALT_URLS, alts)
            .putExtra(PlayerActivity.EXTRA_NUMS, nums).putExtra(PlayerActivity.EXTRA_INDEX, index)
            .putExtra(PlayerActivity.EXTRA_LIVE, live).putExtra(PlayerActivity.EXTRA_START_MS, startMs)
            .putExtra(PlayerActivity.EXTRA_QUALITY, quality);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static ActivityController<PlayerActivity> live(String... urls) {
        // Items 1 and 2 share number 12, so a typed 12 can show which one is chosen.
        return open(urls, null, new int[] {5, 12, 12}, 0, true, 0, "auto");
    }

    private static ExoPlayer player(Activity activity) {
        return ReflectionHelpers.getField(activity, "player");
    }

    private static MediaItem.LocalConfiguration item(Activity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration;
    }

    private static TextView osd(Activity activity) {
        return ReflectionHelpers.getField(activity, "osd");
    }

    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Lets the player's threads and the looper's clock run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 5 ms real sleep and 50 ms of looper time, about 10 s of wall
        // time, before the final assert fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsTheClampedItemFromItsStartAndReportsItOnBack() throws Exception {
        // Holding the server keeps the item loading, so the start position is read before playback
        // moves it.
        held = new CountDownLatch(1);
        // Index 7 with two items is clamped to the last one, 1. The OSD shows its number, two
        // spaces, then its name.
        PlayerActivity activity = open(new String[] {base + "/other.wav", base + "/tone.wav"}, null,
            new int[] {0, 12}, 7, true, 500, "auto").get();
        assertEquals("12  Canal B", osd(activity).getText().toString());
        assertEquals(500, player(activity).getCurrentPosition());
        held.countDown();
        // A duration of 2000 ms means the two-second WAV has loaded.
        await(() -> player(activity).getDuration() == 2000);

        // Back finishes with RESULT_OK, carrying the current index, position and duration.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, result.getIntExtra(PlayerActivity.EXTRA_INDEX, -1));
        long position = result.getLongExtra("positionMs", -1);
        assertTrue(position >= 500 && position <= 2000);
        assertEquals(2000, result.getLongExtra("durationMs", -1));
    }

    @Test
    public void backWithUnknownDurationReportsZeroPositionAndDuration() {
        // Index -3 is clamped to 0. With no numbers the OSD shows only the name, and the 404
        // leaves the duration unknown.
        PlayerActivity activity = open(new String[] {base + "/gone.wav"}, null, null, -3, false, 0, "auto").get();
        assertEquals("Canal A", osd(activity).getText().toString());
        // Escape acts like back.
        press(activity, KeyEvent.KEYCODE_ESCAPE);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra(PlayerActivity.EXTRA_INDEX, -1));
        assertEquals(0, result.getLongExtra("positionMs", -1));
        assertEquals(0, result.getLongExtra("durationMs", -1));
    }

    @Test
    public void mimeTypeComesFromTheUrl() {
        // The type comes from the path's extension, with any query ignored: .m3u8 gives HLS, .ts
        // gives MPEG-TS, and .mp4 gets none. Down steps forward through the list.
        PlayerActivity activity = live(base + "/a.m3u8?x=1", base + "/b.ts", base + "/c.ts?t=1", base + "/d.mp4").get();
        assertEquals(MimeTypes.APPLICATION_M3U8, item(activity).mimeType);
        String[] expected = {MimeTypes.VIDEO_MP2T, MimeTypes.VIDEO_MP2T, null};
        for (String mimeType : expected) {
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(mimeType, item(activity).mimeType);
        }
    }

    @Test
    public void qualityReachesTheTrackSelection() {
        // "eco" caps video at 1280x720. "max" forces the highest bitrate and leaves the width
        // uncapped.
        TrackSelectionParameters eco = player(open(new String[] {base + "/tone.wav"}, null, null, 0, false, 0, "eco")
            .get()).getTrackSelectionParameters();
        assertEquals(1280, eco.maxVideoWidth);
        assertEquals(720, eco.maxVideoHeight);
        assertFalse(eco.forceHighestSupportedBitrate);
        TrackSelectionParameters max = player(open(new String[] {base + "/tone.wav"}, null, null, 0, false, 0, "max")
            .get()).getTrackSelectionParameters();
        assertTrue(max.forceHighestSupportedBitrate);
        assertEquals(Integer.MAX_VALUE, max.maxVideoWidth);
    }

    @Test
    public void failedItemTriesItsAltUrlOnceThenShowsTheHint() throws Exception {
        // Both URLs return 404. After the alt URL fails, the hint appears and the current item
        // stays on the alt instead of cycling back.
        PlayerActivity activity = open(new String[] {base + "/gone.m3u8"}, new String[] {base + "/gone.wav"},
            null, 0, false, 0, "auto").get();
        await(() -> osd(activity).getText().toString().startsWith("Não foi"));
        assertEquals(base + "/gone.wav", item(activity).uri.toString());
        assertEquals("Não foi possível reproduzir este conteúdo.\n"
            + "O servidor da lista recusou o acesso (lista vencida ou bloqueada).", osd(activity).getText().toString());
        // The hint hides within 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(View.GONE, osd(activity).getVisibility());
    }

    @Test
    public void liveZapWrapsAtBothEndsAndOkShowsTheChannel() {
        PlayerActivity activity = live(base + "/tone.wav?0", base + "/tone.wav?1", base + "/tone.wav?2").get();
        // Up from the first item wraps to the last. Channel down from the last wraps to the first.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(base + "/tone.wav?2", item(activity).uri.toString());
        assertEquals("12  Canal C", osd(activity).getText().toString());
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(base + "/tone.wav?0", item(activity).uri.toString());

        // The OSD hides by 3.5 s, and Enter shows the current channel again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, osd(activity).getVisibility());
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, osd(activity).getVisibility());
        assertEquals("5  Canal A", osd(activity).getText().toString());

        PlayerActivity single = live(base + "/tone.wav").get();
        MediaItem before = player(single).getCurrentMediaItem();
        // With a single item, zapping keeps the very same MediaItem instead of reloading.
        press(single, KeyEvent.KEYCODE_PAGE_DOWN);
        assertSame(before, player(single).getCurrentMediaItem());
    }

    @Test
    public void typedNumberJumpsToTheFirstItemWithIt() {
        PlayerActivity activity = live(base + "/tone.wav?0", base + "/tone.wav?1", base + "/tone.wav?2").get();
        // A digit 1 s after the first still joins it, giving a pending 12.
        press(activity, KeyEvent.KEYCODE_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(activity, KeyEvent.KEYCODE_2);
        assertEquals("Canal 12…", osd(activity).getText().toString());
        // Each layout pass moves Robolectric's clock on by a frame, so the checks keep a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        // 1700 ms after the last digit the jump has not happened yet.
        assertEquals(base + "/tone.wav?0", item(activity).uri.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 1800 ms it lands on index 1, the first item numbered 12, although index 2 also has
        // 12.
        assertEquals(base + "/tone.wav?1", item(activity).uri.toString());

        press(activity, KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals("Canal 9 não encontrado nesta lista", osd(activity).getText().toString());

        // Twelve presses show nine digits, so typed input stops growing at nine.
        for (int i = 0; i < 12; i++) press(activity, KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals("Canal 999999999 não encontrado nesta lista", osd(activity).getText().toString());
    }

    @Test
    public void pausesOnStopResumesOnStartAndReleasesOnDestroy() {
        ActivityController<PlayerActivity> controller = live(base + "/tone.wav");
        ExoPlayer player = player(controller.get());
        // Pause and stop clear playWhenReady, and start sets it again.
        controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        controller.start();
        assertTrue(player.getPlayWhenReady());

        // A digit is pending when the activity is destroyed. Afterwards the player field is null,
        // and 5 s later the OSD still shows the pending number, so no jump runs after destroy.
        press(controller.get(), KeyEvent.KEYCODE_5);
        controller.pause().stop().destroy();
        assertNull(player(controller.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("Canal 5…", osd(controller.get()).getText().toString());
    }
}
