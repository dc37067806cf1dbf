package live.ablo.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import live.ablo.models.RemoteMessage;

/**
 * Posts the ringing call notification on ACTION_INCOMING_CALL, and removes it on ACTION_CANCEL_CALL.
 */
public class IncomingCallNotificationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if ("ACTION_INCOMING_CALL".equals(intent.getAction())) {
            RemoteMessage message = (RemoteMessage) intent.getSerializableExtra("INCOMING_CALL_MESSAGE");
            manager.notify(notificationId,
                new NotificationCompat.Builder(this, intent.getStringExtra("INCOMING_CALL_CHANNEL_ID"))
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(message.getData().get("caller"))
                    .setContentText("Incoming call")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .build());
        } else if ("ACTION_CANCEL_CALL".equals(intent.getAction())) {
            manager.cancel(notificationId);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
