package unnamed;

import android.app.AppOpsManager;
import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

/**
 * Stand-in for the outside broadcast helper the module calls; no registry serves it. It holds
 * only the members MediaCover calls and does their work with the platform's own calls.
 */
public final class BroadcastCompat {

    private BroadcastCompat() {}

    /** Prepares the options for the running API level: from 34 on, only the newest pending probe is delivered. */
    public static void configure(BroadcastOptions opts) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            opts.setDeliveryGroupPolicy(BroadcastOptions.DELIVERY_GROUP_POLICY_MOST_RECENT);
        }
    }

    /** Sends intent as an ordered broadcast carrying options; result runs on handler with the final result. */
    public static void sendOrdered(Context ctx, Intent intent, Bundle options,
            BroadcastReceiver result, Handler handler) {
        ctx.sendOrderedBroadcastAsUser(intent, Process.myUserHandle(), null, AppOpsManager.OP_NONE,
                options, result, handler, 0, null, null);
    }
}
