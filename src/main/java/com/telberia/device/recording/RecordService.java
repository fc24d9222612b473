/*
 * Runs Android speech recognition inside a bound service and passes each final hypothesis to
 * whatever RecordInterface is attached. A client binds, gets the instance through LocalBinder,
 * calls attachInterface, and then calls startNewRecognition for each listening session.
 * attachInterface must run before any result or error arrives, because onResults and onError call
 * the interface directly. The isActivated flag decides whether a new session may start at all.
 */
package com.telberia.device.recording;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public class RecordService extends Service implements RecognitionListener {

    private final IBinder binder = new LocalBinder();

    private SpeechRecognizer speechRecognizer;
    private String partialResults = "";
    /**
     * Holds the first hypothesis from the last onResults call. It stays set until reinitWords
     * clears it, so onRecordError can report text from an earlier session.
     */
    private String recognitionResults = "";
    // Recording interface to corresponding activity
    private RecordInterface recordInterface;
    /**
     * Defaults to true, so recognition can start until setActivated(false) is called.
     */
    private boolean isActivated = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("RECORD_SERVICE", "on create");
    }

    @Override
    public void onDestroy() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onError(int errorCode) {
        recordInterface.onRecordError(errorCode, recognitionResults);

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onResults(Bundle results) {

        // The recognizer lists its hypotheses best first, and only the first one is read here.
        recognitionResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);

        // Action to perform with coming stock results
        recordInterface.actionToPerform(recognitionResults);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RECORD_SERVICE", "start service");
        // If the system kills the started service, it is recreated and the last start intent is
        // delivered again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the app's task is removed from recents.
        stopSelf();
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    public void startNewRecognition() {
        if(isActivated){

            Log.d("HENLO", "startRecognition !");
            // The previous recognizer is destroyed before a new one is created, so only one
            // instance and its listener stay alive.
            if(speechRecognizer != null){
                speechRecognizer.destroy();
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());

        speechRecognizer.setRecognitionListener(this);

        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Up to ten hypotheses may come back, but onResults reads only the first.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

        // Results and errors arrive later, through this object's RecognitionListener callbacks.
        speechRecognizer.startListening(intent);

        }
        
    }

    public void attachInterface(RecordInterface recordInterface) {
        this.recordInterface = recordInterface;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The binder's getService returns this same instance, so clients in the same process can
        // call its methods directly.
        return binder;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    public void reinitWords() {

        // Clears the stored text so that a later error does not report an old result.
        recognitionResults = "";

    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public boolean isActivated() {
        return isActivated;
    }

    @Keep
    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

}
