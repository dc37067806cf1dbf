package live.ablo.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import live.ablo.logging.Log;

/**
 * Speech to text for JavaScript: binds GoogleSpeechService, streams the microphone into it and
 * emits its transcripts as device events.
 */
public class SpeechV1Proxy implements GoogleSpeechService.SpeechListener {
  private static final String TAG = "SpeechV1Proxy";
  private final ReactApplicationContext reactContext;
  private GoogleSpeechService speechService;
  private Microphone microphone;
  private String apiKey;
  private int sampleRate;
  private String locale;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      speechService = GoogleSpeechService.fromBinder(binder);
      speechService.setApiKey(apiKey);
      speechService.addListener(SpeechV1Proxy.this);
      speechService.startRecognizing(sampleRate, locale);
      microphone = new Microphone(sampleRate, speechService::sendAudio);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      speechService = null;
    }
  };

  public SpeechV1Proxy(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public void start(String keyFilePath, int sampleRate, String locale) {
    this.apiKey = readApiKey(keyFilePath);
    this.sampleRate = sampleRate;
    this.locale = locale;
    reactContext.bindService(new Intent(reactContext, GoogleSpeechService.class), connection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Stops recording and completes the stream. The listener stays on the service, which unbinding
   * destroys, so that the final result of the completed stream still reaches JavaScript.
   */
  public void stop() {
    if (speechService == null) {
      return;
    }
    microphone.stop();
    speechService.finishRecognizing();
    reactContext.unbindService(connection);
    speechService = null;
  }

  @Override
  public void onResults(ArrayList<GoogleSpeechService.RecognitionResult> results) {
    for (GoogleSpeechService.RecognitionResult result : results) {
      emit(reactContext, result.isFinal ? "speechToTextResult" : "speechToTextPartial", result.transcript);
    }
  }

  @Override
  public void onError(Throwable error) {
    emit(reactContext, "speechToTextError", error.getMessage());
  }

  static void emit(ReactApplicationContext reactContext, String event, String payload) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, payload);
  }

  /** The key is the file's first word; without one, calls go out keyless and the API refuses them. */
  static String readApiKey(String keyFilePath) {
    try (Scanner scanner = new Scanner(new File(keyFilePath))) {
      return scanner.next();
    } catch (IOException | NoSuchElementException e) {
      Log.e(TAG, "speechToText no API key in " + keyFilePath, e);
      return null;
    }
  }
}
