package com.os4.musiccover;

import android.content.Context;
import android.view.View;

/** Stand-in for the HMC module's lyric view, found in SystemUI's tree by its class name. */
public class LyricView extends View {
    public LyricView(Context context) {
        super(context);
    }
}
