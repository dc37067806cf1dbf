package live.ablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;

import com.huawei.hms.push.RemoteMessage;

import java.util.List;
import java.util.Map;

import live.ablo.firebase.IncomingCallNotificationService;
import live.ablo.huawei.HMSMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HMSMessageServiceTest {
  private final NotificationManager manager = app().getSystemService(NotificationManager.class);

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Puts the app's process in the background, as the activity manager reports it. */
  static void background() {
    ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
  }

  /** HMS Core's part: delivers the data; then Android's: runs each service intent this started. */
  static void deliver(Map<String, String> data) {
    Robolectric.buildService(HMSMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
    for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
      Robolectric.buildService(IncomingCallNotificationService.class, intent).create().startCommand(0, 1);
    }
  }

  private Notification only() {
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    assertEquals(1, posted.size());
    return posted.get(0);
  }

  @Test
  public void incomingCallInTheBackgroundWakesTheScreenAndRings() {
    background();
    deliver(Map.of("type", "incoming_call", "id", "7", "caller", "Ana"));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    Notification ring = only();
    assertEquals("Ana", ring.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.CATEGORY_CALL, ring.category);
    assertEquals("0", ring.getChannelId());
  }

  @Test
  public void cancelRemovesTheRingEvenInTheForeground() {
    background();
    deliver(Map.of("type", "incoming_call", "id", "7", "caller", "Ana"));
    shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of());
    deliver(Map.of("type", "cancel_call", "id", "8"));
    assertEquals(1, shadowOf(manager).size());
    deliver(Map.of("type", "cancel_call", "id", "7"));
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void plainMessagePostsOnItsOwnChannelElseOnChannel0() {
    background();
    manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("off", "Off", NotificationManager.IMPORTANCE_NONE));
    String[][] channels = {{"news", "news"}, {"off", "0"}, {"", "0"}, {"gone", "0"}};
    for (String[] channel : channels) {
      manager.cancelAll();
      deliver(Map.of("title", "Hi", "body", "There", "android_channel_id", channel[0]));
      Notification notification = only();
      assertEquals(channel[1], notification.getChannelId());
      assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT));
      assertNotNull(notification.contentIntent);
    }
  }

  @Test
  public void inTheForegroundOnlyACancelDoesAnything() {
    Robolectric.buildService(HMSMessageService.class).create().get().onMessageReceived(null);
    deliver(Map.of("title", "Hi", "body", "There"));
    deliver(Map.of("type", "incoming_call", "id", "7", "caller", "Ana"));
    assertEquals(0, shadowOf(manager).size());
    assertEquals(null, ShadowPowerManager.getLatestWakeLock());
  }
}
