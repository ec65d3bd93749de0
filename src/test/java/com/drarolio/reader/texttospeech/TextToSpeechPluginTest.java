/*
 * Drives TextToSpeechPlugin through a start session. The test binds the plugin's service by hand,
 * waits for the plugin to create its engine, and then plays the engine's init and utterance
 * callbacks itself. It checks progress, pause and play, shutdown when the task is removed, and the
 * end of the session, which comes only after the last paragraph.
 */
package com.drarolio.reader.texttospeech;

import static com.drarolio.yourfundi.reader.ReaderBridge.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.drarolio.yourfundi.reader.ReaderBridge;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToSpeechPluginTest.QuietTextToSpeech.class)
public class TextToSpeechPluginTest {

    /** An engine that reports utterances only when the test does, as JOBS.md has it. */
    @Implements(TextToSpeech.class)
    public static class QuietTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // A null utterance id stops the shadow from reporting utterances itself, so each
            // onDone in the tests comes only from the test.
            return super.speak(text, queueMode, params, null);
        }
    }

    @Test
    public void startSpeaksParagraphsInGermanWithProgressPauseAndPlay() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        Application app = RuntimeEnvironment.getApplication();
        TextToSpeechService service = Robolectric.setupService(TextToSpeechService.class);
        Intent intent = new Intent(app, TextToSpeechService.class);
        // Routes the plugin's bind to this service instance, so the plugin and the service share
        // one engine.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, TextToSpeechService.class), service.onBind(intent));
        assertEquals(true, bridge.resolve("TextToSpeechPlugin", "initialize", json()).get("value"));

        String start = bridge.send("TextToSpeechPlugin", "start", json("text", "Erster Absatz.\n\nZweiter Absatz."));
        Object plugin = bridge.reader.getBridge().getPlugin("TextToSpeechPlugin").getInstance();
        // The engine is created on a background path, so the test reads replies until the private
        // field is set.
        while (ReflectionHelpers.getField(plugin, "textToSpeech") == null) {
            bridge.replies(start);
        }
        // The host's part: the engine starts and reports each paragraph done.
        TextToSpeech engine = ReflectionHelpers.getField(plugin, "textToSpeech");
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceProgressListener utterances = shadowOf(engine).getUtteranceProgressListener();
        assertEquals(Locale.GERMAN, shadowOf(engine).getCurrentLanguage());
        // The text splits on the blank line into one utterance per paragraph.
        assertEquals(Arrays.asList("Erster Absatz.", "Zweiter Absatz."), shadowOf(engine).getSpokenTextList());
        assertEquals(0, last(bridge.replies(start)).getDouble("progress"), 0);

        utterances.onDone("0");
        // Progress is the share of characters done. "Erster Absatz." is 14 of the text's 31
        // characters (14 + 2 newlines + 15), giving about 45.16.
        assertEquals(14 * 100f / 31, last(bridge.replies(start)).getDouble("progress"), 0.001);

        bridge.resolve("TextToSpeechPlugin", "pause", json());
        assertTrue(shadowOf(engine).isStopped());
        assertTrue(last(bridge.replies(start)).getBoolean("paused"));
        bridge.resolve("TextToSpeechPlugin", "play", json());
        assertFalse(last(bridge.replies(start)).getBoolean("paused"));
        // play queues both paragraphs again, so each appears twice in the spoken list.
        assertEquals(Arrays.asList("Erster Absatz.", "Zweiter Absatz.", "Erster Absatz.", "Zweiter Absatz."), shadowOf(engine).getSpokenTextList());

        // The service holds the same engine: its task's removal shuts it down.
        service.onTaskRemoved(intent);
        assertTrue(shadowOf(engine).isShutdown());

        int sent = bridge.replies(start).size();
        utterances.onDone("0");
        // A second done report for paragraph 0 sends no reply.
        assertEquals(sent, bridge.replies(start).size());
        utterances.onDone("1");
        // Only the last paragraph's done report ends the session, with a finished reply at 100.
        bridge.await(start);
        JSONObject finished = last(bridge.replies(start));
        assertTrue(finished.getBoolean("finished"));
        assertEquals(100, finished.getDouble("progress"), 0);

        // With no session left, stop resolves an empty object.
        assertEquals(0, bridge.resolve("TextToSpeechPlugin", "stop", json()).length());
    }

    @Test
    public void stopBeforeTheEngineIsReadyEndsTheSession() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        String start = bridge.send("TextToSpeechPlugin", "start", json("text", "Absatz."));
        Object plugin = bridge.reader.getBridge().getPlugin("TextToSpeechPlugin").getInstance();
        while (ReflectionHelpers.getField(plugin, "textToSpeech") == null) {
            bridge.replies(start);
        }
        TextToSpeech engine = ReflectionHelpers.getField(plugin, "textToSpeech");
        bridge.resolve("TextToSpeechPlugin", "stop", json());
        // Stopping before onInit still ends the start call with a finished reply.
        assertTrue(last(bridge.replies(start)).getBoolean("finished"));

        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // An engine that becomes ready after stop must speak nothing.
        assertTrue(shadowOf(engine).getSpokenTextList().isEmpty());
    }

    /**
     * Returns the data of the latest reply, which holds the current progress state.
     */
    private static JSONObject last(List<JSONObject> replies) throws Exception {
        return replies.get(replies.size() - 1).getJSONObject("data");
    }
}
