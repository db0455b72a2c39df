package com.os4.musiccover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the HMC module's answer to the page probe: the ordered broadcast ACTION with
 * op=lyricstate gets the result data " cover=<cover mode> shown=<lyric view shown>".
 */
public class ProbeReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.os4.musiccover.PROBE";

    private final LyricView lyrics;
    public volatile boolean coverMode;

    public ProbeReceiver(LyricView lyrics, boolean coverMode) {
        this.lyrics = lyrics;
        this.coverMode = coverMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("lyricstate".equals(intent.getStringExtra("op"))) {
            setResultData(" cover=" + coverMode + " shown=" + lyrics.isShown());
        }
    }
}
