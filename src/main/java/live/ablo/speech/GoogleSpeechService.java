/*
 * Bound Android service that streams audio to the Google Cloud Speech v1 API over gRPC and passes
 * recognition results to registered listeners. A client binds, gets the instance through
 * fromBinder, and calls setApiKey to build the channel and stub. It then calls startRecognizing to
 * open a stream, sendAudio for each chunk and finishRecognizing to close it. The shared
 * responseObserver turns each response into a list of RecognitionResult for every listener, and
 * errors go to the same listeners. onDestroy shuts the channel down.
 */
package live.ablo.speech;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.stub.StreamObserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import live.ablo.logging.Log;

public class GoogleSpeechService extends Service {
  private static final String LOG_TAG = GoogleSpeechService.class.getSimpleName();

  /**
   * Stub on the channel from createChannel; null until setApiKey and again after onDestroy, and
   * startRecognizing does nothing while it is null.
   */
  private SpeechGrpc.SpeechStub api;

  /**
   * Sending side of the current stream: set by startRecognizing, cleared by finishRecognizing, and
   * while null sendAudio drops its data.
   */
  private StreamObserver<StreamingRecognizeRequest> requestObserver;

  private final LocalBinder binder = new LocalBinder();

  /**
   * Kept in registration order; a listener added twice is called twice per event, and
   * removeListener drops one occurrence.
   */
  private final ArrayList<SpeechListener> listeners = new ArrayList<>();

  public interface SpeechListener {
    void onError(Throwable error);

    void onResults(ArrayList<RecognitionResult> recognitionResult);
  }

  /**
   * Transcript of a result's first alternative, with isFinal copied from the server's result.
   */
  public static class RecognitionResult {
    final String transcript;
    final boolean isFinal;

    RecognitionResult(String transcript, boolean isFinal) {
      this.transcript = transcript;
      this.isFinal = isFinal;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(LOG_TAG, "speechToText googleSpeechService onDestroy");
    if (api != null) {
      Log.i(LOG_TAG, "speechToText googleSpeechService onDestroy found mApi");
      // The stub was created on the ManagedChannel built by createChannel, so the cast recovers it
      // for shutdown.
      final ManagedChannel channel = (ManagedChannel) api.getChannel();
      if (channel != null && !channel.isShutdown()) {
        try {
          Log.i(LOG_TAG, "speechToText googleSpeechService onDestroy shutdown mApi");
          // Waits at most 5 seconds for in-flight calls to end; if interrupted, the error is
          // logged and api is still cleared below.
          channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Log.e(LOG_TAG, "speechToText Error shutting down the gRPC channel.", e);
        }
      }
      api = null;
    }
  }

  public static GoogleSpeechService fromBinder(IBinder binder) {
    // Works only for the binder this service's onBind returns; any other IBinder throws
    // ClassCastException.
    return ((LocalBinder) binder).getService();
  }

  class LocalBinder extends Binder {
    GoogleSpeechService getService() {
      return GoogleSpeechService.this;
    }
  }

  /**
   * The setting: where the gRPC calls go. Null means each API's Google host on 443 over TLS;
   * "host:port" means that address in plaintext, such as the loopback stand-in server.
   */
  public static String serverAddress;

  // construct instance of GRPC client with auth key
  private void createApi(String apiKey) {
    Log.i(LOG_TAG, "speechToText createApi");
    final ManagedChannel channel = createChannel("speech.googleapis.com", apiKey);
    api = SpeechGrpc.newStub(channel);
  }

  /** Opens a channel to host, or to serverAddress when that is set, adding the key to every call. */
  static ManagedChannel createChannel(String host, String apiKey) {
    // With serverAddress null this is {host, "443"}; otherwise the text is split on ':' into host
    // and port, so a value without a colon throws ArrayIndexOutOfBoundsException and a non-numeric
    // port throws NumberFormatException.
    String[] address = serverAddress == null ? new String[] {host, "443"} : serverAddress.split(":");
    // create a channel with your okhttp client
    ManagedChannelBuilder<?> channelBuilder =
      new OkHttpChannelProvider().builderForAddress(address[0], Integer.parseInt(address[1]));
      
      channelBuilder.nameResolverFactory(new DnsNameResolverProvider());

    // Every call on this channel passes through the interceptor, so the key is fixed for the
    // channel's life.
    channelBuilder.intercept(new ApiKeyInterceptor(apiKey));
    if (serverAddress != null) {
      channelBuilder.usePlaintext();
    }
    return channelBuilder.build();
  }

  /**
   * Creates the gRPC client for the given API key unless a usable one already exists.
   */
  public void setApiKey(String apiKey) {
    // A new key only takes effect when there is no stub or its channel is shut down: setApiKey(k1)
    // then setApiKey(k2) keeps sending k1.
    if (api == null) {
      Log.i(LOG_TAG, "speechToText setApiKey (no channel)");
      createApi(apiKey);
    } else {
      final ManagedChannel channel = (ManagedChannel) api.getChannel();
      if (channel.isShutdown() || channel.isTerminated()) {
        Log.i(LOG_TAG, "speechToText setApiKey (existing channel)");
        createApi(apiKey);
      }
    }
  }

