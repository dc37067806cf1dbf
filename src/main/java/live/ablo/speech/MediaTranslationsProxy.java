package live.ablo.speech;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.cloud.mediatranslation.v1beta1.SpeechTranslationServiceGrpc;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechConfig;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechRequest;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechResponse;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechResult;
import com.google.cloud.mediatranslation.v1beta1.TranslateSpeechConfig;
import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

/**
 * Media translation for JavaScript: streams the microphone to the Media Translation API and emits
 * its translations as the same device events as SpeechV1Proxy.
 */
public class MediaTranslationsProxy {
  private final ReactApplicationContext reactContext;
  private ManagedChannel channel;
  private StreamObserver<StreamingTranslateSpeechRequest> requestObserver;
  private Microphone microphone;

  private final StreamObserver<StreamingTranslateSpeechResponse> responseObserver =
      new StreamObserver<StreamingTranslateSpeechResponse>() {
        @Override
        public void onNext(StreamingTranslateSpeechResponse response) {
          if (response.hasResult()) {
            StreamingTranslateSpeechResult.TextTranslationResult result = response.getResult().getTextTranslationResult();
            SpeechV1Proxy.emit(reactContext, result.getIsFinal() ? "speechToTextResult" : "speechToTextPartial",
                result.getTranslation());
          }
        }

        @Override
        public void onError(Throwable error) {
          SpeechV1Proxy.emit(reactContext, "speechToTextError", error.getMessage());
        }

        @Override
        public void onCompleted() {}
      };

  public MediaTranslationsProxy(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public void start(String keyFilePath, int sampleRate, String locale, String outputLocale) {
    channel = GoogleSpeechService.createChannel("mediatranslation.googleapis.com", SpeechV1Proxy.readApiKey(keyFilePath));
    requestObserver = SpeechTranslationServiceGrpc.newStub(channel).streamingTranslateSpeech(responseObserver);
    // The config goes first, before any audio.
    requestObserver.onNext(StreamingTranslateSpeechRequest.newBuilder()
        .setStreamingConfig(StreamingTranslateSpeechConfig.newBuilder()
            .setAudioConfig(TranslateSpeechConfig.newBuilder()
                .setAudioEncoding("linear16")
                .setSampleRateHertz(sampleRate)
                .setSourceLanguageCode(locale)
                .setTargetLanguageCode(outputLocale)))
        .build());
    microphone = new Microphone(sampleRate, data -> requestObserver.onNext(
        StreamingTranslateSpeechRequest.newBuilder().setAudioContent(ByteString.copyFrom(data)).build()));
  }

  /** Completes the stream; the channel, shut down, still delivers the final translation. */
  public void stop() {
    if (requestObserver == null) {
      return;
    }
    microphone.stop();
    requestObserver.onCompleted();
    requestObserver = null;
    channel.shutdown();
  }
}
