/*
 * Reads every tuning preference once, in the constructor, so a preference edit reaches only a
 * LockGlass built afterwards. Each swipe step turns the fraction into a new Shape sized from the
 * strip's current height and the display density, after first asking the strip to have a wallpaper
 * ready for blur.
 */
package com.sylavo.app.xposed;

import android.content.SharedPreferences;
import android.view.ViewGroup;

/**
 * 锁屏玻璃片：SystemUI 的钩子拿锁屏根视图和模块设置建一个，解锁上滑的每一拍调 onSwipe，
 * 手势结束调 onSwipeEnd。它在根视图上盖一条 LockGlassStrip，按设置开关、调参，
 * 再把随上滑抬起的玻璃片外形交给它。
 */
final class LockGlass {

    /** 玻璃片外形，strip 像素坐标；rimAlpha 0..1，也是着色器的相位。 */
    static final class Shape {
        final float top;
        final float visibleHeight;
        final float topRadius;
        final float bottomRadius;
        final float rimAlpha;

        Shape(float top, float visibleHeight, float topRadius, float bottomRadius, float rimAlpha) {
            this.top = top;
            this.visibleHeight = visibleHeight;
            this.topRadius = topRadius;
            this.bottomRadius = bottomRadius;
            this.rimAlpha = rimAlpha;
        }
    }

    /**
     * At xxhdpi, density 3, this gives 96 px top and bottom corners.
     */
    private static final float CORNER_DP = 32f;

    final LockGlassStrip strip;

    LockGlass(ViewGroup keyguardRoot, SharedPreferences prefs) {
        strip = new LockGlassStrip(keyguardRoot.getContext());
        keyguardRoot.addView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        strip.setGlassThickness(prefs.getFloat("glass_thickness", 20f));
        strip.setRim(prefs.getFloat("rim_stroke_width", 3f), prefs.getFloat("rim_arc_alpha", 1f),
                prefs.getBoolean("rim_dim", true), prefs.getFloat("rim_dim_strength", 0.57f),
                prefs.getBoolean("rim_dim_upper", false));
        strip.setGlassTuning(prefs.getFloat("glass_diffuse", LockGlassStrip.K_DIFFUSE),
                prefs.getFloat("glass_blur", LockGlassStrip.K_BLUR_PX),
                prefs.getFloat("glass_refract", LockGlassStrip.K_REFRACT),
                prefs.getFloat("glass_edge_refract", LockGlassStrip.K_EDGE_REFRACT),
                prefs.getFloat("glass_refract_width", LockGlassStrip.K_REFRACT_W),
                prefs.getFloat("glass_fresnel", LockGlassStrip.K_FRESNEL),
                prefs.getFloat("glass_highlight", LockGlassStrip.K_HIGHLIGHT),
                prefs.getFloat("glass_highlight_width", LockGlassStrip.K_HL_WIDTH),
                prefs.getFloat("glass_opacity", LockGlassStrip.K_OPACITY));
        strip.setGlassEnabled(prefs.getBoolean("glass_enabled", true));
    }

    /** 上滑一拍：fraction 0 为静止，1 为完全抬起，玻璃片随之上移。 */
    void onSwipe(float fraction) {
        // The height comes from layout; before the strip is laid out it is 0 and the shape
        // collapses to nothing.
        float h = strip.getHeight();
        float r = CORNER_DP * strip.getResources().getDisplayMetrics().density;
        // Called on every step whatever glass_enabled holds, so a disabled strip still keeps a
        // wallpaper and shows the band as soon as it is enabled.
        strip.ensureWallpaperForBlur();
        // With fraction 0.3 and h = 2400, the shape has top -720, visible height 1680, radii 96
        // and rim alpha 0.3, so the sheet's sides end at y = 1680.
        strip.update(new Shape(-fraction * h, h * (1f - fraction), r, r, fraction));
    }

    /** 手势结束：玻璃带收起，下一次上滑重新当作手势入场。 */
    void onSwipeEnd() {
        strip.clear();
    }
}
