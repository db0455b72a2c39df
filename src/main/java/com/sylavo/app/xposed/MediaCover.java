/*
 * Builds two blurred background textures from the current media session's artwork and tracks which
 * page a separate overlay reports through a broadcast probe. watch registers for active-session
 * changes, and rebind keeps one metadata/playback callback on the session that pick chooses. Those
 * callbacks update the shared active flag and run the caller's change or state runnable. compose
 * picks a session, takes its art from metadata or from the SystemUI album art view, and renders a
 * frosted texture (mirror, shrink, box blur, tint) and a cover texture (blurred backdrop under
 * sharp, feathered art). queryPage and parsePage store the probe reply in static volatile fields
 * read by page and coverModeOn, while scan and hmcDump walk view trees for classes under the HMC
 * prefix.
 */
package com.sylavo.app.xposed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.BroadcastCompat;

final class MediaCover {

    private MediaCover() {}


    /**
     * Result of compose. Both fields are null when no session or art is available, and either one
     * alone is null when only its own rendering step threw.
     */
    public static final class Tex {
        final Bitmap frosted;
        final Bitmap cover;
        public Tex(Bitmap f, Bitmap c) { frosted = f; cover = c; }
    }

    /**
     * Width the frosted texture is shrunk to before blurring. Three box-blur passes of radius 3
     * come close to a Gaussian blur.
     */
    private static final int FROST_W = 36;
    private static final int BLUR_R = 3;
    private static final int BLUR_PASSES = 3;
    /**
     * Share of the leftover height placed above the art, so the art sits above centre. Example:
     * canvas height 100 with art height 40 gives top = 60 * 0.34 = 20.4.
     */
    private static final float BIAS = 0.34f;
    /**
     * Bit flags returned by scan and combined with OR. HMC_CARD_SHOWN is only ever set together
     * with HMC_CARD.
     */
    static final int HMC_ANY = 1;
    static final int HMC_LYRICS = 2;
    static final int HMC_CARD = 4;
    static final int HMC_CARD_SHOWN = 8;
    private static final String HMC = "com.os4.musiccover";
    private static final String LYRIC_VIEW = HMC + ".LyricView";
    private static final String CARD_VIEW = HMC + ".CoverCardLayer";

    /**
     * Written from main-looper callbacks and read through the public getters. sCoverMode starts
     * true and keeps its value until a reply carries a cover token.
     */
    private static volatile boolean sActive;
    private static volatile int sPage;
    private static volatile boolean sHmcSeen;
    private static volatile boolean sCoverMode = true;
    private static final long THUMB_WAIT_MS = 200;
    private static final String ACTION_PROBE = "com.os4.musiccover.PROBE";
    private static final String PROBE_PKG = "com.android.systemui";
    /**
     * Throttle timestamp that only queryPage reads and writes.
     */
    private static long sLastQueryAt;

