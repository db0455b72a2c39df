/*
 * Sends module diagnostics to Android's debug log under one tag that tests filter on.
 */
package com.sylavo.app.xposed;

import android.util.Log;

/** 模块自己的诊断日志：每行都写进 Android 日志，统一用模块的标签。 */
final class ModuleLog {

    static final String TAG = "SylaVo";

    private ModuleLog() {}

    static void d(String msg) {
        Log.d(TAG, msg);
    }
}
