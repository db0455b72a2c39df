/*
 * Builds the scene a SystemUI hook would see, then runs LockGlass through two swipes and writes
 * out every frame. run() depends on a fixed order: the keyguard root is attached to a window, and
 * the lock wallpaper, media session and probe receiver exist, before LockGlass is built, and the
 * preferences are committed before its constructor reads them. Work posted to the main looper runs
 * only when a helper idles it, so each step is followed by idleUntil. The static helpers are
 * package-visible so that LockGlassTest builds the same scene with them.
 */
package com.sylavo.app.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.os4.musiccover.CoverCardLayer;
import com.os4.musiccover.LyricView;
import com.os4.musiccover.ProbeReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.ShadowWallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays SystemUI's part for the module under Robolectric: a 1080x2400 keyguard root in a window,
 * a lock wallpaper, a playing media session with album art, the HMC module (stand-in) and the
 * module's preferences. It makes a LockGlass, drives a swipe, ends it, lets HMC switch page and
 * swipes again; each step's strip goes to target/example/*.png and its sampled texture is printed.
 * Inputs (-D): example.wallpaper, example.art (image files), example.cover, example.lyrics
 * (true/false), example.fractions (comma list), pref.KEY=VALUE (true/false, else a float).
 * The helpers below are SystemUI's part in the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperService.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class LockGlassExample {

    @Test
    public void run() throws Exception {
        // Routes Log output, ModuleLog's lines included, to stdout so they appear next to the
        // printed results.
        ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        LyricView lyrics = new LyricView(ctx);
        // This visibility decides the page the probe reports, because ProbeReceiver answers
        // shown=lyrics.isShown(); GONE gives shown=false.
        lyrics.setVisibility(Boolean.parseBoolean(System.getProperty("example.lyrics", "true"))
                ? View.VISIBLE : View.GONE);
        // The root must be attached and laid out first, since LockGlass adds its strip to it and
        // reads the strip's height on each swipe.
        FrameLayout root = keyguardRoot(lyrics);
        String wp = System.getProperty("example.wallpaper");
        // Set only under FLAG_LOCK, so the sampled wallpaper is the lock one; the fallback is a
        // 1440x3200 two-colour gradient encoded as PNG.
        setWallpaper(wp != null ? Files.readAllBytes(Paths.get(wp))
                : png(gradient(1440, 3200, 0xff1565c0, 0xffef6c00)), WallpaperManager.FLAG_LOCK);
        String artFile = System.getProperty("example.art");
        byte[] art = artFile != null ? Files.readAllBytes(Paths.get(artFile))
                : png(gradient(500, 500, 0xffe91e63, 0xff4caf50));
        // The session is marked playing at update time 1000; LockGlassTest shows a playing session
        // wins over a paused one updated later.
        addSession(PlaybackState.STATE_PLAYING, 1000, BitmapFactory.decodeByteArray(art, 0, art.length));
        ProbeReceiver hmc = hmc(lyrics,
                Boolean.parseBoolean(System.getProperty("example.cover", "true")));

        SharedPreferences prefs = ctx.getSharedPreferences("sylavo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // A property pref.KEY=VALUE becomes KEY without its five-character prefix:
        // -Dpref.glass_thickness=10 stores the float 10 under glass_thickness, and
        // -Dpref.rim_dim=false stores a boolean. Any other non-numeric value makes parseFloat
        // throw NumberFormatException, and a value of the wrong kind for its key makes LockGlass's
        // getter throw ClassCastException.
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String k = e.getKey().toString(), v = e.getValue().toString();
            if (!k.startsWith("pref.")) continue;
            if (v.equals("true") || v.equals("false")) ed.putBoolean(k.substring(5), Boolean.parseBoolean(v));
            else ed.putFloat(k.substring(5), Float.parseFloat(v));
        }
        // commit writes synchronously, so the constructor below sees every entry.
        ed.commit();

        LockGlass glass = new LockGlass(root, prefs);
        // The first swipe needs a texture, so this waits, for up to about 2 s, until the strip has
        // read the wallpaper.
        idleUntil(() -> glass.strip.wallpaperBitmap() != null);
        String[] fractions = System.getProperty("example.fractions", "0.1,0.3,0.6,0.9").split(",");
        for (int swipe = 1; swipe <= 2; swipe++) {
            for (String f : fractions) {
                // Moves the virtual clock 300 ms, so a page probe due on this step is not held
                // back by the spacing between probes.
                ShadowSystemClock.advanceBy(Duration.ofMillis(300));
                glass.onSwipe(Float.parseFloat(f.trim()));
                // A condition that never holds makes idleUntil run all 100 rounds, about 2 s of 20
                // ms sleeps, so asynchronous texture work lands before the frame is written.
                idleUntil(() -> false);
                // Fraction 0.3 on swipe 1 writes target/example/swipe1-0.3.png.
                write(glass, "swipe" + swipe + "-" + f.trim());
            }
            // Ending the gesture clears the strip, so the next swipe counts as a new gesture and
            // probes the page again.
            glass.onSwipeEnd();
            write(glass, "swipe" + swipe + "-end");
            // Flipping visibility makes the next probe report the other page: with the default
            // true, swipe 1 sees the lyric view shown and swipe 2 sees it hidden.
            lyrics.setVisibility(lyrics.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            System.out.println("HMC switched page: lyric view "
                    + (lyrics.isShown() ? "shown" : "hidden") + ", cover mode " + hmc.coverMode);
        }
    }

    private static void write(LockGlass glass, String name) throws IOException {
        File out = new File("target/example/" + name + ".png");
        // Creates target/example on the first call; it is a no-op later.
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            render(glass.strip).compress(Bitmap.CompressFormat.PNG, 100, s);
        }
        // Null means the strip has not read any texture yet, so there is nothing to name or
        // measure.
        Bitmap t = glass.strip.wallpaperBitmap();
        if (t == null) {
            System.out.println(out + ": no texture sampled");
            return;
        }
        System.out.println(out + ": sampled " + textureName(t, glass.strip) + " " + t.getWidth()
                + "x" + t.getHeight() + " (page " + MediaCover.pageName(MediaCover.page())
                + ", cover mode " + MediaCover.coverModeOn() + ")");
    }

    /** Which texture t is, told by its size: frosted is 36 px wide, cover half the strip's size. */
    static String textureName(Bitmap t, View strip) {
        // On the 1080x2400 strip these configs give (360x800 dp at xxhdpi density 3), a 540x1200
        // bitmap counts as cover; the 36 px width is checked first.
        if (t.getWidth() == 36) return "frosted";
        if (t.getWidth() == strip.getWidth() / 2 && t.getHeight() == strip.getHeight() / 2) return "cover";
        return "wallpaper";
    }

    /** A keyguard root of the display's size in its own window, holding HMC's views. */
    static FrameLayout keyguardRoot(LyricView lyrics) {
        Context ctx = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(ctx);
        // HMC's views are found by class name, so the lyric view sits inside a CoverCardLayer just
        // as MediaCoverTest's scan expects.
        CoverCardLayer card = new CoverCardLayer(ctx);
        card.addView(lyrics);
        root.addView(card);
        // A full-screen overlay window gives the root the display's whole 1080x2400 size.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        ctx.getSystemService(WindowManager.class).addView(root, lp);
        // Idling runs the pending traversal that attaches, measures and lays out the root.
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    static ProbeReceiver hmc(LyricView lyrics, boolean coverMode) {
        // The receiver keeps the lyric view, so every probe reports its current visibility and the
        // current value of the public coverMode.
        ProbeReceiver r = new ProbeReceiver(lyrics, coverMode);
        RuntimeEnvironment.getApplication().registerReceiver(r,
                new IntentFilter(ProbeReceiver.ACTION), Context.RECEIVER_EXPORTED);
        return r;
    }

    static void setWallpaper(byte[] image, int which) throws IOException {
        try (InputStream in = new ByteArrayInputStream(image)) {
            // Handled by ShadowWallpaperService, which stores the image under a fresh id for each
            // flag bit in which; LockGlassTest relies on that id changing.
            WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
                    .setStream(in, null, true, which);
        }
    }

    /** A media session in the given state, last updated at updatedAt, with art as its album art. */
    static MediaController addSession(int state, long updatedAt, Bitmap art) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The session tag includes updatedAt, so two sessions in one test get distinct tags.
        MediaController mc = new MediaController(ctx,
                new MediaSession(ctx, "player" + updatedAt).getSessionToken());
        shadowOf(mc).setMetadata(new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build());
        // Position 0 and speed 1, with updatedAt as the state's update time, which is what orders
        // the sessions.
        shadowOf(mc).setPlaybackState(new PlaybackState.Builder()
                .setState(state, 0, 1f, updatedAt).build());
        // Registering with the shadow MediaSessionManager makes the controller appear among the
        // active sessions.
        shadowOf(ctx.getSystemService(MediaSessionManager.class)).addController(mc);
        return mc;
    }

    static Bitmap gradient(int w, int h, int top, int bottom) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // The gradient is vertical, top colour at y = 0 and bottom colour at y = h; equal colours
        // give a solid fill, as LockGlassTest uses.
        p.setShader(new LinearGradient(0, 0, 0, h, top, bottom, Shader.TileMode.CLAMP));
        new Canvas(b).drawRect(0, 0, w, h, p);
        return b;
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper, with short waits for the module's worker threads, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, at most 100 rounds of 20 ms; if it never
        // holds the helper returns after about 2 s without failing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the worker threads posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Renders a view for real: AGSL shaders draw only through a recorded Picture. */
    static Bitmap render(View v) {
        Picture pic = new Picture();
        v.draw(pic.beginRecording(v.getWidth(), v.getHeight()));
        pic.endRecording();
        // The size comes from the view's layout, so the view must already be laid out: a zero size
        // makes createBitmap throw IllegalArgumentException.
        return Bitmap.createBitmap(pic, v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