    /**
     * Sends an ordered broadcast limited to the SystemUI package. The final receiver reads
     * whatever result data the handling receivers left, parses it, and runs onAnswer on the main
     * looper whether or not parsing succeeded. A dropped call and a send that throws both skip
     * onAnswer entirely.
     */
    public static void queryPage(final Context ctx, final Runnable onAnswer) {
        if (ctx == null) {
            return;
        }
        final long now = SystemClock.uptimeMillis();
        // At most one probe per 200 ms of uptime. Example: after a probe at 1000, a call at 1150
        // returns at once, while a call at 1200 goes through.
        if (now - sLastQueryAt < 200) {
            return;
        }
        sLastQueryAt = now;
        try {
            Intent probe = new Intent(ACTION_PROBE);
            probe.setPackage(PROBE_PKG);
            probe.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            probe.putExtra("op", "lyricstate");
            android.app.BroadcastOptions opts = android.app.BroadcastOptions.makeBasic();
            BroadcastCompat.configure(opts);
            BroadcastCompat.sendOrdered(ctx, probe, opts.toBundle(),
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent in) {
                            // sNoAnswer is never reset, so the missing-reply message is logged at
                            // most once per process.
                            if (!parsePage(getResultData()) && !sNoAnswer) {
                                sNoAnswer = true;
                                ModuleLog.d("glass: HMC 页面应答缺失（协议被拒/版本不同），纹理维持磨砂兜底");
                            }
                            if (onAnswer != null) {
                                onAnswer.run();
                            }
                        }
                    },
                    new Handler(Looper.getMainLooper()));
        } catch (Throwable ignored) {}
    }

    private static boolean sNoAnswer;

    /**
     * Expects space-prefixed key=value tokens, such as " cover=false shown=true", which gives
     * cover mode off and PAGE_LYRICS. The offset 7 is the length of " cover=" and " shown=". A
     * missing cover token keeps the previous mode. Any shown value other than "true" maps to
     * PAGE_COVER. Any non-empty reply marks the overlay as seen, but true is returned only when a
     * shown token exists.
     */
    private static boolean parsePage(String r) {
        if (r == null || r.length() == 0) {
            return false;
        }
        sHmcSeen = true;
        int prevPage = sPage;
        boolean prevCover = sCoverMode;
        int ci = r.indexOf(" cover=");
        if (ci >= 0) {
            sCoverMode = r.regionMatches(ci + 7, "true", 0, 4);
        }
        int si = r.indexOf(" shown=");
        if (si < 0) {
            return false;
        }
        sPage = r.regionMatches(si + 7, "true", 0, 4) ? PAGE_LYRICS : PAGE_COVER;
        // Logs only on a change of page or mode. Math.min keeps each snippet inside the string
        // when a token sits near its end.
        if (sPage != prevPage || sCoverMode != prevCover) {
            StringBuilder ev = new StringBuilder();
            ev.append(ci >= 0 ? r.substring(ci, Math.min(ci + 12, r.length())) : "cover=?")
              .append(" / ")
              .append(si >= 0 ? r.substring(si, Math.min(si + 14, r.length())) : "shown=?");
            ModuleLog.d("glass: HMC 页面=" + pageName(sPage)
                    + " 封面模式=" + (sCoverMode ? "开" : "关") + " 应答[" + ev + "]");
        }
        return true;
    }

    public static boolean coverModeOn() {
        return sCoverMode;
    }

    public static int page() {
        return sPage;
    }

    /**
     * sPage starts at PAGE_UNKNOWN and stays there until a reply with a shown token arrives.
     */
    static final int PAGE_UNKNOWN = 0;
    static final int PAGE_LYRICS = 1;
    static final int PAGE_COVER = 2;

    public static String pageName(int p) {
        if (p == PAGE_LYRICS) return "歌词";
        if (p == PAGE_COVER) return "封面";
        return "未知";
    }

    public static boolean sessionActive() {
        return sActive;
    }

    /**
     * Any exception during the walk yields 0, which discards flags already collected.
     */
    public static int scan(View v) {
        try {
            return scanInto(v, 0);
        } catch (Throwable ignored) {}
        return 0;
    }

    // Collects HMC_* flags over the view tree; stops as soon as the lyric view is found.
    private static int scanInto(View v, int flags) {
        if (v == null) {
            return flags;
        }
        // getName gives the binary name, so nested classes contain '$' and never equal the two
        // exact names. The prefix test also matches classes in sub-packages.
        String cn = v.getClass().getName();
        if (cn.startsWith(HMC)) {
            flags |= HMC_ANY;
            if (LYRIC_VIEW.equals(cn)) {
                flags |= HMC_LYRICS;
            } else if (CARD_VIEW.equals(cn)) {
                flags |= HMC_CARD;
                if (v.isShown()) {
                    flags |= HMC_CARD_SHOWN;
                }
            }
        }
        // This runs after the node's own class test, so a lyric view ends the walk without
        // visiting its own children.
        if ((flags & HMC_LYRICS) != 0 || !(v instanceof ViewGroup)) {
            return flags;
        }
        ViewGroup g = (ViewGroup) v;
        int n = g.getChildCount();
        for (int i = 0; i < n; i++) {
            flags = scanInto(g.getChildAt(i), flags);
            if ((flags & HMC_LYRICS) != 0) {
                return flags;
            }
        }
        return flags;
    }

    /**
     * Registered once by watch on the main looper. Each change in the session list rebinds to a
     * freshly picked controller.
     */
    private static final MediaSessionManager.OnActiveSessionsChangedListener sSessionsCb =
            new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    rebind(controllers);
                }
            };

    /**
     * A metadata change runs the change runnable. A playback change runs only the state runnable.
     * Both first recompute sActive.
     */
    private static final MediaController.Callback sMetaCb = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            refreshActive();
            fire();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            refreshActive();
            if (sOnState != null) {
                sOnState.run();
            }
        }
    };

    /**
     * Tries album art, then generic art, then the description icon. It falls back to the on-screen
     * card only when all three are null or reading the metadata threw.
     */
    private static Bitmap artOf(MediaController mc, View anchor) {
        try {
            MediaMetadata md = mc.getMetadata();
            if (md != null) {
                Bitmap art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                if (art == null) {
                    art = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
                }
                if (art == null && md.getDescription() != null) {
                    art = md.getDescription().getIconBitmap();
                }
                if (art != null) {
                    return art;
                }
            }
        } catch (Throwable ignored) {}
        return cardThumb(anchor);
    }

    // Reads the SystemUI album art view on its UI thread, waiting briefly for the result.
    private static Bitmap cardThumb(View anchor) {
        // The lookup runs on the root view's UI thread while the caller waits up to 200 ms. A
        // result can arrive only when the caller is on another thread; otherwise the wait runs out
        // first. A runnable that finishes late still writes into out, but nothing reads it then.
        final View root = anchor.getRootView();
        final Bitmap[] out = new Bitmap[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            boolean posted = root.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The id is resolved by name in the SystemUI package, and 0 means no such
                        // id exists.
                        int id = root.getResources().getIdentifier(
                                "album_art_image", "id", "com.android.systemui");
                        View cover = (id != 0) ? root.findViewById(id) : null;
                        if (cover instanceof ImageView) {
                            android.graphics.drawable.Drawable d =
                                    ((ImageView) cover).getDrawable();
                            if (d instanceof android.graphics.drawable.BitmapDrawable) {
                                // The drawable's own bitmap is returned rather than a copy.
                                // compose's helpers only draw from it and never recycle it.
                                out[0] = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
                            } else if (d != null) {
                                // Other drawables are rasterised at their intrinsic size.
                                // Drawables without one report -1, which leaves the result null.
                                int w = d.getIntrinsicWidth();
                                int h = d.getIntrinsicHeight();
                                if (w > 0 && h > 0) {
                                    Bitmap bmp = Bitmap.createBitmap(w, h,
                                            Bitmap.Config.ARGB_8888);
                                    d.setBounds(0, 0, w, h);
                                    d.draw(new Canvas(bmp));
                                    out[0] = bmp;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // Reached on every path because the body catches all exceptions, so the waiter
                    // is released as soon as the lookup ends.
                    latch.countDown();
                }
            });
            // post returns false when the view's queue cannot accept the runnable. In that case
            // the method returns without waiting.
            if (!posted) {
                return null;
            }
            latch.await(THUMB_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {}
        return out[0];
    }

    /**
     * Turns true after any non-empty probe reply or a noteHmc call, and nothing in this class
     * clears it.
     */
    public static boolean hmcAlive() {
        return sHmcSeen;
    }

    public static void noteHmc() {
        sHmcSeen = true;
    }

    /**
     * Returns a fixed placeholder string when no matching view is found.
     */
    public static String hmcDump(View v) {
        StringBuilder sb = new StringBuilder();
        try {
            collectHmc(v, sb, 0);
        } catch (Throwable ignored) {
        }
        return sb.length() == 0 ? "无" : sb.toString();
    }

    private static void collectHmc(View v, StringBuilder sb, int depth) {
        // Depth stops at 80 and output at about 360 characters. The length is checked before each
        // view, so the last tag can push the output slightly past 360.
        if (v == null || depth > 80 || sb.length() > 360) {
            return;
        }
        String cn = v.getClass().getName();
        if (cn.startsWith(HMC)) {
            // Example: a visible, shown LyricView gives "LyricView[vis0/shown]". Visibility values
            // follow View constants (0 visible, 4 invisible, 8 gone). indexOf skips a tag that is
            // already listed.
            String tag = cn.substring(cn.lastIndexOf('.') + 1)
                    + "[vis" + v.getVisibility() + (v.isShown() ? "/shown" : "") + "]";
            if (sb.indexOf(tag) < 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(tag);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) {
                collectHmc(g.getChildAt(i), sb, depth + 1);
            }
        }
    }


    /**
     * The cover backdrop is blurred at a slightly larger width and radius than the frosted
     * texture.
     */
    private static final int COVER_W = 48;
    private static final int COVER_BLUR_R = 4;

    /**
     * Example for a 1080x2400 background: mirror gives 270x600, then shrink halves to 135x300 and
     * 67x150 and scales to 36x81 (round(36/67*150)). That is blurred and then tinted.
     * Intermediates are recycled; big is left untouched.
     */
    private static Bitmap frostedFrom(Bitmap big, int bgW, int bgH) {
        Bitmap mir = mirror(big, bgW, bgH);
        Bitmap small = shrink(mir, FROST_W);
        mir.recycle();
        boxBlur(small, BLUR_R, BLUR_PASSES);
        Bitmap out = frostTint(small);
        small.recycle();
        return out;
    }

    /**
     * Saturation is raised by 1.3. Two translucent black fills are then drawn over it with about
     * 8% and 38% alpha, which together darken the image by about 43%.
     */
    private static Bitmap frostTint(Bitmap in) {
        Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1.3f);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(in, 0, 0, p);
        c.drawColor(0x14000000);
        c.drawColor(0x61000000);
        return out;
    }

    /**
     * Uses the manager cached by watch when present. Any exception yields an empty Tex. The two
     * textures are built in separate try blocks, so one failing still returns the other.
     */
    public static Tex compose(Context ctx, View contentOnly, int bgW, int bgH) {
        try {
            if (contentOnly == null || bgW <= 0 || bgH <= 0) {
                return new Tex(null, null);
            }
            MediaSessionManager msm = sMsm != null ? sMsm
                    : (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) {
                return new Tex(null, null);
            }
            MediaController mc = pick(msm.getActiveSessions(null));
            if (mc == null) {
                return new Tex(null, null);
            }
            Bitmap big = artOf(mc, contentOnly);
            // Recycled or zero-sized art cannot be drawn or scaled, so it is treated as no art.
            if (big == null || big.isRecycled() || big.getWidth() <= 0 || big.getHeight() <= 0) {
                return new Tex(null, null);
            }
            Bitmap frosted;
            try {
                frosted = frostedFrom(big, bgW, bgH);
            } catch (Throwable ignored) {
                frosted = null;
            }
            Bitmap cover;
            try {
                cover = coverFrom(big, bgW, bgH);
            } catch (Throwable ignored) {
                cover = null;
            }
            return new Tex(frosted, cover);
        } catch (Throwable ignored) {
            return new Tex(null, null);
        }
    }

    /**
     * Output is half the background size. Example at 1080x2400: tw=540 and th=1200. mirror builds
     * 135x300, shrink reduces it to 48x107, and that is blurred with radius 4 and stretched back
     * to 540x1200.
     */
    private static Bitmap coverFrom(Bitmap big, int bgW, int bgH) {
        int tw = Math.max(2, bgW / 2);
        int th = Math.max(2, bgH / 2);
        Bitmap mir = mirror(big, tw, th);
        Bitmap small = shrink(mir, COVER_W);
        mir.recycle();
        boxBlur(small, COVER_BLUR_R, BLUR_PASSES);
        Bitmap out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint painter = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(small, null, new RectF(0, 0, tw, th), painter);
        small.recycle();
        c.drawColor(0x14000000);
        // Sharp art at full width, placed above centre with faded top and bottom edges.
        float artH = (float) tw / big.getWidth() * big.getHeight();
        float top = (th - artH) * BIAS;
        int fitH = Math.max(2, Math.round(artH));
        // For square art at tw=540: artH=540, top=(1200-540)*0.34=224.4, and the fade is min(120,
        // 135)=120 px at each edge.
        Bitmap sharp = feathered(big, tw, fitH, Math.min(120, Math.round(fitH / 4.0f)));
        c.drawBitmap(sharp, null, new RectF(0, top, tw, artH + top), painter);
        sharp.recycle();
        return out;
    }

    // Quarter-size canvas with the art placed at the bias line and alternately flipped copies above and below.
    private static Bitmap mirror(Bitmap big, int bgW, int bgH) {
        // Works at a quarter of the given size. top goes negative when the art is taller than the
        // canvas. Tiles step by artH in both directions, and odd k is flipped, so each seam joins
        // rows that were already next to each other in the art.
        int tw = Math.max(1, bgW / 4);
        int th = Math.max(1, bgH / 4);
        float artH = Math.max(1.0f, (float) tw / big.getWidth() * big.getHeight());
        float top = (th - artH) * BIAS;
        Bitmap out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        RectF dst = new RectF();
        dst.set(0, top, tw, top + artH);
        c.drawBitmap(big, null, dst, p);
        // Example: th=300 and artH=135 give ceil(2.22)+1 = 4 tiles on each side. The cap of 64
        // bounds the loop when very wide art makes artH tiny.
        int n = Math.min(64, (int) Math.ceil(th / artH) + 1);
        for (int k = 1; k <= n; k++) {
            float step = k * artH;
            boolean flip = k % 2 == 1;
            tile(c, big, tw, artH, top + step, flip, dst, p);
            tile(c, big, tw, artH, top - step, flip, dst, p);
        }
        return out;
    }

    /**
     * Separable blur: each pass blurs rows into tmp and then columns back into src, so src always
     * holds the latest result. Output alpha is forced to 0xff whatever the input alpha was.
     */
    private static void boxBlur(Bitmap bmp, int r, int passes) {
        int tw = bmp.getWidth(), th = bmp.getHeight();
        if (tw <= 0 || th <= 0 || r < 1 || passes < 1) {
            return;
        }
        int[] src = new int[tw * th];
        int[] tmp = new int[tw * th];
        bmp.getPixels(src, 0, tw, 0, 0, tw, th);
        for (int p = 0; p < passes; p++) {
            boxH(src, tmp, tw, th, r);
            boxV(tmp, src, tw, th, r);
        }
        bmp.setPixels(src, 0, tw, 0, 0, tw, th);
    }

    /**
     * Running-sum box filter. The window is seeded around x=0 with clamped indices, so edge pixels
     * repeat. Example: r=3 gives denom 7, and at x=0 pixel 0 is counted four times plus pixels
     * 1..3. After each write, the sum drops x-r and adds x+r+1. Integer division truncates the
     * average.
     */
    private static void boxH(int[] in, int[] out, int w, int h, int r) {
        int denom = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int off = y * w;
            int rs = 0;
            int gs = 0;
            int bs = 0;
            for (int t = -r; t <= r; t++) {
                int c = in[off + clamp(t, 0, w - 1)];
                rs += (c >> 16) & 0xff;
                gs += (c >> 8) & 0xff;
                bs += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[off + x] = 0xff000000
                        | ((rs / denom) << 16)
                        | ((gs / denom) << 8)
                        | (bs / denom);
                int lo = in[off + clamp(x - r, 0, w - 1)];
                int hi = in[off + clamp(x + r + 1, 0, w - 1)];
                rs += ((hi >> 16) & 0xff) - ((lo >> 16) & 0xff);
                gs += ((hi >> 8) & 0xff) - ((lo >> 8) & 0xff);
                bs += (hi & 0xff) - (lo & 0xff);
            }
        }
    }

    /**
     * Same running-sum filter as boxH, applied down each column with index y*w+x.
     */
    private static void boxV(int[] in, int[] out, int w, int h, int r) {
        int denom = 2 * r + 1;
        for (int x = 0; x < w; x++) {
            int rs = 0;
            int gs = 0;
            int bs = 0;
            for (int t = -r; t <= r; t++) {
                int c = in[clamp(t, 0, h - 1) * w + x];
                rs += (c >> 16) & 0xff;
                gs += (c >> 8) & 0xff;
                bs += c & 0xff;
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = 0xff000000
                        | ((rs / denom) << 16)
                        | ((gs / denom) << 8)
                        | (bs / denom);
                int lo = in[clamp(y - r, 0, h - 1) * w + x];
                int hi = in[clamp(y + r + 1, 0, h - 1) * w + x];
                rs += ((hi >> 16) & 0xff) - ((lo >> 16) & 0xff);
                gs += ((hi >> 8) & 0xff) - ((lo >> 8) & 0xff);
                bs += (hi & 0xff) - (lo & 0xff);
            }
        }
    }

    /**
     * Requires lo <= hi. boxBlur's size check guarantees that w-1 and h-1 are at least 0.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static void tile(Canvas c, Bitmap art, int tw, float tileH, float top, boolean flip,
            RectF dst, Paint p) {
        // Skips tiles wholly outside the canvas.
        if (top > c.getHeight() || top + tileH < 0) {
            return;
        }
        // dst is the RectF shared from mirror and is overwritten on each call.
        if (!flip) {
            dst.set(0, top, tw, top + tileH);
            c.drawBitmap(art, null, dst, p);
            return;
        }
        // Mirrors about the tile's own span: translate to its bottom edge, then flip, so the copy
        // covers rows top to top+tileH.
        c.save();
        c.translate(0, top + tileH);
        c.scale(1f, -1f);
        dst.set(0, 0, tw, tileH);
        c.drawBitmap(art, null, dst, p);
        c.restore();
    }

    /**
     * Halves the bitmap with filtering while half the width still exceeds w, then scales to w with
     * the aspect ratio kept. An input already narrower than w is scaled up. Intermediates are
     * recycled, but never the input.
     */
    private static Bitmap shrink(Bitmap in, int w) {
        Bitmap cur = in;
        while (cur.getWidth() / 2 > w) {
            Bitmap nx = Bitmap.createScaledBitmap(cur, cur.getWidth() / 2,
                    Math.max(1, cur.getHeight() / 2), true);
            if (cur != in) {
                cur.recycle();
            }
            cur = nx;
        }
        int nh = Math.max(1, Math.round((float) w / cur.getWidth() * cur.getHeight()));
        // When the size already matches, the pixels are copied into a new bitmap.
        // createScaledBitmap can return its source unchanged, and callers recycle the input right
        // after this call.
        if (cur.getWidth() == w && cur.getHeight() == nh) {
            Bitmap out = Bitmap.createBitmap(w, nh, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(cur, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            if (cur != in) {
                cur.recycle();
            }
            return out;
        }
        Bitmap out = Bitmap.createScaledBitmap(cur, w, nh, true);
        if (cur != in) {
            cur.recycle();
        }
        return out;
    }

    /**
     * Scales the input to the given size, then DST_IN gradients multiply the alpha of the top and
     * bottom bands. The fade is skipped when it is zero or when the two bands would overlap
     * (fade*2 > height). Example: height 540 with fade 120 fades rows 0-120 and 420-540.
     */
    private static Bitmap feathered(Bitmap in, int bgW, int bgH, int fade) {
        Bitmap out = Bitmap.createBitmap(bgW, bgH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint m = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(in, null, new RectF(0, 0, bgW, bgH), m);
        if (fade <= 0 || fade * 2 > bgH) {
            return out;
        }
        Paint pt = new Paint();
        pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        pt.setShader(new LinearGradient(0, 0, 0, fade, 0x00000000, 0xff000000, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, bgW, fade, pt);
        pt.setShader(new LinearGradient(0, bgH - fade, 0, bgH, 0xff000000, 0x00000000, Shader.TileMode.CLAMP));
        c.drawRect(0, bgH - fade, bgW, bgH, pt);
        return out;
    }


    /**
     * sMsm is set by watch and reused by compose. sCurrent is the controller that holds sMetaCb.
     * sWatching makes the listener register only once.
     */
    private static MediaSessionManager sMsm;
    private static MediaController sCurrent;
    private static boolean sWatching;
    private static Runnable sOnChange;
    private static Runnable sOnState;

    /**
     * A null onChange leaves everything unchanged, including onState. Later calls only swap the
     * runnables. A failure resets the flags so a later call retries. The rebind at the end runs
     * onChange once straight away.
     */
    public static void watch(Context ctx, Runnable onChange, Runnable onState) {
        if (onChange == null) {
            return;
        }
        sOnChange = onChange;
        sOnState = onState;
        if (sWatching) {
            return;
        }
        try {
            sMsm = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (sMsm == null) {
                return;
            }
            sWatching = true;
            sMsm.addOnActiveSessionsChangedListener(sSessionsCb, null, new Handler(Looper.getMainLooper()));
            rebind(sMsm.getActiveSessions(null));
        } catch (Throwable t) {
            sWatching = false;
            sMsm = null;
        }
    }

    /**
     * Unregisters the old controller before picking again, so at most one controller holds
     * sMetaCb. fire runs even when no session is picked.
     */
    private static void rebind(List<MediaController> controllers) {
        if (sCurrent != null) {
            try {
                sCurrent.unregisterCallback(sMetaCb);
            } catch (Throwable ignored) {
            }
        }
        sCurrent = pick(controllers);
        refreshActive();
        if (sCurrent != null) {
            try {
                sCurrent.registerCallback(sMetaCb, new Handler(Looper.getMainLooper()));
            } catch (Throwable ignored) {
            }
        }
        fire();
    }

    // Most recently updated session wins; a playing session always ranks above the rest.
    private static MediaController pick(List<MediaController> cs) {
        if (cs == null) {
            return null;
        }
        MediaController best = null;
        long bestKey = Long.MIN_VALUE;
        for (MediaController c : cs) {
            try {
                PlaybackState ps = c.getPlaybackState();
                if (ps == null) {
                    continue;
                }
                long key = ps.getLastPositionUpdateTime();
                if (ps.getState() == PlaybackState.STATE_PLAYING) {
                    // Adding 2^50 ms (about 35,700 years) outweighs any realistic update time, so
                    // playing sessions win, and among them the latest update wins. Sessions
                    // without a state are skipped, and a tie keeps the earlier entry.
                    key += 1L << 50;
                }
                if (key > bestKey) {
                    best = c;
                    bestKey = key;
                }
            } catch (Throwable ignored) {
            }
        }
        return best;
    }

    /**
     * Playing, paused, buffering and connecting count as active. No session, any other state, or
     * an exception counts as inactive.
     */
    private static void refreshActive() {
        try {
            PlaybackState ps = sCurrent != null ? sCurrent.getPlaybackState() : null;
            int s = ps != null ? ps.getState() : PlaybackState.STATE_NONE;
            sActive = s == PlaybackState.STATE_PLAYING
                    || s == PlaybackState.STATE_PAUSED
                    || s == PlaybackState.STATE_BUFFERING
                    || s == PlaybackState.STATE_CONNECTING;
        } catch (Throwable ignored) {
            sActive = false;
        }
    }

    /**
     * Runs the change runnable on the calling thread, which is the main looper for both callbacks.
     */
    private static void fire() {
        if (sOnChange != null) {
            sOnChange.run();
        }
    }
}
