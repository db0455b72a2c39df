/*
 * Draws a translucent glass band along the sides and rounded bottom of a LockGlass.Shape, and
 * fills it with a RuntimeShader that refracts, blurs and lights a background texture. update, the
 * setters and onSizeChanged store the geometry and tuning, then rebuild turns them into the band
 * path and the shader's uniforms; onDraw only fills that path. The texture is the decoded lock
 * wallpaper, or a composed music texture when MediaCover reports cover mode. applyTexture hands
 * whichever one activeTexture picks to the shader, scaled to the view. Wallpaper decoding and
 * music composition run on short-lived threads and post their results back through the view's
 * message queue, where the fields they feed are set.
 */
package com.sylavo.app.xposed;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 沿 LockGlass 外形的一条液态玻璃带。
 *
 * <p>外形用 Canvas path 定出描边带，带内用 AGSL 采样锁屏壁纸（封面模式下改采
 * MediaCover 合成的音乐纹理），做折射、模糊、菲涅尔与高光。完整版着色器编译失败时
 * 降级到基础版，两版都失败则不叠加玻璃。
 */
final class LockGlassStrip extends View {

    // ===== 玻璃调参默认值 =====
    static final float K_OPACITY = 0.96f;
    /**
     * Package-visible defaults. The p-prefixed tuning fields below start from these, and
     * setGlassTuning replaces them all at once.
     */
    static final float K_REFRACT = 0.85f;
    static final float K_EDGE_REFRACT = 0.4f;
    static final float K_HIGHLIGHT = 0.46f;
    static final float K_BLUR_PX = 1f;
    static final float K_DIFFUSE = 0.05f;
    static final float K_REFRACT_W = 0.45f;
    static final float K_FRESNEL = 0.22f;
    static final float K_HL_WIDTH = 0.85f;

    /**
     * One interval covers both ensureWallpaper and ensureWallpaperForBlur, because both stamp the
     * same lastAttempt field. A user-triggered call in ensureWallpaper skips it.
     */
    private static final long RETRY_MS = 20_000;   // 读壁纸的重试间隔
    private static final long RECHECK_MS = 4_000;  // 轻量查系统壁纸代号的节流间隔
    /**
     * The while loop in loadWallpaper keeps doubling the sample size until the decoded long side
     * is strictly below this value.
     */
    private static final int TEX_MAX_DIM = 2560;   // 壁纸纹理长边上限（按 2 的幂降采样）

    /** 已解码的系统锁屏壁纸位图。 */
    private Bitmap wallpaper;
    /**
     * Gates rebuild, onDraw, the update-time polling and ensureWallpaper. ensureWallpaperForBlur
     * still reads the wallpaper while this is false.
     */
    private boolean enabled;

    // ----- 玻璃带：Canvas path 定形，AGSL 采样纹理 -----
    private final Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This paint is never drawn. rebuild only uses it to turn the centre line into the filled
     * outline of a stroke of the band's thickness.
     */
    private final Paint strokeSrc = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is the area that onDraw fills. rebuild resets it before any early return, so an empty
     * path means nothing is drawn.
     */
    private final Path band = new Path();
    /**
     * This is the stroke centre line that strokeCenter builds. It is reused between rebuilds so no
     * new Path is allocated each time.
     */
    private final Path arcPath = new Path();
    /**
     * Stays null when both shader versions failed to compile. applyTexture, rebuild and onDraw all
     * check for that.
     */
    private android.graphics.RuntimeShader shader;
    /**
     * The bitmap last handed to the shader, compared by reference in applyTexture. onSizeChanged
     * nulls it so the same bitmap gets rescaled for the new size.
     */
    private Bitmap lastInput;
    /**
     * Once set, buildShader returns at once, so a failed compile is not retried for this view.
     */
    private boolean shaderBroken;

    /** 上次 MediaCover.scan 的结果（HMC_ANY = HMC 在场），变了才打日志。 */
    private int lastScan = Integer.MIN_VALUE;

    // rim 几何
    private LockGlass.Shape shell;
    private float strokeWidthDp = 3f;
    /**
     * Limited to 1..40 dp by setGlassThickness. rebuild converts it to pixels with a 2 px floor.
     */
    private float thicknessDp = 20f;
    /**
     * Only read by strokeVisible. With dimming off, an alpha of 0.01 or less keeps the band from
     * being built.
     */
    private float arcAlpha = 1f;
    /**
     * Together with dimStrength > 0.01 this makes shifted() true. That moves the stroke centre
     * inward and sends a non-zero dimS to the shader.
     */
    private boolean dim = true;
    private float dimStrength = 0.57f;
    /**
     * Sent to the shader as dimMode 1 or 0. It chooses whether the outside or the inside of the
     * shape is darkened.
     */
    private boolean dimUpper;
    /**
     * False until the first update after construction or clear. That first update scans media and
     * asks MediaCover for the page once.
     */
    private boolean gestureActive;

    // 玻璃调参
    private float pDiffuse = K_DIFFUSE;
    private float pBlurPx = K_BLUR_PX;
    private float pRefract = K_REFRACT;
    private float pEdgeRef = K_EDGE_REFRACT;
    private float pRefractW = K_REFRACT_W;
    private float pFresnel = K_FRESNEL;
    private float pHighlight = K_HIGHLIGHT;
    private float pHlWidth = K_HL_WIDTH;
    private float pOpacity = K_OPACITY;

    /** 歌词磨砂纹理（MediaCover 合成）。 */
    private volatile Bitmap frosted;
    /** 封面壁纸纹理（MediaCover 合成，PAGE_COVER 时优先用）。 */
    private volatile Bitmap coverTx;
    /** 媒体扫描用的根视图，音乐纹理按它的尺寸合成。 */
    private volatile View mediaRoot;

    // 当前锁屏壁纸代号（WallpaperManager.getWallpaperId）
    private int wallpaperId = Integer.MIN_VALUE;
    /**
     * Makes sure MediaCover.watch is registered only once for this view, even when it is attached
     * to a window again.
     */
    private boolean mediaWatched;
    /**
     * elapsedRealtime of the last id check that got past the RECHECK_MS throttle in pollWallpaper.
     */
    private long lastIdCheck;
    /**
     * Set just before a decode thread starts and cleared in onWallpaperReady, so at most one
     * wallpaper decode runs at a time.
     */
    private boolean loading;
    /**
     * Set before the compose thread starts and cleared in onMusicReady, so kickMusic never runs
     * two compositions at once.
     */
    private boolean loadingMusic;
    /**
     * elapsedRealtime of the last wallpaper decode start. It is shared by the enabled and disabled
     * paths, so each one throttles the other.
     */
    private long lastAttempt;

