// Stand-in for Google's Speech (StreamingRecognize) and Media Translation (StreamingTranslateSpeech)
// servers: a plaintext gRPC server on a free loopback port. It recognizes nothing: it reads the
// audio it has received back as Latin-1 text, answering each chunk with an interim result of all
// the text so far and the completed stream with the final one.
package standin;

import com.google.cloud.mediatranslation.v1beta1.SpeechTranslationServiceGrpc;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechRequest;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechResponse;
import com.google.cloud.mediatranslation.v1beta1.StreamingTranslateSpeechResult;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class GoogleServersStandIn {
  private final Server server;

  public GoogleServersStandIn() throws IOException {
    server = OkHttpServerBuilder.forPort(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
            InsecureServerCredentials.create())
        .addService(new SpeechGrpc.SpeechImplBase() {
          @Override
          public StreamObserver<StreamingRecognizeRequest> streamingRecognize(
              StreamObserver<StreamingRecognizeResponse> responses) {
            return new Call<StreamingRecognizeRequest, StreamingRecognizeResponse>(responses) {
              ByteString audioOf(StreamingRecognizeRequest request) {
                return request.getAudioContent();
              }

              StreamingRecognizeResponse answer(String text, boolean isFinal) {
                // Having heard nothing, it answers a result with no alternatives, as Google's may.
                StreamingRecognitionResult.Builder result = StreamingRecognitionResult.newBuilder().setIsFinal(isFinal);
                if (!text.isEmpty()) {
                  result.addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(text));
                }
                return StreamingRecognizeResponse.newBuilder().addResults(result).build();
              }
            };
          }
        })
        .addService(new SpeechTranslationServiceGrpc.SpeechTranslationServiceImplBase() {
          @Override
          public StreamObserver<StreamingTranslateSpeechRequest> streamingTranslateSpeech(
              StreamObserver<StreamingTranslateSpeechResponse> responses) {
            return new Call<StreamingTranslateSpeechRequest, StreamingTranslateSpeechResponse>(responses) {
              ByteString audioOf(StreamingTranslateSpeechRequest request) {
                return request.getAudioContent();
              }

              StreamingTranslateSpeechResponse answer(String text, boolean isFinal) {
                String target = config.getStreamingConfig().getAudioConfig().getTargetLanguageCode();
                return StreamingTranslateSpeechResponse.newBuilder().setResult(StreamingTranslateSpeechResult.newBuilder()
                    .setTextTranslationResult(StreamingTranslateSpeechResult.TextTranslationResult.newBuilder()
                        .setIsFinal(isFinal).setTranslation(target + ": " + text))).build();
              }
            };
          }
        })
        .build()
        .start();
  }

  /** The value for GoogleSpeechService.serverAddress. */
  public String address() {
    return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
  }

  public void shutdown() {
    server.shutdownNow();
  }

  /** One streaming call: its first request is the config, every later one carries audio. */
  private abstract static class Call<Req, Resp> implements StreamObserver<Req> {
    private final StreamObserver<Resp> responses;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    Req config;

    Call(StreamObserver<Resp> responses) {
      this.responses = responses;
    }

    abstract ByteString audioOf(Req request);

    abstract Resp answer(String text, boolean isFinal);

    @Override
    public void onNext(Req request) {
      if (config == null) {
        config = request;
        return;
      }
      audio.writeBytes(audioOf(request).toByteArray());
      responses.onNext(answer(audio.toString(StandardCharsets.ISO_8859_1), false));
    }

    @Override
    public void onError(Throwable error) {}

    @Override
    public void onCompleted() {
      responses.onNext(answer(audio.toString(StandardCharsets.ISO_8859_1), true));
      responses.onCompleted();
    }
  }
}
