package live.ablo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import live.ablo.reactmodules.SpeechToTextModule;
import live.ablo.reactmodules.SpeechToTextPackage;
import live.ablo.speech.GoogleSpeechService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.GoogleServersStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeechToTextModuleTest {
  static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  private GoogleServersStandIn server;
  private SpeechToTextModule module;

  /** React Native's part: the module that SpeechToTextPackage makes, its JavaScript side given. */
  static SpeechToTextModule module(Consumer<String> javaScript) {
    ReactApplicationContext context = new ReactApplicationContext(HMSMessageServiceTest.app()) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter)
            (event, data) -> javaScript.accept(event + ": " + data));
      }
    };
    return (SpeechToTextModule) new SpeechToTextPackage().createNativeModules(context).get(0);
  }

  static Promise promise(Consumer<String> javaScript) {
    return new PromiseImpl(args -> javaScript.accept("resolved: " + args[0]), null);
  }

  /** Android's part: GoogleSpeechService to bind, and a microphone that records these bytes. */
  static void android(String audio) {
    shadowOf(HMSMessageServiceTest.app()).setComponentNameAndServiceForBindService(
        new ComponentName(HMSMessageServiceTest.app(), GoogleSpeechService.class),
        Robolectric.buildService(GoogleSpeechService.class).create().get().onBind(null));
    ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
      final ByteArrayInputStream bytes = new ByteArrayInputStream(audio.getBytes(ISO_8859_1));

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        return Math.max(0, bytes.read(data, offset, size));
      }
    };
    ShadowAudioRecord.setSourceProvider(record -> source);
  }

  static String keyFile() throws IOException {
    File file = File.createTempFile("key", ".txt");
    Files.writeString(file.toPath(), "test-key\n");
    return file.getPath();
  }

  /** Waits for the event that starts with expected, passing over the ones before it. */
  static void await(String expected) throws InterruptedException {
    for (String event; (event = events.poll(10, TimeUnit.SECONDS)) == null || !event.startsWith(expected); ) {
      assertNotNull("no " + expected, event);
    }
  }

  @Before
  public void setUp() throws IOException {
    events.clear();
    server = new GoogleServersStandIn();
    GoogleSpeechService.serverAddress = server.address();
    module = module(events::add);
  }

  @After
  public void tearDown() {
    server.shutdown();
    GoogleSpeechService.serverAddress = null;
  }

  @Test
  public void speechToTextStreamsTheMicrophoneAndStopGivesTheFinalTranscript() throws Exception {
    android("hello");
    module.start("googleSpeechToText", keyFile(), 16000, "en-US", null, promise(events::add));
    await("resolved: true");
    shadowOf(Looper.getMainLooper()).idle();
    await("speechToTextPartial: hello");
    module.stop(promise(events::add));
    await("speechToTextResult: hello");
  }

  @Test
  public void mediaTranslationStreamsTheMicrophoneAndStopGivesTheFinalTranslation() throws Exception {
    android("hola");
    module.start("googleMediaTranslations", keyFile(), 16000, "es-ES", "en-US", promise(events::add));
    await("speechToTextPartial: en-US: hola");
    module.stop(promise(events::add));
    await("speechToTextResult: en-US: hola");
  }

  @Test
  public void silenceGivesAResultWithNoAlternativesThatIsPassedOver() throws Exception {
    android("");
    module.start(null, keyFile(), 16000, "en-US", null, promise(events::add));
    shadowOf(Looper.getMainLooper()).idle();
    module.stop(promise(events::add));
    await("resolved: true");
    await("resolved: true");
    assertNull(events.poll(2, TimeUnit.SECONDS));
  }

  @Test
  public void anUnreachableServerGivesErrorsAndStopWithNothingStartedIsHarmless() throws Exception {
    module.stop(promise(events::add));
    await("resolved: true");
    server.shutdown();
    android("");
    module.start(null, "no-key-file", 16000, "en-US", null, promise(events::add));
    shadowOf(Looper.getMainLooper()).idle();
    await("speechToTextError: UNAVAILABLE");
    module.start("googleMediaTranslations", "no-key-file", 16000, "en-US", "fr-FR", promise(events::add));
    await("speechToTextError: UNAVAILABLE");
    module.stop(promise(events::add));
  }
}
