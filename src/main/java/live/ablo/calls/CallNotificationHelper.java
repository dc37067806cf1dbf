package live.ablo.calls;

import android.content.Context;
import android.os.PowerManager;

import live.ablo.models.RemoteMessage;

/** What this process does itself for an incoming call. */
public class CallNotificationHelper {
    /** Wakes the screen for half a minute, so that the ringing notification is seen. */
    public static void handleIncomingCall(Context context, RemoteMessage message) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "ablo:incomingCall").acquire(30_000);
    }
}