  public void removeListener(SpeechListener listener) {
    this.listeners.remove(listener);
  }

  public void addListener(SpeechListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Reports every result in the response that has alternatives, by its first one. Interim and
   * final results reach listeners together in one list.
   */
  private final StreamObserver<StreamingRecognizeResponse> responseObserver =
      new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse response) {
          Log.d(LOG_TAG, response.getResultsList().toString());

          // Results without alternatives are skipped, so two results where one has none give a
          // list of one, and the list can even be empty when it reaches listeners.
          if (response.getResultsCount() > 0) {
            ArrayList<RecognitionResult> results = new ArrayList<>();

            for (StreamingRecognitionResult result : response.getResultsList()) {
            if (result.getAlternativesCount() == 0) {
              continue;
            }
            SpeechRecognitionAlternative alternative = result.getAlternatives(0);
              results.add(new RecognitionResult(alternative.getTranscript(), result.getIsFinal()));
            }
            for (SpeechListener listener : listeners) {
                listener.onResults(results);
              }
          }
      
        }

        @Override
        public void onCompleted() {
          // Listeners are not told about normal completion; only results and errors reach them.
          Log.i(LOG_TAG, "speechToText API completed.");
        }

        @Override
        public void onError(Throwable error) {
          Log.e(LOG_TAG, "speechToText Error calling the API.", error);
          for (SpeechListener listener : listeners) {
            listener.onError(error);
          }
        }
      };

  /**
   * Opens a new bidirectional stream and sends the configuration as its first message, before any
   * audio; audio must be 16-bit linear PCM at sampleRate in the given language.
   */
  public void startRecognizing(int sampleRate, String locale) {
    if (api == null) {
      Log.w(LOG_TAG, "speechToText API not ready. Ignoring the request.");
      return;
    }
    Log.i(LOG_TAG, "speechToText start recognizing");
    requestObserver = api.streamingRecognize(responseObserver);
    requestObserver.onNext(
        StreamingRecognizeRequest.newBuilder()
            .setStreamingConfig(
                StreamingRecognitionConfig.newBuilder()
                    .setConfig(
                        RecognitionConfig.newBuilder()
                            .setLanguageCode(locale)
                            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                            .setSampleRateHertz(sampleRate)
                            .build())
                    .setInterimResults(true)
                    .setSingleUtterance(false)
                    .build())
            .build());
  }

  /**
   * Copies the bytes between the buffer's position and limit into one request, so the caller may
   * reuse the buffer after this returns.
   */
  public void sendAudio(ByteBuffer data) {
    if (requestObserver == null) {
      return;
    }
    requestObserver.onNext(
        StreamingRecognizeRequest.newBuilder()
            .setAudioContent(ByteString.copyFrom(data))
            .build());
  }

  public void finishRecognizing() {
    Log.i(LOG_TAG, "speechToText finishRecognizing");
    if (requestObserver == null) {
      return;
    }
    Log.i(LOG_TAG, "speechToText finishRecognizing complete");
    // Half-closes the stream so the server can send its last results; clearing the field makes
    // later sendAudio and repeated finish calls no-ops.
    requestObserver.onCompleted();
    requestObserver = null;
  }

  /** Adds the API key and the Android app identity headers to every call. */
  private static final class ApiKeyInterceptor implements ClientInterceptor {

    /**
     * Null or empty leaves the key header out; the package and certificate headers are sent
     * regardless.
     */
    private final String apiKey;

    private static Metadata.Key<String> API_KEY_HEADER = Metadata.Key.of("x-goog-api-key", Metadata.ASCII_STRING_MARSHALLER);

    private static Metadata.Key<String> PACKAGE_HEADER =
        Metadata.Key.of("X-Android-Package", Metadata.ASCII_STRING_MARSHALLER);

    private static Metadata.Key<String> CERT_HEADER =
        Metadata.Key.of("X-Android-Cert", Metadata.ASCII_STRING_MARSHALLER);

    ApiKeyInterceptor(String apiKey) {
      this.apiKey = apiKey;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT>
        interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
      ClientCall<ReqT, RespT> call = next.newCall(method, callOptions);

      return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(call) {

        // Headers are added in start because that is when the call's metadata is sent; putting
        // them after super.start would be too late.
        @Override
        public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
          if (apiKey != null && !apiKey.isEmpty()) {
            headers.put(API_KEY_HEADER, apiKey);
          }

          headers.put(PACKAGE_HEADER, "YOUR_ANDROID_PACKAGE");
          headers.put(CERT_HEADER, "YOUR_APP_CERT_SHA1");

          super.start(responseListener, headers);
        }
      };
    }
  }
}
