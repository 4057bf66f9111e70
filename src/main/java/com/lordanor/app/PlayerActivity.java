/*
 * Plays a list of streams full screen with ExoPlayer, with a text overlay for channel names and
 * messages. onCreate reads parallel arrays and settings from the launching Intent, builds the
 * views and player, and calls start, which clamps the index, loads the main URL through play and
 * shows the item name. An error listener switches once per item to its alternate URL, then shows a
 * hint. In live mode the keys step through the list or jump to a typed channel number. Back or
 * Escape returns index, position and duration to the caller.
 */
package com.lordanor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

/**
 * Player nativo do Orbyt com ExoPlayer (Media3).
 * Tenta a URL alternativa em caso de erro.
 *
 * Ao Voltar devolve o índice e a posição atual.
 */
public class PlayerActivity extends AppCompatActivity {

    // ---- extras de entrada ----
    public static final String EXTRA_NAMES = "names";
    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_ALT_URLS = "altUrls";
    public static final String EXTRA_NUMS = "nums";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_START_MS = "startMs";
    public static final String EXTRA_QUALITY = "quality"; // auto | eco | max

    /**
     * Parallel arrays indexed by index; urls must be non-empty, while altUrls and nums may be null
     * or shorter, which every read of them checks.
     */
    private String[] names, urls, altUrls;
    private int[] nums;
    private int index;
    private boolean live;
    /**
     * Cleared by start and set on the first error, so each item gets at most one switch to its
     * alternate URL.
     */
    private boolean triedAlt;

    private ExoPlayer player;
    private PlayerView view;
    private TextView osd;

    // zap numérico para 'Ao Vivo'
    private final StringBuilder typed = new StringBuilder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted only after onCreate has set osd, so osd is never null when it runs.
     */
    private final Runnable hideOsd = () -> osd.setVisibility(View.GONE);
    private final Runnable jumpTyped = () -> jumpToTyped();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on during playback, which may run with no key presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent in = getIntent();
        names = in.getStringArrayExtra(EXTRA_NAMES);
        urls = in.getStringArrayExtra(EXTRA_URLS);
        altUrls = in.getStringArrayExtra(EXTRA_ALT_URLS);
        nums = in.getIntArrayExtra(EXTRA_NUMS);
        index = in.getIntExtra(EXTRA_INDEX, 0);
        live = in.getBooleanExtra(EXTRA_LIVE, false);
        long startMs = in.getLongExtra(EXTRA_START_MS, 0);
        String quality = in.getStringExtra(EXTRA_QUALITY);

