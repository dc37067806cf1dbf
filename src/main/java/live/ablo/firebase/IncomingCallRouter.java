package live.ablo.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;

import live.ablo.models.RemoteMessage;

/**
 * Tells calls and cancels apart by the data's "type", and shows any other push as a plain
 * notification.
 */
public class IncomingCallRouter {
    private final Context context;
    private final RemoteMessage message;
    private final int notificationId;
    private final String channelId;

    public IncomingCallRouter(Context context, RemoteMessage message, int notificationId, String channelId) {
        this.context = context;
        this.message = message;
        this.notificationId = notificationId;
        this.channelId = channelId;
    }

    public static boolean isIncomingCall(RemoteMessage message) {
        return "incoming_call".equals(message.getData().get("type"));
    }

    public static boolean isCancelCall(RemoteMessage message) {
        return "cancel_call".equals(message.getData().get("type"));
    }

    /** From the data's "id", so that a call's ring and its cancel get the same notification id. */
    public static int getNotificationId(RemoteMessage message) {
        return Objects.hashCode(message.getData().get("id"));
    }

    /** Posts the data's title and body on the channel; tapping it opens the app. */
    public void show() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());
        NotificationManagerCompat.from(context).notify(notificationId,
            new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(message.getData().get("title"))
                .setContentText(message.getData().get("body"))
                .setContentIntent(PendingIntent.getActivity(context, notificationId, launch, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
