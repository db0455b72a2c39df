package com.os4.musiccover;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the HMC module's cover card layer, found in SystemUI's tree by its class name. */
public class CoverCardLayer extends FrameLayout {
    public CoverCardLayer(Context context) {
        super(context);
    }
}
