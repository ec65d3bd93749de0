/*
 * Bound service that holds the plugin's current TextToSpeech engine. Binding returns a binder
 * whose getService gives the plugin this instance for setTextToSpeech. START_STICKY asks the
 * system to recreate it after it is killed, and when the app's task is removed it stops and shuts
 * down any held engine, then stops itself.
 */
package com.drarolio.reader.texttospeech;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

public class TextToSpeechService extends Service {

    private final IBinder binder = new ServiceBinder();
    private TextToSpeech textToSpeech;

    public class ServiceBinder extends Binder {
        TextToSpeechService getService() {
            return TextToSpeechService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        stopSelf();
    }

    public void setTextToSpeech(TextToSpeech tts) {
        textToSpeech = tts;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
