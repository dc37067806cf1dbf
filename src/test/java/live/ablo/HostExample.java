package live.ablo;

import static live.ablo.HMSMessageServiceTest.*;
import static live.ablo.SpeechToTextModuleTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.Map;

import live.ablo.reactmodules.SpeechToTextModule;
import live.ablo.speech.GoogleSpeechService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import standin.GoogleServersStandIn;

/** The hosts' part, each job once: run with `mvn -q test -Dtest=HostExample`. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  static void push(Map<String, String> data) {
    deliver(data);
    System.out.println(data + " -> wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
    for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("  [" + n.getChannelId() + "] " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
    }
  }

  @Test
  public void run() throws Exception {
    background();
    push(Map.of("type", "incoming_call", "id", "42", "caller", "Ana"));
    push(Map.of("id", "43", "title", "Hello", "body", "See you at six"));
    push(Map.of("type", "cancel_call", "id", "42"));

    GoogleServersStandIn server = new GoogleServersStandIn();
    GoogleSpeechService.serverAddress = server.address();
    SpeechToTextModule module = module(event -> {
      System.out.println("JavaScript got " + event);
      events.add(event);
    });
    for (String api : new String[] {"googleSpeechToText", "googleMediaTranslations"}) {
      android("bonjour");
      module.start(api, keyFile(), 16000, "fr-FR", "en-US", promise(events::add));
      shadowOf(Looper.getMainLooper()).idle();
      await("speechToTextPartial");
      module.stop(promise(events::add));
      await("speechToTextResult");
    }
    server.shutdown();
  }
}