    /** 复查壁纸代号；缺壁纸时按需在后台读取（未启用玻璃时也读，按重试间隔节流）。 */
    public void ensureWallpaperForBlur() {
        pollWallpaper();
        // Nothing to do while a bitmap is held or a decode is already running.
        if (wallpaper != null || loading) return;
        // When enabled, ensureWallpaper applies the same throttle without a user trigger.
        if (enabled) {
            ensureWallpaper(false);
            return;
        }
        // This path repeats the throttle because ensureWallpaper refuses to load while disabled.
        // Example: with lastAttempt at 5000 ms, a call at 20000 ms sees 15000 < 20000 and skips,
        // and a call at 25000 ms starts the thread.
        long now = SystemClock.elapsedRealtime();
        if (now - lastAttempt >= RETRY_MS) {
            lastAttempt = now;
            loading = true;
            new Thread(this::loadWallpaper, "SylaVo-wallpaper").start();
        }
    }

    /**
     * Configures both paints once and compiles the shader right away, so the shader exists before
     * the first layout-driven rebuild.
     */
    public LockGlassStrip(Context context) {
        super(context);
        glassPaint.setStyle(Paint.Style.FILL);
        // Example: the default opacity 0.96 gives round(244.8) = 245. rebuild sets it again on
        // every successful build.
        glassPaint.setAlpha(Math.round(pOpacity * 255f));
        strokeSrc.setStyle(Paint.Style.STROKE);
        // Butt caps end the band flat at the two top ends, where the shader's endFade also fades
        // it out. Miter joins keep corners sharp as long as the miter stays within four times the
        // half stroke width.
        strokeSrc.setStrokeCap(Paint.Cap.BUTT);
        strokeSrc.setStrokeJoin(Paint.Join.MITER);
        strokeSrc.setStrokeMiter(4f);
        setWillNotDraw(false); // 否则被当空 View 跳过 onDraw
        setClickable(false);
        setFocusable(false);
        buildShader();
    }

    /**
     * Tries the full shader first, then the basic one. The glass paint gets the shader that
     * compiled, or no shader at all.
     */
    private void buildShader() {
        if (shader != null || shaderBroken) return;
        try {
            // Throwable is caught, so errors as well as exceptions during construction lead to the
            // fallback, including a platform where RuntimeShader is unavailable.
            shader = new android.graphics.RuntimeShader(AGSL);
            glassPaint.setShader(shader);
        } catch (Throwable fullE) {
            // 完整版编译失败就降级到基础版
            shader = null;
            try {
                shader = new android.graphics.RuntimeShader(AGSL_BASIC);
                glassPaint.setShader(shader);
                ModuleLog.d("glass: 完整版 AGSL 编译失败，已降级到基础版（仍有效果） fullErr="
                        + fullE);
            } catch (Throwable basicE) {
                // Recording the failure stops later buildShader calls from compiling again. The
                // null shader makes onDraw skip the glass.
                shaderBroken = true;
                shader = null;
                glassPaint.setShader(null);
                ModuleLog.d("glass: AGSL 两级编译都失败，本轮不叠加玻璃（保留原描边）"
                        + " fullErr=" + fullE + " basicErr=" + basicE);
            }
        }
    }

    private void rebuild() {
        // Reset comes first, so every early return below leaves an empty band and onDraw draws
        // nothing.
        band.reset();
        int width = getWidth();
        int height = getHeight();
        if (!enabled || shell == null || width <= 0 || height <= 0
                || shell.visibleHeight <= 0f || !strokeVisible()) {
            return;
        }

        // Example: 20 dp at density 3 gives 60 px thickness and halfW 30. Very thin settings still
        // get at least 2 px.
        float density = getResources().getDisplayMetrics().density;
        float thickness = Math.max(thicknessDp * density, 2f);
        float halfW = thickness * 0.5f;
        // halfW is passed so that, when dimming is on, the centre line can be pulled one
        // half-width inside the outline.
        strokeCenter(arcPath, width, halfW);
        if (arcPath.isEmpty()) return;

        strokeSrc.setStrokeWidth(thickness);
        // getFillPath converts the stroked centre line into a closed outline. That outline is the
        // shape that is later filled.
        strokeSrc.getFillPath(arcPath, band);

        // Clamped because opacity is stored unchecked. For example 1.2 gives 306, which becomes
        // 255, and a negative value becomes 0.
        glassPaint.setAlpha(Math.max(0, Math.min(255, Math.round(pOpacity * 255f))));
        if (shader != null) {
            // The uniform names must match the declarations in AGSL and AGSL_BASIC. Both declare
            // the same set, so this code serves whichever one compiled.
            shader.setFloatUniform("viewSize", width, height);
            shader.setFloatUniform("topY", shell.top);
            shader.setFloatUniform("bottomY", shell.visibleHeight);
            shader.setFloatUniform("botR", shell.bottomRadius);
            shader.setFloatUniform("halfW", halfW);
            shader.setFloatUniform("diffuse", pDiffuse);
            // Example: thickness 60 px with pBlurPx 1 gives 60 / 45 = 1.33, kept between 1 and 2.
            // At 120 px thickness the raw 2.67 is capped at 2.
            float scale = thickness * pBlurPx / 45f;
            float blurPx = Math.min(2f * pBlurPx, Math.max(pBlurPx, scale));
            shader.setFloatUniform("blurPx", blurPx);
            shader.setFloatUniform("refractK", pRefract);
            shader.setFloatUniform("edgeRef", pEdgeRef);
            shader.setFloatUniform("refractW", pRefractW);
            shader.setFloatUniform("fresnelK", pFresnel);
            shader.setFloatUniform("highlight", pHighlight);
            shader.setFloatUniform("hlWidth", pHlWidth);
            // rimAlpha doubles as the phase. The shader multiplies it by 2π to move the wobble,
            // ripple and highlight sweep as rimAlpha changes.
            shader.setFloatUniform("phase", shell.rimAlpha);
            // In the shader, dimS times 100 saturates to 1 once dimStrength exceeds 0.01. That
            // adds 1 to the normalized distance, so the band's centre sits at d = −halfW, the same
            // inset strokeCenter gives the path.
            shader.setFloatUniform("dimS", shifted() ? clamp01(dimStrength) : 0f);
            shader.setFloatUniform("dimMode", dimUpper ? 1f : 0f);
        }
    }

    /** 清掉外形与几何，下次 update 重新当作手势入场。 */
    public void clear() {
        // Reset even when there is no shell, so the next update always counts as a new gesture.
        gestureActive = false;
        if (shell == null) return;
        // Dropping the shell is enough to stop drawing, because onDraw and rebuild both require
        // one.
        shell = null;
        band.reset();
        invalidate();
    }

    public void setGlassEnabled(boolean on) {
        if (enabled == on) return;
        // Must be set before ensureWallpaper, which returns early while disabled.
        enabled = on;
        // Turning the glass on forces a read at once, ignoring RETRY_MS.
        if (on) ensureWallpaper(true);
        // When turning off, rebuild just resets the band and returns.
        rebuild();
        invalidate();
    }

    public void setGlassThickness(float dp) {
        // Example: 0.5 becomes 1 and 55 becomes 40, so the pixel thickness in rebuild stays
        // bounded.
        float next = dp < 1f ? 1f : Math.min(dp, 40f);
        if (thicknessDp == next) return;
        thicknessDp = next;
        rebuild();
        invalidate();
    }

