/*
 * Exercises MediaCover's page probe and view scan without any LockGlass. The receiver registered
 * in setUp answers each lyricstate probe with the next queued reply and sets no result once the
 * queue is empty, so a test scripts HMC's answers in order. query() sends one probe, idles about 2
 * s for the reply and moves the clock 250 ms so the next probe is not held back.
 */
package com.sylavo.app.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;

import com.os4.musiccover.CoverCardLayer;
import com.os4.musiccover.LyricView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MediaCoverTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    private int answers;

    /** MediaCover keeps its state in statics, which outlive a test in Robolectric's JVM. */
    static void resetMediaCover() throws Exception {
        for (Field f : MediaCover.class.getDeclaredFields()) {
            int m = f.getModifiers();
            // Only non-final statics hold state; final ones are left alone.
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            // Booleans become false except sCoverMode, which becomes true; ints and longs become 0
            // and every other type becomes null.
            f.set(null, t == boolean.class ? (Object) f.getName().equals("sCoverMode")
                    : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null);
        }
        // Moves the clock so a probe sent right after the reset is not held back by the spacing
        // between probes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
    }

    @Before
    public void setUp() throws Exception {
        resetMediaCover();
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                if ("lyricstate".equals(in.getStringExtra("op")) && !replies.isEmpty()) {
                    // Each probe consumes one reply, so the replies answer the queries in the
                    // order they were added.
                    setResultData(replies.remove(0));
                }
            }
        }, new IntentFilter("com.os4.musiccover.PROBE"), Context.RECEIVER_EXPORTED);
    }

    private void query() throws InterruptedException {
        MediaCover.queryPage(ctx, () -> answers++);
        LockGlassExample.idleUntil(() -> false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
    }

    @Test
    public void pageReplySetsCoverModeAndPage() throws Exception {
        replies.add(" cover=true shown=false");
        replies.add(" cover=false");
        replies.add(" cover=true shown=true");
        query();
        // One query gives one answer callback.
        assertEquals(1, answers);
        assertEquals(MediaCover.PAGE_COVER, MediaCover.page());
        assertTrue(MediaCover.coverModeOn() && MediaCover.hmcAlive());
        // A reply without " shown=" leaves the page, though cover mode follows it.
        query();
        assertEquals(MediaCover.PAGE_COVER, MediaCover.page());
        assertEquals(false, MediaCover.coverModeOn());
        query();
        assertEquals(MediaCover.PAGE_LYRICS, MediaCover.page());
        assertEquals(3, answers);
    }

    @Test
    public void probesAreSpacedAndAMissingReplyIsLoggedOnce() throws Exception {
        MediaCover.queryPage(ctx, () -> answers++);
        MediaCover.queryPage(ctx, () -> answers++);
        LockGlassExample.idleUntil(() -> false);
        // The second call, made right after the first, is dropped, so only one answer arrives.
        assertEquals(1, answers);
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        query();
        // No reply was ever queued, yet the callback still runs for each probe and the page stays
        // unknown.
        assertEquals(2, answers);
        assertEquals(MediaCover.PAGE_UNKNOWN, MediaCover.page());
        long logged = ShadowLog.getLogsForTag(ModuleLog.TAG).stream()
                .filter(l -> l.msg.contains("HMC 页面应答缺失")).count();
        // Two probes went unanswered, but the missing reply is logged only once.
        assertEquals(1, logged);
    }

    @Test
    public void scanFindsHmcViewsAndStopsAtTheLyricView() {
        FrameLayout root = new FrameLayout(ctx);
        CoverCardLayer card = new CoverCardLayer(ctx);
        root.addView(card);
        // A card alone sets the card bit along with HMC_ANY.
        assertEquals(MediaCover.HMC_ANY | MediaCover.HMC_CARD, MediaCover.scan(root));
        // Inserted at index 0, the lyric view comes before the card; the result has the lyrics bit
        // and no card bit, so the scan stops there.
        root.addView(new LyricView(ctx), 0);
        assertEquals(MediaCover.HMC_ANY | MediaCover.HMC_LYRICS, MediaCover.scan(root));
        // Views are listed in child order, with vis0 matching View.VISIBLE, which is 0.
        assertEquals("LyricView[vis0] CoverCardLayer[vis0]", MediaCover.hmcDump(root));
        // A lone plain view with no HMC classes gives no bits.
        assertEquals(0, MediaCover.scan(new View(ctx)));
    }
}
