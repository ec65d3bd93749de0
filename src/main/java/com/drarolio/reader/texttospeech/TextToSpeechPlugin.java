/*
 * Reads text aloud with Android's TextToSpeech engine and reports progress through a Progress
 * bound to the start call. start splits the text into paragraphs, creates an engine and, once it
 * initialises, queues every paragraph with its index as utterance id; onDone turns finished
 * indices into a percentage. pause, play and stop all act on the shared engine, paragraphs and
 * currentParagraph fields. The engine is also handed to TextToSpeechService, which is started and
 * bound so it can shut the engine down when the app's task is removed.
 */
package com.drarolio.reader.texttospeech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.drarolio.reader.utils.AbstractPluginBase;
import com.drarolio.reader.utils.Progress;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.HashMap;
import java.util.Locale;

@NativePlugin
public class TextToSpeechPlugin extends AbstractPluginBase implements ServiceConnection {

	private TextToSpeech textToSpeech;
	private TextToSpeechService textToSpeechService;
	private Progress currentProgress;
	private String[] paragraphs;
	private int currentParagraph;
	private int totalLength;
	private int alreadySpoken;

	@PluginMethod
	public void initialize(final PluginCall call) {
		success(call, true);
	}

	@PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
	public void start(final PluginCall call) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				if (textToSpeech != null) {
					stopTextToSpeech();
				}
				currentProgress = new Progress(TextToSpeechPlugin.this, call);
				String text = call.getString("text");

				// Splits on a blank line: two \n, two \r, or two CRLF or LFCR pairs in a row.
				// "A\n\nB" gives [A, B], while a single line break keeps one paragraph.
				paragraphs = text.split("((\\n\\r)|(\\r\\n)){2}|(\\r){2}|(\\n){2}");
				currentParagraph = -1;
				totalLength = text.length();
				alreadySpoken = 0;
				final Progress session = currentProgress;

				textToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						// A stop or a newer start has already ended this session and its engine.
						if (currentProgress != session) {
							return;
						}
						if (status == TextToSpeech.ERROR) {
							if (textToSpeech != null) {
								textToSpeech.shutdown();
								textToSpeech = null;
							}
							currentProgress.finishWithError();
							currentProgress = null;
						} else {
							textToSpeech.setLanguage(Locale.GERMAN);
							textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
								@Override
								public void onStart(String utteranceId) {
								}

								@Override
								public void onDone(String utteranceId) {
									// Ids are paragraph indices. With "Hello\n\nWorld!" (13 chars)
									// finishing index 0 adds 5 and reports 5*100/13, about 38.5
									// percent, and finishing the last index ends the session. The
									// inequality keeps a paragraph spoken again after play from
									// being counted twice.
									int paragraph = Integer.valueOf(utteranceId);
									if (paragraph == paragraphs.length - 1) {
										stopTextToSpeech();
									} else if (paragraph != currentParagraph) {
										currentParagraph = paragraph;
										alreadySpoken += paragraphs[paragraph].length();
										currentProgress.sendProgress(alreadySpoken * 100f / totalLength);
									}

								}

								@Override
								public void onError(String utteranceId) {
									stopTextToSpeech();
								}
							});

							// The service holds the engine so it can shut it down; if not bound
							// yet, starting it leads to onServiceConnected, which hands the engine
							// over.
							if (textToSpeechService != null) {
								textToSpeechService.setTextToSpeech(textToSpeech);
							} else {
								startTextToSpeechService();
							}
							for (int i = 0; i < paragraphs.length; i++) {
								HashMap<String, String> params = new HashMap<>();
								params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(i));
								textToSpeech.speak(paragraphs[i], TextToSpeech.QUEUE_ADD, params);
							}
							currentProgress.sendProgress();
						}

					}
				});
			}
		});
	}

	@PluginMethod
	public void stop(final PluginCall call) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				stopTextToSpeech();
				call.success();
			}
		});
	}

	@PluginMethod
	public void pause(final PluginCall call) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				pauseTextToSpeech();
				call.success();
			}
		});
	}

	@PluginMethod
	public void play(final PluginCall call) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				playTextToSpeech();
				call.success();
			}
		});
	}

	/**
	 * Speech ends whenever the host activity stops.
	 */
	@Override
	public void handleOnStop() {
		stopTextToSpeech();
		super.handleOnStop();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		textToSpeechService = ((TextToSpeechService.ServiceBinder) service).getService();
		textToSpeechService.setTextToSpeech(textToSpeech);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		textToSpeechService = null;
		// Restarts and rebinds after the service connection drops.
		startTextToSpeechService();
	}

	/**
	 * Stopping the engine drops every queued paragraph, so play must queue them again; a second
	 * pause does nothing.
	 */
	void pauseTextToSpeech() {
		if (textToSpeech != null && currentProgress != null) {
			if (currentProgress.paused) {
				return;
			}
			textToSpeech.stop();
			currentProgress.paused = true;
			currentProgress.sendProgress();
		}
	}

	/**
	 * Queues paragraphs again from currentParagraph to the end under their original ids, so onDone
	 * progress still works; play while not paused does nothing.
	 */
	void playTextToSpeech() {
		if (textToSpeech != null && currentProgress != null) {
			if (!currentProgress.paused) {
				return;
			}
			// currentParagraph is -1 while the first paragraph has not finished yet
			for (int i = Math.max(currentParagraph, 0); i < paragraphs.length; i++) {
				HashMap<String, String> params = new HashMap<>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(i));
				textToSpeech.speak(paragraphs[i], TextToSpeech.QUEUE_ADD, params);
			}
			currentProgress.paused = false;
			currentProgress.sendProgress();
		}
	}

	/**
	 * The listener is removed before stop so callbacks for the dropped utterances do not reach
	 * onDone or onError. With no session it only resets paragraphs and currentParagraph.
	 */
	void stopTextToSpeech() {
		if (textToSpeech != null) {
			textToSpeech.setOnUtteranceProgressListener(null);
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
			if (textToSpeechService != null) {
				textToSpeechService.setTextToSpeech(null);
			}
		}
		if (currentProgress != null) {
			currentProgress.finish();
			currentProgress = null;
		}
		paragraphs = null;
		currentParagraph = -1;
	}

	/**
	 * bindService with flags 0 does not create the service, so startService must come first.
	 */
	void startTextToSpeechService() {
		Context applicationContext = getActivity().getApplicationContext();
		Intent intent = new Intent(applicationContext, TextToSpeechService.class);
		applicationContext.startService(intent);
		applicationContext.bindService(intent, this, 0);
	}
}
