/*
 * Exposes speech recognition to React Native as SpeechToTextModule, driving two proxies built once
 * with the module's context. start picks one proxy by type and stop shuts down both.
 */
package live.ablo.reactmodules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import live.ablo.logging.Log;
import live.ablo.speech.MediaTranslationsProxy;
import live.ablo.speech.SpeechV1Proxy;

public class SpeechToTextModule extends ReactContextBaseJavaModule {
    private final SpeechV1Proxy speechV1Proxy;
    private final MediaTranslationsProxy mediaTranslationsProxy;
    private static final String TAG = "SpeechToTextModule";
    
    public SpeechToTextModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.speechV1Proxy = new SpeechV1Proxy(reactContext);
        this.mediaTranslationsProxy = new MediaTranslationsProxy(reactContext);
    }
    
    @ReactMethod
    public void start(String type, String keyFilePath, int sampleRate, String locale, String outputLocale, Promise promise) {
        Log.w(TAG,"speechToText start version " + type + " => " +sampleRate +"," + locale + "," + outputLocale);
        // A null type falls back to the plain speech-to-text proxy.
        if(type == null){
            type = "googleSpeechToText";
        }
        switch(type){
            case "googleSpeechToText":
                speechV1Proxy.start(keyFilePath,sampleRate,locale);
                break;
            case "googleMediaTranslations":
                mediaTranslationsProxy.start(keyFilePath,sampleRate,locale,outputLocale);
                break;
        }
        // The promise resolves as soon as the proxy call returns, not when recognition produces
        // anything.
        promise.resolve(true);
    }
    @ReactMethod
    public void stop(Promise promise) {
        Log.w(TAG,"speechToText stop");
        // Both proxies are stopped because the module keeps no record of which one start used.
        speechV1Proxy.stop();
        mediaTranslationsProxy.stop();
        promise.resolve(true);
    }
    @Override
    public String getName() {
        return "SpeechToTextModule";
    }
}