    /** 玻璃调参：任一参数变了才写入并重建。 */
    public void setGlassTuning(float diffuse, float blur, float refract, float edgeRef, float refractW,
                        float fresnel, float highlight, float hlWidth, float opacity) {
        // Exact float comparison. Identical repeated calls skip the rebuild and the redraw.
        if (pDiffuse == diffuse && pBlurPx == blur && pRefract == refract
                && pEdgeRef == edgeRef && pRefractW == refractW && pFresnel == fresnel
                && pHighlight == highlight && pHlWidth == hlWidth && pOpacity == opacity) return;
        // Values are stored as given. Only opacity is clamped later, and rebuild applies it to the
        // paint only after its early-return checks pass.
        pDiffuse = diffuse;
        pBlurPx = blur;
        pRefract = refract;
        pEdgeRef = edgeRef;
        pRefractW = refractW;
        pFresnel = fresnel;
        pHighlight = highlight;
        pHlWidth = hlWidth;
        pOpacity = opacity;
        // 透明度即时落到画笔
        rebuild();
        invalidate();
    }

    /** 描边参数：任一变了才写入并重建。 */
    public void setRim(float strokeWidthDp, float arcAlpha, boolean dim, float dimStrength, boolean dimUpper) {
        // The same exact-equality shortcut as setGlassTuning. strokeWidthDp is stored and compared
        // here.
        if (this.strokeWidthDp == strokeWidthDp && this.arcAlpha == arcAlpha && this.dim == dim
                && this.dimStrength == dimStrength && this.dimUpper == dimUpper) return;
        this.strokeWidthDp = strokeWidthDp;
        this.arcAlpha = arcAlpha;
        this.dim = dim;
        this.dimStrength = dimStrength;
        this.dimUpper = dimUpper;
        rebuild();
        invalidate();
    }

    /** 更新外形；返回外形是否变了。 */
    public boolean update(LockGlass.Shape s) {
        // same() compares the five numeric fields, so a new Shape object with equal values does
        // not count as a change.
        boolean changed = !same(shell, s);
        if (changed) {
            shell = s;
            // While disabled, the shape is only stored. setGlassEnabled rebuilds from it later.
            if (enabled) {
                rebuild();
                invalidate();
            }
        }
        if (!gestureActive) {
            gestureActive = true;
            // 手势入场这拍同步扫媒体并问一次页
            scanMedia();
            // The page answer arrives through onPageAnswer, which may compose the missing music
            // textures and reselect the source.
            MediaCover.queryPage(getContext(), this::onPageAnswer);
        }
        // pollWallpaper also runs scanMedia, but only when its throttle lets the call through.
        if (enabled) pollWallpaper();
        return changed;
    }

    /** 挑当前采样源：封面模式下按页选音乐纹理，否则用壁纸。 */
    private Bitmap activeTexture() {
        // Music textures are used only while hmcAlive, sessionActive and coverModeOn all hold.
        // PAGE_COVER prefers the cover and PAGE_LYRICS the frosted texture. Any other page takes
        // whichever exists, frosted first. The wallpaper is the last fallback and may be null.
        if (MediaCover.hmcAlive() && MediaCover.sessionActive() && MediaCover.coverModeOn()) {
            int p = MediaCover.page();
            if (p == MediaCover.PAGE_COVER && coverTx != null) return coverTx;
            if (p == MediaCover.PAGE_LYRICS && frosted != null) return frosted;
            if (frosted != null) return frosted;
            if (coverTx != null) return coverTx;
            return wallpaper;
        }
        return wallpaper;
    }

    /** 按当前上下文挑采样源，源变才重设缩放纹理。 */
    private void applyTexture() {
        Bitmap next = activeTexture();
        // A missing shader or texture leaves the previous input in place. Reference equality
        // avoids rebuilding the BitmapShader every frame.
        if (shader == null || next == null || next == lastInput) return;
        // The previous name is taken before lastInput is replaced, so the log compares the old
        // source with the new one.
        String prev = srcName(lastInput);
        lastInput = next;
        // 缩放填满 View、居中裁
        shader.setInputShader("wallpaper", makeTileShader(next));
        invalidate();
        // 采样源名变了才打日志
        String cur = srcName(next);
        if (!cur.equals(prev)) {
            ModuleLog.d("glass: 采样 " + prev + "→" + cur + "（page=" + MediaCover.pageName(MediaCover.page())
                    + " alive=" + MediaCover.hmcAlive() + " active=" + MediaCover.sessionActive()
                    + " cover=" + MediaCover.coverModeOn() + "）");
        }
    }

    /** 采样源名（仅诊断日志用）。 */
    private String srcName(Bitmap b) {
        // Matches by reference against the current fields. A bitmap that no longer equals any of
        // them, such as a released wallpaper, gets the fallback label.
        if (b == null) return "无";
        if (b == wallpaper) return "壁纸";
        if (b == frosted) return "磨砂";
        if (b == coverTx) return "封面";
        return "旧";
    }

