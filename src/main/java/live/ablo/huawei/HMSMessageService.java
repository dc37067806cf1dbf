/*
 * Receives Huawei push messages and turns their data payload into incoming-call, call-cancel or
 * notification actions. onMessageReceived makes sure channel "0" exists, resolves the target
 * channel through validChannelId and isChannelEnabled, and wraps the data map in the app's
 * RemoteMessage model. It then checks isAppInForeground. In the background, calls and
 * cancellations go as intents to IncomingCallNotificationService and other messages are shown
 * through IncomingCallRouter. In the foreground only cancellations are forwarded.
 */
package live.ablo.huawei;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.huawei.hms.push.HmsMessageService;

import java.util.List;
import java.util.Map;

import live.ablo.calls.CallNotificationHelper;
import live.ablo.firebase.IncomingCallNotificationService;
import live.ablo.firebase.IncomingCallRouter;
import live.ablo.logging.Log;
import live.ablo.models.RemoteMessage;

public class HMSMessageService extends HmsMessageService  {
    private static String LOG_TAG = "HMS";

    /**
     * Asks IncomingCallNotificationService to cancel a call; the action string and the three extra
     * keys must match what that service reads.
     */
    private void sendCancelIncomingCall(RemoteMessage message,int notificationID,String channelID){
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_CANCEL_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationID);
        intent.putExtra("INCOMING_CALL_CHANNEL_ID", channelID);
        intent.putExtra("INCOMING_CALL_MESSAGE", message);
        startService(intent);
    }
    /**
     * Same intent shape and extra keys as sendCancelIncomingCall, differing only in the action
     * string.
     */
    private void sendIncomingCall(RemoteMessage message,int notificationID,String channelID){
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationID);
        intent.putExtra("INCOMING_CALL_CHANNEL_ID", channelID);
        intent.putExtra("INCOMING_CALL_MESSAGE", message);
        startService(intent);
    }
    
    
    /**
     * Falls back to channel "0" whenever the requested one is not usable: on Android O and later,
     * a null or empty id, or a channel that is missing or blocked, yields "0".
     */
    private String validChannelId(String inChannelId) {
        String channelId = inChannelId;
        if (!isChannelEnabled(channelId)) {
            channelId = "0";
        }

        return channelId;
    }
    
    @Override
    public void onMessageReceived(com.huawei.hms.push.RemoteMessage message) {
        Log.i(LOG_TAG,"onMessageReceived is called");
        if (message == null) {
      Log.e(LOG_TAG, "Received message entity is null!");
      return;
    }

        Log.d(LOG_TAG, "onMessageReceived (HMS) event received");
        Log.d(LOG_TAG, "******************** Message Data ********************");

        Map<String, String> dataOfMap = message.getDataOfMap();
        for (Map.Entry<String, String> stringEntry : dataOfMap.entrySet()) {
            Log.d(LOG_TAG, stringEntry.getKey() + " : " + stringEntry.getValue());
        }
        Log.d(LOG_TAG, "******************** Message Data ********************");
        // Creates the fallback channel before validChannelId can choose it; below O
        // createDefaultChannel does nothing.
        if (!isChannelEnabled("0")) {
            createDefaultChannel();
        }

        String channelId = validChannelId(message.getDataOfMap().get("android_channel_id"));
        // Only the data map is carried over, so the routing below sees nothing HMS delivers
        // outside the data payload.
        RemoteMessage notification = new RemoteMessage(message.getDataOfMap());
        boolean isForeground = isAppInForeground(getApplicationContext());
        if(!isForeground) {
            // An incoming call goes to CallNotificationHelper and is then also started through the
            // notification service with the same id and channel.
            if (IncomingCallRouter.isIncomingCall(notification)) {
                CallNotificationHelper.handleIncomingCall(getApplicationContext(), notification);
               
                sendIncomingCall(notification,  IncomingCallRouter.getNotificationId(notification), channelId);
            } else if (IncomingCallRouter.isCancelCall(notification)) {
                sendCancelIncomingCall(notification,  IncomingCallRouter.getNotificationId(notification), channelId);
            } else {
                // A data message that is neither a call nor a cancellation is shown as a regular
                // notification on the resolved channel.
                IncomingCallRouter incomingCallRouter = new IncomingCallRouter(getApplicationContext(), notification,
                    IncomingCallRouter.getNotificationId(notification), channelId);
                incomingCallRouter.show();
            }
        }
        else{
            // In the foreground, incoming calls and other messages produce no action in this
            // method.
            if(IncomingCallRouter.isCancelCall(notification)){
                sendCancelIncomingCall(notification,  IncomingCallRouter.getNotificationId(notification), channelId);
            }
        }
    }

  private void createDefaultChannel() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationManager mNM = getSystemService(NotificationManager.class);
          CharSequence name = "Other";
          String description = "Other notifications";
          int importance = NotificationManager.IMPORTANCE_HIGH;
          NotificationChannel mChannel = new NotificationChannel("0", name, importance);
          mChannel.setDescription(description);
          mChannel.enableLights(true);

          // Android reads this as off/on milliseconds: wait 0, vibrate 400, pause 200, vibrate
          // 400.
          long[] vibrationPattern = {0, 400, 200, 400};
          mChannel.setVibrationPattern(vibrationPattern);
          mChannel.enableVibration(true);
          mNM.createNotificationChannel(mChannel);
      }
  }

    /**
     * On O and later, true only when the id is non-empty, the channel exists and its importance is
     * not IMPORTANCE_NONE. Below O the id is ignored and the result is whether the app's
     * notifications are enabled at all, so validChannelId can then keep a null id.
     */
    public boolean isChannelEnabled(String channelID) {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(channelID)) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    NotificationChannel channel = manager.getNotificationChannel(channelID);
                    if (channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                        enabled = true;
                    }
                }
            }
        } else {
            enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
        return enabled;
    }

    /**
     * True when the process named after the package is at foreground importance; a null
     * ActivityManager or process list counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcess.processName.equals(packageName)) {
                boolean isInForeground = true;
                try {
                  // For a ReactContext, a foreground process also needs its lifecycle in RESUMED,
                  // so a paused React host counts as background.
                  isInForeground = ((ReactContext) context).getLifecycleState() == LifecycleState.RESUMED; 
                } catch (ClassCastException e) {
                  // Not a React context: the foreground process alone counts
                }
                return isInForeground;
            }
        }
        return false;
    }
}