        // ---------- vídeo ----------
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        // Keeps the last frame on screen while the player is reset, so a new item starts without a
        // black flash.
        view.setKeepContentOnPlayerReset(true);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // With live on, the built-in playback controls are not shown.
        if (live) view.setUseController(false); // zap direto no ao vivo
        root.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ---------- OSD ----------
        osd = new TextView(this);
        osd.setTextColor(Color.WHITE);
        osd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        osd.setTypeface(Typeface.DEFAULT_BOLD);
        osd.setBackgroundColor(0xCC0B0B14);
        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px vertical padding and 64 px
        // horizontal.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        osd.setPadding(pad * 2, pad, pad * 2, pad);
        FrameLayout.LayoutParams osdLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.START | Gravity.TOP);
        osdLp.setMargins(pad * 2, pad * 2, 0, 0);
        root.addView(osd, osdLp);

        setContentView(root);

        // ---------- player ----------
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent("LordaNor/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000);

        // buffer generoso para evitar micro-travadinhas
        DefaultLoadControl load = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 50000, 1500, 3000)
            .build();

        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setLoadControl(load)
            .build();

        // "max" = a maior qualidade que o canal oferecer (ABR pega o topo)
        // "eco" = limita a 720p
        TrackSelectionParameters.Builder prefs =
            player.getTrackSelectionParameters().buildUpon();
        // Any other value, including "auto" or null, keeps the player's default track selection.
        if ("max".equals(quality)) prefs.setForceHighestSupportedBitrate(true);
        if ("eco".equals(quality)) prefs.setMaxVideoSize(1280, 720);
        player.setTrackSelectionParameters(prefs.build());

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // The index is bounds-checked because altUrls may be shorter than urls.
                String alt = (altUrls != null && index < altUrls.length) ? altUrls[index] : null;
                if (!triedAlt && alt != null && !alt.isEmpty()) {
                    triedAlt = true;
                    // The alternate URL starts from its default position, not from the original
                    // start time.
                    play(alt, 0);
                } else {
                    // A failing alternate, or no alternate at all, ends here, and the overlay
                    // stays up for 6 s.
                    String hint = errorHint(error);
                    showOsd("Não foi possível reproduzir este conteúdo.\n" + hint, 6000);
                }
            }
        });

        view.setPlayer(player);
        start(index, startMs);
    }

    /**
     * Maps only a few error codes to specific messages, and every other code gets the generic one.
     */
    private String errorHint(PlaybackException e) {
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return "O servidor da lista recusou o acesso (lista vencida ou bloqueada).";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "Sem conexão com o servidor da lista.";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                return "Formato não suportado por este aparelho.";
            default:
                return "Tente outro canal ou verifique a lista.";
        }
    }

    private void start(int i, long startMs) {
        // Clamps into range, e.g. i = 7 with 5 URLs gives 4 and i = -2 gives 0; with no URLs this
        // would be -1, so a non-empty list is required.
        index = Math.max(0, Math.min(i, urls.length - 1));
        triedAlt = false;
        play(urls[index], startMs);
        // The number prefix appears only in live mode and only for a positive number.
        String num = (live && nums != null && index < nums.length && nums[index] > 0)
            ? nums[index] + "  " : "";
        showOsd(num + names[index], 3500);
    }

    private void play(String url, long startMs) {
        MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
        // Sets the type from the URL text when it is clear: "m3u8" anywhere, or ".ts" at the end
        // or just before a query. Otherwise the player's media source factory decides.
        String u = url.toLowerCase();
        if (u.contains("m3u8")) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (u.endsWith(".ts") || u.contains(".ts?")) mb.setMimeType(MimeTypes.VIDEO_MP2T);
        // A start of 0 or less becomes C.TIME_UNSET, so the item plays from its default position.
        player.setMediaItem(mb.build(), startMs > 0 ? startMs : C.TIME_UNSET);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void showOsd(String msg, long ms) {
        osd.setText(msg);
        osd.setVisibility(View.VISIBLE);
        // Cancels any pending hide first, so the newest message gets its full duration.
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, ms);
    }

    private void zap(int dir) {
        // With one item there is nothing to switch to.
        if (urls.length < 2) return;
        // Wraps around both ends, e.g. index 0, dir -1, 5 URLs gives (0 - 1 + 5) % 5 = 4.
        start((index + dir + urls.length) % urls.length, 0);
    }

    private void jumpToTyped() {
        // Guards against a jump firing after the buffer was already consumed.
        if (typed.length() == 0) return;
        // typed holds at most 9 digits appended from key codes, so "07" jumps to channel 7.
        int n = Integer.parseInt(typed.toString());
        // Cleared before the lookup, so the next digit starts a new number whether or not this one
        // matched.
        typed.setLength(0);
        if (nums != null) {
            // If several items share a number, the first one wins.
            for (int i = 0; i < nums.length; i++) {
                if (nums[i] == n) { start(i, 0); return; }
            }
        }
        showOsd("Canal " + n + " não encontrado nesta lista", 2500);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down events are handled here; key-ups go through the normal dispatch.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int k = e.getKeyCode();
        // Voltar → sai do player e devolve tudo (continue de onde parou)
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            finishWithResult();
            return true;
        }
        if (live) {
            // zap com as setas/D-pad, canal e página
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_PAGE_UP
                || k == KeyEvent.KEYCODE_CHANNEL_UP) { zap(-1); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN
                || k == KeyEvent.KEYCODE_CHANNEL_DOWN) { zap(1); return true; }
            // Center or Enter shows the current item again without changing anything.
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
                String num = (nums != null && index < nums.length && nums[index] > 0) ? nums[index] + "  " : "";
                showOsd(num + names[index], 3500);
                return true;
            }
            // digitação numérica
            if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) {
                // Every digit restarts the 1.8 s timer. Pressing 1 and then 2 within that window
                // jumps to channel 12. At most 9 digits are kept, so the number fits in an int.
                if (typed.length() < 9) typed.append(k - KeyEvent.KEYCODE_0);
                showOsd("Canal " + typed + "…", 2500);
                handler.removeCallbacks(jumpTyped);
                handler.postDelayed(jumpTyped, 1800);
                return true;
            }
        }
        // Keys not consumed above, including every key except Back and Escape when not in live
        // mode, follow the normal dispatch.
        return super.dispatchKeyEvent(e);
    }

    private void finishWithResult() {
        Intent out = new Intent();
        out.putExtra(EXTRA_INDEX, index);
        // A negative position is reported as 0, and an unknown duration is reported as 0 instead
        // of C.TIME_UNSET.
        long pos = player != null ? Math.max(0, player.getCurrentPosition()) : 0;
        long dur = player != null && player.getDuration() != C.TIME_UNSET ? player.getDuration() : 0;
        out.putExtra("positionMs", pos);
        out.putExtra("durationMs", dur);
        // RESULT_OK with these extras is what onPlayResult in the plugin converts to seconds.
        setResult(RESULT_OK, out);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses while the activity is not visible, and onStart resumes it.
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending overlay hide and number jump first, since a late jump would call start
        // on a released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