    /** 把纹理缩放居中填满 View，作采样用的 shader（采样坐标 = strip 坐标）。 */
    private Shader makeTileShader(Bitmap bmp) {
        int sw = getWidth();
        int sh = getHeight();
        // Before layout the size is zero. The bitmap's own size is used instead, giving scale 1
        // and no offset.
        if (sw <= 0 || sh <= 0) {
            sw = bmp.getWidth();
            sh = bmp.getHeight();
        }
        // Center-crop scaling. Example: a 1080x2400 view and a 1500x1000 bitmap give scales 0.72
        // and 2.4, and 2.4 wins; the bitmap covers 3600x2400 and shifts left by (1080 − 3600) / 2
        // = −1260.
        float scale = Math.max(sw / (float) bmp.getWidth(), sh / (float) bmp.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((sw - bmp.getWidth() * scale) * 0.5f,
                (sh - bmp.getHeight() * scale) * 0.5f);
        // CLAMP repeats edge pixels, so refracted or blurred lookups that land outside the bitmap
        // still return a color.
        BitmapShader s = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        s.setLocalMatrix(matrix);
        return s;
    }

    /** 已启用且缺壁纸时在后台线程读取；userTriggered 时跳过重试间隔。 */
    private void ensureWallpaper(boolean userTriggered) {
        // Does nothing while disabled, while a bitmap is held or while a decode is running.
        if (wallpaper != null || loading || !enabled) return;
        long now = SystemClock.elapsedRealtime();
        // Example: a non-user call 12000 ms after the last attempt is skipped, while a
        // user-triggered one starts at once and restarts the 20000 ms window.
        if (userTriggered || now - lastAttempt >= RETRY_MS) {
            lastAttempt = now;
            loading = true;
            new Thread(this::loadWallpaper, "SylaVo-wallpaper").start();
        }
    }

    /** 在后台线程按媒体根视图尺寸合成音乐纹理，完成后回主线程。 */
    private void kickMusic(String tag) {
        if (loadingMusic) return;
        // The volatile field is read once, so the size and the compose call on the thread both use
        // the same root.
        View root = mediaRoot;
        int w = root != null ? root.getWidth() : getWidth();
        int h = root != null ? root.getHeight() : getHeight();
        // Returns before setting loadingMusic when nothing has a size yet, so a later call can
        // still try.
        if (w <= 0 || h <= 0) return;
        loadingMusic = true;
        new Thread(() -> {
            // Composition runs on the worker thread. Only the result is handed to the main thread.
            MediaCover.Tex tex = MediaCover.compose(getContext(), root, w, h);
            post(() -> onMusicReady(tex, tag));
        }, "SylaVo-musicTex").start();
    }

    /** 音乐纹理就绪（主线程）：记下新纹理并重选采样源。 */
    private void onMusicReady(MediaCover.Tex mt, String tag) {
        // Cleared first, so the next kickMusic can start even if this result is empty.
        loadingMusic = false;
        boolean any = false;
        // Each texture is replaced only when a new one came back. A missing piece keeps its
        // previous bitmap.
        if (mt != null && mt.frosted != null) {
            frosted = mt.frosted;
            any = true;
            ModuleLog.d("glass: 歌词磨砂纹理就绪（" + tag + "，frostedFor 配方） "
                    + mt.frosted.getWidth() + "x" + mt.frosted.getHeight());
        }
        if (mt != null && mt.cover != null) {
            coverTx = mt.cover;
            any = true;
            ModuleLog.d("glass: 封面壁纸纹理就绪（" + tag + "，composeWallpaper 配方） "
                    + mt.cover.getWidth() + "x" + mt.cover.getHeight());
        }
        if (!any) {
            ModuleLog.d("glass: 音乐纹理组不出来（" + tag + "），沿用已有纹理");
        }
        // Reselects the source, since the new texture may be the one the current page prefers.
        applyTexture();
    }

    /** 查页应答：缺音乐纹理就补组，再重选采样源。 */
    private void onPageAnswer() {
        // Composes only when at least one music texture is missing. kickMusic also refuses while a
        // composition is already running.
        if (frosted == null || coverTx == null) kickMusic("应答补组");
        applyTexture();
    }

    /** 媒体会话变化：重扫媒体。 */
    private void onSessionChanged() {
        // The session state feeds activeTexture, and scanMedia ends by reselecting the source.
        scanMedia();
    }

    /** 换曲：重扫媒体、重组音乐纹理并重新问页。 */
    private void onCoverChanged() {
        // A new track changes the artwork, so the music textures are composed again even if both
        // already exist, and the page is asked for again.
        scanMedia();
        kickMusic("换曲");
        MediaCover.queryPage(getContext(), this::onPageAnswer);
    }

    /** 壁纸读完（主线程）：读不到就放弃，否则换上新纹理（未启用时也留着，供 ensureWallpaperForBlur）。 */
    private void onWallpaperReady(Bitmap wallpaper, int wallpaperId) {
        // loading is cleared first, so a later read can still start. A read that finishes while
        // the glass is off is kept, so turning it on draws at once without reading again. The old
        // bitmap is released before the null check, so a failed read also leaves wallpaper null,
        // and onDraw then draws nothing. wallpaperId is updated only on success.
        loading = false;
        releaseWallpaper();
        // This checks the parameter, which shadows the field. The field was already cleared above.
        if (wallpaper == null) {
            ModuleLog.d("glass: 读不到静态锁屏壁纸（超级/视频壁纸），窗内无其它可用背景源，本轮不叠加玻璃（保留原描边）");
            return;
        }
        // The explicit this. is needed because the parameters have the same names as the fields.
        this.wallpaper = wallpaper;
        this.wallpaperId = wallpaperId;
        applyTexture();
        ModuleLog.d("glass: 壁纸纹理就绪 " + wallpaper.getWidth() + "x" + wallpaper.getHeight());
    }

    /**
     * 后台线程：读锁屏壁纸（没有就读系统壁纸），长边按 2 的幂降采样到 TEX_MAX_DIM 以下，
     * 结果 post 回主线程。
     */
    private void loadWallpaper() {
        Bitmap b = null;
        // Stays at this value if the id query fails. pollWallpaper then treats the id as unset and
        // takes the next reading as its baseline.
        int wid = Integer.MIN_VALUE;
        try {
            WallpaperManager wpm = WallpaperManager.getInstance(getContext());
            try {
                // This is a separate try, so an id failure still lets the bitmap be read.
                wid = wpm.getWallpaperId(WallpaperManager.FLAG_LOCK);
            } catch (Throwable ignored) {
            }
            // Lock wallpaper first, the system wallpaper as fallback. openWallpaper turns both a
            // null descriptor and an exception into null.
            ParcelFileReader reader = openWallpaper(wpm, WallpaperManager.FLAG_LOCK);
            if (reader == null) reader = openWallpaper(wpm, WallpaperManager.FLAG_SYSTEM);
            // The bounds pass reads through this descriptor's stream, so the pixel pass below
            // reopens the same source by its flag. first is -1 when neither the lock nor the system
            // wallpaper could be opened; then nothing is decoded and null is posted.
            int first = reader == null ? -1 : reader.flag;
            // Sample 1 decodes at full size. It remains 1 if the bounds pass throws.
            int sample = 1;
            if (reader != null) {
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    reader.decode(bounds); // bounds-only：不落像素，只读原尺寸定采样倍率
                    int longSide = Math.max(bounds.outWidth, bounds.outHeight);
                    // Worked example: a 6000 px long side gives sample 4 (6000 / 2 = 3000 ≥ 2560,
                    // 6000 / 4 = 1500 < 2560), so it decodes at 1500 px. A 4000 px side gets
                    // sample 2. The decoded long side therefore stays below TEX_MAX_DIM. The
                    // longSide > 0 test keeps a failed bounds read at sample 1.
                    while (longSide > 0 && longSide / sample >= TEX_MAX_DIM) {
                        sample *= 2;
                    }
                } catch (Throwable ignored) {
                }
                // The bounds descriptor is closed whether or not the bounds read worked.
                reader.close();
            }
            if (first >= 0) {
                // Reopened with the flag that succeeded before, so both passes read the same
                // wallpaper.
                ParcelFileReader rd = openWallpaper(wpm, first);
                if (rd != null) {
                    try {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // The power-of-two sample from the bounds pass. BitmapFactory divides each
                        // side by it.
                        opt.inSampleSize = sample;
                        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // A decode failure leaves b null. The descriptor is closed in every case.
                        b = rd.decode(opt);
                    } catch (Throwable ignored) {
                        b = null;
                    } finally {
                        rd.close();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        final Bitmap result = b;
        final int id = wid;
        // The result is always posted, null on any failure, so onWallpaperReady runs and clears
        // loading.
        post(() -> onWallpaperReady(result, id));
    }

    /**
     * Compares by value with exact float equality. Two nulls count as the same, and one null does
     * not.
     */
    private static boolean same(LockGlass.Shape a, LockGlass.Shape b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.visibleHeight == b.visibleHeight && a.top == b.top
                && a.topRadius == b.topRadius && a.bottomRadius == b.bottomRadius
                && a.rimAlpha == b.rimAlpha;
    }

    private boolean strokeVisible() {
        if (shell == null) return false;
        // The band is built when dimming is on, even with zero arc alpha. Without dimming it needs
        // an alpha above 0.01.
        return dim || arcAlpha > 0.01f;
    }

    /** 描边中线：左边竖线 → 左下圆角 → 底边 → 右下圆角 → 右边竖线。 */
    private void strokeCenter(Path out, int width, float halfW) {
        out.reset();
        if (shell == null || width <= 0f) return;

        float bottom = shell.visibleHeight;
        float r = Math.max(shell.bottomRadius, 0f);
        // With no corner radius or no visible height the path stays empty, and rebuild then skips
        // the band.
        if (r <= 0f || bottom <= 0f) return;

        float w = width;
        // Caps the radius at half the width, so the two corner arcs never cross.
        r = Math.min(r, w / 2f);
        float inner = Math.max(halfW, 1f);
        // 压暗时中线内缩半个带宽
        float center = shifted() ? r - inner : r;
        // When halfW is at least the radius the inset radius would be zero or negative. It is
        // floored at 1 px so the arcs stay valid.
        float cr = center < 1f ? 1f : center;

        float anchorY = bottom - r;
        float yc = anchorY + cr;
        float top = shell.top;
        float left = r - cr;
        out.moveTo(left, top);
        out.lineTo(left, anchorY);
        // Arc angles follow the Canvas convention of 0° pointing right and y growing downward. A
        // start of 180° with sweep −90° goes from the left point of the circle to its bottom
        // point.
        out.arcTo(new RectF(left, anchorY - cr, r + cr, yc), 180f, -90f);
        float rightC = w - r;
        out.lineTo(rightC, yc);
        // A start of 90° with sweep −90° goes from the bottom point of the right corner circle to
        // its right point, mirroring the left corner.
        out.arcTo(new RectF(rightC - cr, anchorY - cr, rightC + cr, yc), 90f, -90f);
        out.lineTo(w - left, top);
    }

    private boolean shifted() {
        // The same 0.01 threshold at which the shader's dimS times 100 saturates, so the path
        // inset and the shader's inset switch on together.
        return dim && dimStrength > 0.01f;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /** 扫窗口里的媒体视图；HMC 在场时记一笔，首次出现时先组音乐纹理，最后重选采样源。 */
    private void scanMedia() {
        // The music textures are composed at this root's size, so it is stored for kickMusic.
        View root = getRootView();
        mediaRoot = root;
        int prev = lastScan;
        int found = MediaCover.scan(root);
        // Logs only when the scan bitmask changes. lastScan starts at a value no real scan result
        // is expected to equal.
        if (found != lastScan) {
            lastScan = found;
            ModuleLog.d("glass: 媒体扫描 found=" + found
                    + " active=" + MediaCover.sessionActive()
                    + " page=" + MediaCover.pageName(MediaCover.page())
                    + " 见=[" + MediaCover.hmcDump(root) + "]");
        }
        // Each scan that finds HMC reports it to MediaCover.
        if ((found & MediaCover.HMC_ANY) != 0) {
            MediaCover.noteHmc();
            // The music texture is composed only on the rising edge of HMC_ANY. lastScan starts at
            // Integer.MIN_VALUE, which lacks that bit, so HMC already present at the first scan
            // still triggers a compose.
            if ((prev & MediaCover.HMC_ANY) == 0) kickMusic("在场预热");
        }
        // The scan may have changed MediaCover's session or page state, so the source is
        // reselected.
        applyTexture();
    }

    /** 当前采样用的纹理。 */
    public Bitmap wallpaperBitmap() {
        // Returns whatever activeTexture picks. That may be a music texture, or null when nothing
        // is loaded.
        return activeTexture();
    }

    private ParcelFileReader openWallpaper(WallpaperManager wpm, int which) {
        // Any failure to open is reported as null, so callers only check for null.
        try {
            ParcelFileDescriptor pfd = wpm.getWallpaperFile(which);
            return pfd == null ? null : new ParcelFileReader(pfd, which);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 看一眼系统锁屏壁纸代号，变了重新异步读；每 RECHECK_MS 最多一次，之后扫描媒体。 */
    private void pollWallpaper() {
        long now = SystemClock.elapsedRealtime();
        // Throttles the WallpaperManager query and the media scan to once per 4000 ms. Skipped
        // calls return before either runs.
        if (now - lastIdCheck < RECHECK_MS) return;
        lastIdCheck = now;
        try {
            WallpaperManager wpm = WallpaperManager.getInstance(getContext());
            int id = wpm.getWallpaperId(WallpaperManager.FLAG_LOCK);
            // A real change from a known id drops the held bitmap and forces a reload without
            // waiting for RETRY_MS.
            if (wallpaperId != Integer.MIN_VALUE && id != wallpaperId) {
                wallpaperId = id;
                releaseWallpaper();
                ensureWallpaper(true); // 后台异步读新壁纸，不阻塞 UI
            } else if (wallpaperId == Integer.MIN_VALUE) {
                wallpaperId = id; // 冷启动基线：首次读，不触发重采
            }
        } catch (Throwable ignored) {
        }
        // Runs even when the id query threw, as long as the throttle passed.
        scanMedia();
    }

    private void releaseWallpaper() {
        // Only the reference is dropped. The shader may keep sampling its current input until
        // applyTexture swaps it, and onDraw stops drawing while this is null.
        wallpaper = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching while enabled tries a throttled read, in case the earlier attempt failed or
        // never ran.
        if (enabled) ensureWallpaper(false);
        if (!mediaWatched) {
            mediaWatched = true;
            // The callbacks rescan media on session changes, and recompose and requery on track
            // changes.
            MediaCover.watch(getContext(), this::onCoverChanged, this::onSessionChanged);
        }
        scanMedia();
        // The page answer arrives asynchronously through onPageAnswer.
        MediaCover.queryPage(getContext(), this::onPageAnswer);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A decoded wallpaper is required even when the shader is sampling a music texture.
        if (enabled && shell != null && !band.isEmpty() && wallpaper != null && shader != null) {
            canvas.drawPath(band, glassPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 尺寸变了纹理缩放要重算
        lastInput = null;
        // The current texture is reapplied so its scale and offset match the new size.
        applyTexture();
        // The band and the viewSize uniform also depend on width and height.
        rebuild();
    }

    /**
     * Per pixel: d is the signed distance to a rounded box that spans the view's width from topY
     * to bottomY with corner radius botR, and u rescales it by halfW into −1..1 across the band.
     * Alpha fades at both edges, at the two top ends and on the straight sides while topY is near
     * 0. The lookup point is bent along a finite-difference normal. The red, green and blue
     * channels come from three offset blurs, each weighting the centre and two hexagonal rings.
     * Fresnel, wall shading and highlights are then added, and the output is premultiplied by
     * alpha.
     */
    private static final String AGSL =
            "uniform shader wallpaper;\n"
            + "uniform float2 viewSize;\n"
            + "uniform float  topY;\n"
            + "uniform float  bottomY;\n"
            + "uniform float  botR;\n"
            + "uniform float  halfW;\n"
            + "uniform float  diffuse;\n"
            + "uniform float  blurPx;\n"
            + "uniform float  refractK;\n"
            + "uniform float  edgeRef;\n"
            + "uniform float  refractW;\n"
            + "uniform float  fresnelK;\n"
            + "uniform float  highlight;\n"
            + "uniform float  hlWidth;\n"
            + "uniform float  phase;\n"
            + "uniform float  dimS;\n"
            + "uniform float  dimMode;\n"
            + "\n"
            + "float sdShell(float2 p) {\n"
            + "    float2 c = float2(viewSize.x * 0.5, (topY + bottomY) * 0.5);\n"
            + "    float2 b = float2(viewSize.x * 0.5, (bottomY - topY) * 0.5);\n"
            + "    float  r = max(botR, 1.0);\n"
            + "    float2 q = abs(p - c) - b + r;\n"
            + "    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n"
            + "}\n"
            + "\n"
            + "float3 blurSample(float2 uv, float r) {\n"
            + "    float3 s = float3(wallpaper.eval(uv).rgb) * 0.20;\n"
            + "    float r1 = r * 0.55;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 1.0,  0.0)      * r1).rgb) * 0.09;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.5,  0.866025) * r1).rgb) * 0.09;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-0.5,  0.866025) * r1).rgb) * 0.09;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-1.0,  0.0)      * r1).rgb) * 0.09;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-0.5, -0.866025) * r1).rgb) * 0.09;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.5, -0.866025) * r1).rgb) * 0.09;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.866025,  0.5) * r ).rgb) * 0.043;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.0,       1.0) * r ).rgb) * 0.043;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-0.866025,  0.5) * r ).rgb) * 0.043;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-0.866025, -0.5) * r ).rgb) * 0.043;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.0,      -1.0) * r ).rgb) * 0.043;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.866025, -0.5) * r ).rgb) * 0.043;\n"
            + "    return s;\n"
            + "}\n"
            + "\n"
            + "float3 wideSample(float2 uv, float r) {\n"
            + "    float3 s = float3(wallpaper.eval(uv).rgb) * 0.4;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 1.0,  0.0)      * r).rgb) * 0.1;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.5,  0.866025) * r).rgb) * 0.1;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-0.5,  0.866025) * r).rgb) * 0.1;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-1.0,  0.0)      * r).rgb) * 0.1;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2(-0.5, -0.866025) * r).rgb) * 0.1;\n"
            + "    s = s + float3(wallpaper.eval(uv + float2( 0.5, -0.866025) * r).rgb) * 0.1;\n"
            + "    return s;\n"
            + "}\n"
            + "\n"
            + "half4 main(float2 p) {\n"
            + "    float d = sdShell(p);\n"
            + "    float sh = min(max(dimS * 100.0, 0.0), 1.0);\n"
            + "    float u = clamp(d / max(halfW, 0.5) + sh, -1.0, 1.0);\n"
            + "    float th = 1.0 - abs(u);\n"
            + "    float edge = abs(u);\n"
            + "    float eo = (u + 1.0) * 0.5;\n"
            + "    float ei = (1.0 - u) * 0.5;\n"
            + "    float R = max(halfW, 0.5);\n"
            + "    float aEdge = 1.0 - smoothstep(0.84, 1.0, edge);\n"
            + "    aEdge = min(aEdge, smoothstep(-1.0, 0.0, u));\n"
            + "    float hw2 = max(halfW, 0.5);\n"
            + "    float capY = topY;\n"
            + "    float capL = sh * halfW;\n"
            + "    float2 dl = float2(max(abs(p.x - capL) - hw2, 0.0),\n"
            + "                        max(p.y - capY, 0.0));\n"
            + "    float2 dr = float2(max(abs(p.x - (viewSize.x - capL)) - hw2, 0.0),\n"
            + "                        max(p.y - capY, 0.0));\n"
            + "    float endFade = smoothstep(0.0, hw2 * 2.0,\n"
            + "                              min(length(dl), length(dr)));\n"
            + "    aEdge = aEdge * endFade;\n"
            + "    float prog = clamp(-topY / max(viewSize.y * 0.96, 1.0), 0.0, 1.0);\n"
            + "    float sideM = smoothstep(10.0, 15.0, abs(sdShell(p + float2(8.0, 0.0)) - sdShell(p - float2(8.0, 0.0))));\n"
            + "    float sideIn = 1.0 - sideM * (1.0 - smoothstep(0.0, 0.15, prog));\n"
            + "    aEdge = aEdge * sideIn;\n"
            + "    float dFade = aEdge * aEdge;\n"
            + "\n"
            + "    float dimO = min(max(d * 1000.0, 0.0), 1.0);\n"
            + "    float dimI = 1.0 - dimO;\n"
            + "    float mask = dimO * (1.0 - dimMode) + dimI * dimMode;\n"
            + "    float rise = (viewSize.y - bottomY) / max(viewSize.y, 1.0);\n"
            + "    float riseS = rise * rise * (3.0 - 2.0 * rise);\n"
            + "    float dimA = dimS * mask * ((1.0 - dimMode) + dimMode * riseS);\n"
            + "    float dimF = 1.0 - dimA;\n"
            + "\n"
            + "    float2 g = float2(\n"
            + "        sdShell(p + float2(1.0, 0.0)) - sdShell(p - float2(1.0, 0.0)),\n"
            + "        sdShell(p + float2(0.0, 1.0)) - sdShell(p - float2(0.0, 1.0)));\n"
            + "    float2 n0 = g / max(length(g), 0.0001);\n"
            + "    float2 t0 = float2(-n0.y, n0.x);\n"
            + "    float ph = phase * 6.2831853;\n"
            + "    float wig = sin(p.x * 0.017 + ph * 1.35) * 0.20\n"
            + "              + sin(p.x * 0.0063 - ph * 0.75) * 0.13;\n"
            + "    float2 nraw = n0 + t0 * wig;\n"
            + "    float2 n = nraw / max(length(nraw), 0.0001);\n"
            + "    float2 tg = float2(-n.y, n.x);\n"
            + "\n"
            + "    float cs = 14.0;\n"
            + "    float curv = (sdShell(p + tg * cs) + sdShell(p - tg * cs)\n"
            + "               - 2.0 * d) / (cs * cs);\n"
            + "    float kFace = clamp(abs(curv) * max(botR, 1.0) * 0.55, 0.0, 1.0);\n"
            + "\n"
            + "    float side = 0.0 - sign(u);\n"
            + "    float gx = p.x / max(viewSize.x, 1.0) * 2.0 - 1.0;\n"
            + "    float ring = smoothstep(max(1.0 - refractW, 0.30), 1.0, edge);\n"
            + "    float e2 = edge * edge;\n"
            + "    float gp = e2 - e2 * edge * 0.3333333;\n"
            + "    float lens = side * (R * refractK * 0.82)\n"
            + "               * (gp + edgeRef * 0.12 * e2 * edge)\n"
            + "               * (0.88 + 0.12 * kFace);\n"
            + "    float ripple = refractK * R * 0.10 * edge\n"
            + "                * sin(p.x * 0.011 + ph * 1.9);\n"
            + "    float slide = refractK * R * 0.55 * edge\n"
            + "                * sin(p.x * 0.0085 - ph * 1.1)\n"
            + "                * (0.72 + 0.56 * kFace);\n"
            + "    float2 uv = p + n * ((lens + ripple) * dFade)\n"
            + "               + tg * (slide * dFade);\n"
            + "    float disp = refractK * R * 0.14 * edge * (0.6 + 0.8 * ring) * dFade;\n"
            + "\n"
            + "    float3 wide = wideSample(uv, R * 0.16);\n"
            + "    float bgLum = dot(wide, float3(0.2126, 0.7152, 0.0722));\n"
            + "    float darkBg = 1.0 - smoothstep(0.0, 0.5, bgLum);\n"
            + "    float r = max(blurPx * (0.55 + 0.45 * th)\n"
            + "                * (0.90 + 0.20 * darkBg), 1.0);\n"
            + "\n"
            + "    float3 cG = blurSample(uv, r);\n"
            + "    float3 cR = blurSample(uv + n * disp, r);\n"
            + "    float3 cB = blurSample(uv - n * disp, r);\n"
            + "    float3 col = float3(cR.r, cG.g, cB.b);\n"
            + "\n"
            + "    col = col * (1.0 + diffuse * (0.62 + 0.58 * bgLum));\n"
            + "    col = col + diffuse * 0.10 * th * (0.30 + 0.70 * bgLum)\n"
            + "            * float3(0.92, 0.95, 1.0);\n"
            + "\n"
            + "    // glass side walls: a soft darkening just inside each face reads as its wall\n"
            + "    float sideWall = smoothstep(0.28, 0.68, eo)\n"
            + "                   * (1.0 - smoothstep(0.68, 0.88, eo));\n"
            + "    float innerWall = smoothstep(0.28, 0.68, ei)\n"
            + "                   * (1.0 - smoothstep(0.68, 0.88, ei));\n"
            + "    col = col * (1.0 - 0.12 * sideWall);\n"
            + "    col = col * (1.0 - 0.06 * innerWall);\n"
            + "\n"
            + "    float hw = hlWidth * (0.70 + 0.50 * (0.5 + 0.5\n"
            + "                    * sin(gx * 2.6 + ph * 0.6)))\n"
            + "               * (0.85 + 0.45 * kFace);\n"
            + "    float bevelO = smoothstep(0.74, 0.99, eo);\n"
            + "    float bevelI = smoothstep(0.78, 1.0, ei) * 0.45;\n"
            + "    float rimO = smoothstep(0.88 - 0.16 * hw,\n"
            + "                           0.995, eo);\n"
            + "    float rimI = smoothstep(0.88 - 0.16 * hw,\n"
            + "                           0.995, ei) * 0.50;\n"
            + "    float fres = pow(edge, 1.8) * (0.80 + 0.40 * ring);\n"
            + "    float3 env = wide * 1.00\n"
            + "               + float3(1.0, 1.0, 1.0) * (0.008 + 0.12 * bgLum * bgLum);\n"
            + "    col = col + (env - col) * (fres * fresnelK);\n"
            + "\n"
            + "    float3 rawB = float3(wallpaper.eval(p).rgb);\n"
            + "    float toBg = smoothstep(0.66, 0.98, edge);\n"
            + "    col = col + (rawB - col) * toBg;\n"
            + "\n"
            + "    // key + fill light, both dotted against the local normal\n"
            + "    float2 L1 = normalize(float2(-0.42, 0.91));\n"
            + "    float2 L2 = normalize(float2(0.58, 0.81));\n"
            + "    float keyL = 0.5 + 0.5 * dot(n, L1);\n"
            + "    float fillL = 0.5 + 0.5 * dot(n, L2);\n"
            + "    float rimLight = 0.55 * keyL + 0.45 * max(fillL, 0.55 * keyL);\n"
            + "\n"
            + "    float face2 = rimLight * rimLight;\n"
            + "    float bendK = 0.58 + 0.42 * kFace;\n"
            + "    float hl = (rimO + rimI) * bendK * (0.45 + 0.55 * face2)\n"
            + "             + (bevelO + bevelI) * 0.20 * (0.35 + 0.65 * face2)\n"
            + "             + 0.24 * kFace * (rimO + bevelO * 0.45);\n"
            + "\n"
            + "    float3 N = normalize(float3(n * (0.60 + 0.40 * edge),\n"
            + "                               0.50 + 0.50 * th));\n"
            + "    float3 Lh = normalize(float3(-0.30 + 0.34 * sin(gx * 1.7 + ph * 0.5),\n"
            + "                                -0.45, 1.84));\n"
            + "    float spec = pow(max(dot(N, Lh), 0.0), 7.0);\n"
            + "    hl = hl + 0.20 * spec * (0.30 + 0.70 * rimLight);\n"
            + "\n"
            + "    hl = hl * (0.08 + 0.92 * bgLum);\n"
            + "\n"
            + "    float3 hlTint = wide * 0.74\n"
            + "                  + float3(1.0, 0.99, 0.97) * (0.015 + 0.20 * bgLum * bgLum);\n"
            + "    float3 add = min(highlight * hl * hlTint, 1.0);\n"
            + "    col = col + (float3(1.0, 1.0, 1.0) - col) * add;\n"
            + "\n"
            + "    float3 outc = min(max(col, 0.0), 1.0);\n"
            + "    outc = outc * dimF;\n"
            + "    return half4(outc * aEdge, aEdge);\n"
            + "}\n";

    /**
     * 基础版 AGSL：与完整版同一组 uniform 与输入，采样与光照从简，完整版编译失败时兜底。
     */
    private static final String AGSL_BASIC =
            "uniform shader wallpaper;\n"
            + "uniform float2 viewSize;\n"
            + "uniform float  topY;\n"
            + "uniform float  bottomY;\n"
            + "uniform float  botR;\n"
            + "uniform float  halfW;\n"
            + "uniform float  diffuse;\n"
            + "uniform float  blurPx;\n"
            + "uniform float  refractK;\n"
            + "uniform float  edgeRef;\n"
            + "uniform float  refractW;\n"
            + "uniform float  fresnelK;\n"
            + "uniform float  highlight;\n"
            + "uniform float  hlWidth;\n"
            + "uniform float  phase;\n"
            + "uniform float  dimS;\n"
            + "uniform float  dimMode;\n"
            + "\n"
            + "float sdShell(float2 p) {\n"
            + "    float2 c = float2(viewSize.x * 0.5, (topY + bottomY) * 0.5);\n"
            + "    float2 b = float2(viewSize.x * 0.5, (bottomY - topY) * 0.5);\n"
            + "    float  r = max(botR, 1.0);\n"
            + "    float2 q = abs(p - c) - b + r;\n"
            + "    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n"
            + "}\n"
            + "\n"
            + "half4 main(float2 p) {\n"
            + "    float d = sdShell(p);\n"
            + "    float sh = min(max(dimS * 100.0, 0.0), 1.0);\n"
            + "    float u = clamp(d / max(halfW, 0.5) + sh, -1.0, 1.0);\n"
            + "    float edge = abs(u);\n"
            + "    float aEdge = 1.0 - smoothstep(0.84, 1.0, edge);\n"
            + "    aEdge = min(aEdge, smoothstep(-1.0, 0.0, u));\n"
            + "    float hw2 = max(halfW, 0.5);\n"
            + "    float capY = topY;\n"
            + "    float capL = sh * halfW;\n"
            + "    float2 dl = float2(max(abs(p.x - capL) - hw2, 0.0),\n"
            + "                        max(p.y - capY, 0.0));\n"
            + "    float2 dr = float2(max(abs(p.x - (viewSize.x - capL)) - hw2, 0.0),\n"
            + "                        max(p.y - capY, 0.0));\n"
            + "    float endFade = smoothstep(0.0, hw2 * 2.0,\n"
            + "                              min(length(dl), length(dr)));\n"
            + "    aEdge = aEdge * endFade;\n"
            + "    float prog = clamp(-topY / max(viewSize.y * 0.96, 1.0), 0.0, 1.0);\n"
            + "    float sideM = smoothstep(10.0, 15.0, abs(sdShell(p + float2(8.0, 0.0)) - sdShell(p - float2(8.0, 0.0))));\n"
            + "    float sideIn = 1.0 - sideM * (1.0 - smoothstep(0.0, 0.15, prog));\n"
            + "    aEdge = aEdge * sideIn;\n"
            + "    float dFade = aEdge * aEdge;\n"
            + "    float dimO = min(max(d * 1000.0, 0.0), 1.0);\n"
            + "    float dimI = 1.0 - dimO;\n"
            + "    float mask = dimO * (1.0 - dimMode) + dimI * dimMode;\n"
            + "    float rise = (viewSize.y - bottomY) / max(viewSize.y, 1.0);\n"
            + "    float riseS = rise * rise * (3.0 - 2.0 * rise);\n"
            + "    float dimA = dimS * mask * ((1.0 - dimMode) + dimMode * riseS);\n"
            + "    float dimF = 1.0 - dimA;\n"
            + "    float2 g = float2(\n"
            + "        sdShell(p + float2(1.0, 0.0)) - sdShell(p - float2(1.0, 0.0)),\n"
            + "        sdShell(p + float2(0.0, 1.0)) - sdShell(p - float2(0.0, 1.0)));\n"
            + "    float gl = length(g);\n"
            + "    float2 n = float2(0.0, 1.0);\n"
            + "    if (gl > 0.0001) {\n"
            + "        n = g / gl;\n"
            + "    }\n"
            + "    float side = 0.0 - sign(u);\n"
            + "    float ph = phase * 6.2831853;\n"
            + "    float gx = p.x / max(viewSize.x, 1.0) * 2.0 - 1.0;\n"
            + "    float ring = smoothstep(max(1.0 - refractW, 0.30), 1.0, edge);\n"
            + "    float e2 = edge * edge;\n"
            + "    float gp = e2 - e2 * edge * 0.3333333;\n"
            + "    float lens = side * (halfW * refractK * 0.82)\n"
            + "               * (gp + edgeRef * 0.12 * e2 * edge);\n"
            + "    float sway = refractK * halfW * 0.12 * edge * sin(p.x * 0.010 + ph);\n"
            + "    float2 uv = p + n * ((lens + sway) * dFade);\n"
            + "    float rr = max(blurPx * 0.25, 1.0);\n"
            + "    float3 c0 = float3(wallpaper.eval(uv).rgb);\n"
            + "    float3 c1 = float3(wallpaper.eval(uv + float2(rr, 0.0)).rgb);\n"
            + "    float3 c2 = float3(wallpaper.eval(uv + float2(0.0, rr)).rgb);\n"
            + "    float3 c3 = float3(wallpaper.eval(uv + float2(0.0, -rr)).rgb);\n"
            + "    float3 base = (c0 + c1 + c2 + c3) * 0.25;\n"
            + "    float bL = base.x * 0.2126 + base.y * 0.7152 + base.z * 0.0722;\n"
            + "    float wall = smoothstep(0.28, 0.68, edge)\n"
            + "               * (1.0 - smoothstep(0.68, 0.88, edge));\n"
            + "    float hw = hlWidth * (0.70 + 0.50 * (0.5 + 0.5\n"
            + "                * sin(gx * 2.6 + ph * 0.6)));\n"
            + "    float rim = smoothstep(0.88 - 0.18 * hw,\n"
            + "                           0.995, edge);\n"
            + "    float fres = edge * edge * (0.80 + 0.40 * ring);\n"
            + "    float3 env = base * 1.00\n"
            + "               + float3(1.0, 1.0, 1.0) * (0.008 + 0.12 * bL * bL);\n"
            + "    float3 outc = base * (1.0 + diffuse * 0.5) * (1.0 - 0.12 * wall);\n"
            + "    outc = outc + (env - outc) * (fres * fresnelK);\n"
            + "    float3 rawB = float3(wallpaper.eval(p).rgb);\n"
            + "    float toBg = smoothstep(0.66, 0.98, edge);\n"
            + "    outc = outc + (rawB - outc) * toBg;\n"
            + "    float3 hlt = base * 0.74\n"
            + "               + float3(1.0, 0.99, 0.97) * (0.015 + 0.20 * bL * bL);\n"
            + "    float rimG = rim * (0.08 + 0.92 * bL);\n"
            + "    float3 add = min(highlight * rimG * hlt, 1.0);\n"
            + "    outc = outc + (float3(1.0, 1.0, 1.0) - outc) * add;\n"
            + "    outc = min(max(outc, 0.0), 1.0);\n"
            + "    outc = outc * dimF;\n"
            + "    return half4(outc * aEdge, aEdge);\n"
            + "}\n";

    /** 壁纸文件描述符及其来源标志（WallpaperManager.FLAG_LOCK 或 FLAG_SYSTEM）。 */
    public final class ParcelFileReader {
        /**
         * Each reader owns one descriptor. loadWallpaper creates two and closes each one after
         * use.
         */
        private final ParcelFileDescriptor pfd;
        /**
         * Recorded so the pixel pass can reopen the same wallpaper that the bounds pass read.
         */
        final int flag;

        public ParcelFileReader(ParcelFileDescriptor pfd, int flag) {
            this.pfd = pfd;
            this.flag = flag;
        }

        public void close() {
            // Close failures are ignored, so cleanup never interrupts the decode path.
            try {
                pfd.close();
            } catch (Throwable ignored) {
            }
        }

        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            // The stream is opened on the descriptor's current file position. That is why the
            // pixel decode uses a freshly opened descriptor rather than this one again.
            try (FileInputStream stream = new FileInputStream(pfd.getFileDescriptor())) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        }
    }
}
