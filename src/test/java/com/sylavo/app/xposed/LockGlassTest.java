/*
 * Drives LockGlass the way the hook does, on a 1080x2400 keyguard root, and checks the rendered
 * strip's pixels and the sampled texture. setUp clears MediaCover's statics and the wallpaper
 * shadow, which both outlive a test, then attaches a fresh root. glass() waits for the first
 * wallpaper read and moves the clock past the probe spacing, and swipe() idles about 2 s before
 * rendering. Between them the tests cover which wallpaper is read, how preferences shape the band,
 * when the page is probed, rereading a changed wallpaper, downscaled decoding and the choice among
 * frosted, cover and wallpaper textures.
 */
package com.sylavo.app.xposed;

import static com.sylavo.app.xposed.LockGlassExample.addSession;
import static com.sylavo.app.xposed.LockGlassExample.gradient;
import static com.sylavo.app.xposed.LockGlassExample.idleUntil;
import static com.sylavo.app.xposed.LockGlassExample.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.View;

import com.os4.musiccover.LyricView;
import com.os4.musiccover.ProbeReceiver;

import java.time.Duration;

import host.ShadowWallpaperService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Through LockGlass, as SystemUI's hook drives it (see LockGlassExample). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperService.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class LockGlassTest {

    private static final int RED = 0xffd02020;
    private static final int BLUE = 0xff2040d0;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("sylavo", Context.MODE_PRIVATE);
    private final LyricView lyrics = new LyricView(ctx);
    /**
     * Counts the probe broadcasts seen by the extra receiver in
     * swipeEndClearsBandAndNextSwipeAsksPageAgain.
     */
    private int probes;

    @Before
    public void setUp() throws Exception {
        MediaCoverTest.resetMediaCover();
        ShadowWallpaperService.reset();
        // Attaching the lyric view to a new root is what glass() relies on when it takes the root
        // from lyrics.getRootView().
        LockGlassExample.keyguardRoot(lyrics);
    }

    private static void setWallpaper(int color, int w, int h, int which) throws Exception {
        // Equal top and bottom colours give a solid image of one colour.
        LockGlassExample.setWallpaper(LockGlassExample.png(gradient(w, h, color, color)), which);
    }

    /** A LockGlass over the keyguard root, its wallpaper read and the first probe's time passed. */
    private LockGlass glass() throws Exception {
        // The lyric view sits in the card inside the keyguard root, so its root view is that root.
        LockGlass g = new LockGlass((android.view.ViewGroup) lyrics.getRootView(), prefs);
        idleUntil(() -> g.strip.wallpaperBitmap() != null);
        // Moves the clock 300 ms, so the first swipe's page probe is not held back by the spacing
        // between probes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        return g;
    }

    private Bitmap swipe(LockGlass g, float fraction) throws Exception {
        g.onSwipe(fraction);
        idleUntil(() -> false);
        return render(g.strip);
    }

    /** Opaque pixels, and their highest alpha, in the row y from x = 0 to 199. */
    private static int[] band(Bitmap b, int y) {
        int n = 0, max = 0;
        // Only the first 200 columns are scanned, which covers the left band; an alpha above 8
        // counts as opaque.
        for (int x = 0; x < 200; x++) {
            int a = Color.alpha(b.getPixel(x, y));
            if (a > 8) n++;
            max = Math.max(max, a);
        }
        return new int[] {n, max};
    }

    private static boolean reddish(int c) {
        // RED has red 208 against green and blue 32, so it passes; BLUE fails.
        return Color.alpha(c) > 100 && Color.red(c) > Color.blue(c) + 60 && Color.red(c) > Color.green(c) + 60;
    }

    @Test
    public void swipeDrawsBandAlongSheetFromLockWallpaper() throws Exception {
        setWallpaper(RED, 1080, 2400, WallpaperManager.FLAG_LOCK);
        // Both wallpapers are set, so a reddish band proves the lock wallpaper is preferred over
        // the system one.
        setWallpaper(BLUE, 1080, 2400, WallpaperManager.FLAG_SYSTEM);
        Bitmap b = swipe(glass(), 0.3f);
        // The sheet is lifted by 720 px: its sides run down to 1680, the band 60 px wide inside.
        assertTrue(reddish(b.getPixel(30, 800)));
        assertTrue(reddish(b.getPixel(1050, 800)));
        assertTrue(reddish(b.getPixel(540, 1650)));
        // The middle of the sheet stays transparent; only the band along its sides is drawn.
        assertEquals(0, Color.alpha(b.getPixel(540, 800)));
        // y = 2000 lies below the sheet's bottom at 1680, so nothing is drawn there.
        assertEquals(0, Color.alpha(b.getPixel(540, 2000)));
        // Fails if the module logged any line mentioning AGSL under its tag.
        assertTrue(ShadowLog.getLogsForTag(ModuleLog.TAG).stream().noneMatch(l -> l.msg.contains("AGSL")));
    }

    @Test
    public void preferencesTurnOffThinAndFadeTheBand() throws Exception {
        setWallpaper(RED, 1080, 2400, WallpaperManager.FLAG_LOCK);
        int[] normal = band(swipe(glass(), 0.3f), 800);
        // Preferences are read only when a LockGlass is built, so these edits reach the next
        // glass() and not the earlier one.
        prefs.edit().putFloat("glass_thickness", 10f).putFloat("glass_opacity", 0.5f).commit();
        int[] thin = band(swipe(glass(), 0.3f), 800);
        assertTrue(thin[0] < normal[0] * 0.7 && thin[0] > 0);
        // Opacity 0.5 must keep the peak alpha below 140, while the default band peaks above 200.
        assertTrue(thin[1] < 140 && normal[1] > 200);
        prefs.edit().putBoolean("glass_enabled", false).commit();
        LockGlass off = glass();
        assertEquals(0, band(swipe(off, 0.3f), 800)[0]);
        // Off, a swipe still reads the wallpaper for blur (RETRY_MS apart) and keeps it, so the
        // band shows as soon as the glass is turned on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        swipe(off, 0.3f);
        // Enabling the same strip without another swipe must show the band from the wallpaper it
        // already holds.
        off.strip.setGlassEnabled(true);
        assertTrue(band(render(off.strip), 800)[0] > 0);
        // With neither dim nor arc alpha, the rim is not visible and no band is drawn.
        prefs.edit().clear().putBoolean("rim_dim", false).putFloat("rim_arc_alpha", 0f).commit();
        assertEquals(0, band(swipe(glass(), 0.3f), 800)[0]);
    }

    @Test
    public void swipeEndClearsBandAndNextSwipeAsksPageAgain() throws Exception {
        setWallpaper(RED, 1080, 2400, WallpaperManager.FLAG_LOCK);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                probes++;
            }
        }, new IntentFilter(ProbeReceiver.ACTION), Context.RECEIVER_EXPORTED);
        LockGlass g = glass();
        swipe(g, 0.2f);
        // The first swipe of the gesture has already probed, so this is the baseline.
        int asked = probes;
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        swipe(g, 0.4f);
        // A later step of the same gesture, even 300 ms on, sends no new probe.
        assertEquals(asked, probes);
        g.onSwipeEnd();
        assertEquals(0, band(render(g.strip), 800)[0]);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertTrue(band(swipe(g, 0.4f), 800)[0] > 0);
        // The first swipe after onSwipeEnd probes exactly once more.
        assertEquals(asked + 1, probes);
    }

    @Test
    public void lockWallpaperIsReadAgainWhenItsIdChanges() throws Exception {
        setWallpaper(RED, 1080, 2400, WallpaperManager.FLAG_LOCK);
        LockGlass g = glass();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        assertTrue(reddish(swipe(g, 0.3f).getPixel(30, 800)));
        // Setting a new lock wallpaper gives it a new id in ShadowWallpaperService.
        setWallpaper(BLUE, 1080, 2400, WallpaperManager.FLAG_LOCK);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second after the change the band is still red, so the strip has not reread the
        // wallpaper yet.
        assertTrue(reddish(swipe(g, 0.3f).getPixel(30, 800)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        swipe(g, 0.3f);
        // Five seconds after the change a swipe leads to a reread; this waits until the held
        // bitmap itself is blue before checking the render.
        idleUntil(() -> g.strip.wallpaperBitmap() != null
                && Color.blue(g.strip.wallpaperBitmap().getPixel(0, 0)) > 200);
        int c = render(g.strip).getPixel(30, 800);
        assertTrue(Color.blue(c) > Color.red(c) + 60);
    }

    @Test
    public void systemWallpaperStandsInAndLargeOnesAreDecodedSmaller() throws Exception {
        // Only a system wallpaper exists, 6000x60, so it serves in place of the missing lock one.
        setWallpaper(RED, 6000, 60, WallpaperManager.FLAG_SYSTEM);
        LockGlass g = glass();
        // 1500 is a quarter of 6000, so the image was decoded at a smaller size.
        assertEquals(1500, g.strip.wallpaperBitmap().getWidth());
        assertTrue(reddish(swipe(g, 0.3f).getPixel(30, 800)));
    }

    @Test
    public void musicTexturesFollowPageCoverModeAndSession() throws Exception {
        setWallpaper(BLUE, 1080, 2400, WallpaperManager.FLAG_LOCK);
        // The paused session was updated at 5000, later than the playing one at 1000, so recency
        // alone would pick blue art.
        addSession(PlaybackState.STATE_PAUSED, 5000, gradient(500, 500, BLUE, BLUE));
        MediaController playing = addSession(PlaybackState.STATE_PLAYING, 1000, gradient(500, 500, RED, RED));
        // Cover mode on with the lyric view shown leads to the frosted texture.
        ProbeReceiver hmc = LockGlassExample.hmc(lyrics, true);
        LockGlass g = glass();
        Bitmap b = swipe(g, 0.3f);
        assertEquals("frosted", LockGlassExample.textureName(g.strip.wallpaperBitmap(), g.strip));
        // The playing session's art is used, though the paused one was updated later.
        assertTrue(reddish(b.getPixel(30, 800)));
        // A new song on the same session: its art is composed and sampled.
        MediaMetadata next = new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, gradient(500, 500, BLUE, BLUE)).build();
        shadowOf(playing).setMetadata(next);
        // Setting the metadata alone does not notify anyone; this runs the controller's registered
        // callbacks with the new song.
        shadowOf(playing).executeOnMetadataChanged(next);
        idleUntil(() -> false);
        assertEquals("frosted", LockGlassExample.textureName(g.strip.wallpaperBitmap(), g.strip));
        int c = render(g.strip).getPixel(30, 800);
        assertTrue(Color.blue(c) > Color.red(c) + 60);

        g.onSwipeEnd();
        // With the lyric view hidden, the next probe answers shown=false and the cover texture is
        // chosen.
        lyrics.setVisibility(View.GONE);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        swipe(g, 0.3f);
        assertEquals("cover", LockGlassExample.textureName(g.strip.wallpaperBitmap(), g.strip));

        g.onSwipeEnd();
        // Cover mode off leads back to the plain wallpaper even though a session is playing.
        hmc.coverMode = false;
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        swipe(g, 0.3f);
        assertEquals("wallpaper", LockGlassExample.textureName(g.strip.wallpaperBitmap(), g.strip));

        hmc.coverMode = true;
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        g.onSwipeEnd();
        swipe(g, 0.3f);
        assertEquals("cover", LockGlassExample.textureName(g.strip.wallpaperBitmap(), g.strip));
        // The playing session stops: the strip hears it and goes back to the wallpaper.
        PlaybackState stopped = new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1f, 6000).build();
        shadowOf(playing).setPlaybackState(stopped);
        // Delivers the stop to the registered callbacks, so the strip changes texture without
        // another swipe.
        shadowOf(playing).executeOnPlaybackStateChanged(stopped);
        idleUntil(() -> false);
        assertEquals("wallpaper", LockGlassExample.textureName(g.strip.wallpaperBitmap(), g.strip));
    }
}
