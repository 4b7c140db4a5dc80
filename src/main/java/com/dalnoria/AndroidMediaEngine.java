package com.dalnoria;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Java side of the media engine. PhoneAPI hands it the AudioManager and asks it for DTMF tones and
 * the microphone mute; the native layer starts and stops the recording when a call's audio starts
 * and ends.
 */
public class AndroidMediaEngine {
	
	private static final int SAMPLE_RATE = 16000;
	
	private static AndroidMediaEngine engineInst = null;
	
	private AudioManager audioManager = null;
	private ToneGenerator toneGenerator = null;
	private AudioRecord recorder = null;
	
	public static synchronized AndroidMediaEngine instance() {
		if (engineInst == null) {
			engineInst = new AndroidMediaEngine();
		}
		return engineInst;
	}
	
	private AndroidMediaEngine() {
	}
	
	void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}
	
	private static AudioRecord createRecorder() {
		return new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
	}
	
	/**
	 * Answers whether a voice recorder can be initialised; the probe is released at once.
	 */
	boolean testRecorder() {
		try {
			AudioRecord probe = createRecorder();
			boolean initialized = probe.getState() == AudioRecord.STATE_INITIALIZED;
			probe.release();
			return initialized;
		} catch (Exception e) {
			Log.e("Dalnoria", "testRecorder(): unable to create AudioRecord, " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * The tone numbers 0..11 are ToneGenerator's TONE_DTMF_0..TONE_DTMF_P.
	 */
	synchronized void startPlayDigit(int tone) {
		Log.i("Dalnoria", "AndroidMediaEngine.startPlayDigit(" + tone + ")");
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		}
		toneGenerator.startTone(tone);
	}
	
	synchronized void stopPlayDigit() {
		Log.i("Dalnoria", "AndroidMediaEngine.stopPlayDigit()");
		if (toneGenerator != null) toneGenerator.stopTone();
	}
	
	void mute() {
		if (audioManager == null) {
			Log.e("Dalnoria", "mute(): AudioManager not created");
			return;
		}
		audioManager.setMicrophoneMute(true);
	}
	
	void unmute() {
		if (audioManager == null) {
			Log.e("Dalnoria", "unmute(): AudioManager not created");
			return;
		}
		audioManager.setMicrophoneMute(false);
	}
	
	synchronized boolean isRecordingStarted() {
		return recorder != null;
	}
	
	/**
	 * Called by the native layer when a call's audio starts.
	 */
	void startRecording() {
		synchronized (this) {
			if (recorder != null) return;
			recorder = createRecorder();
			recorder.startRecording();
		}
		Log.i("Dalnoria", "AndroidMediaEngine.startRecording()");
		PhoneAPI.instance().onStartRecording();
	}
	
	/**
	 * Called by the native layer when a call's audio ends.
	 */
	void stopRecording() {
		synchronized (this) {
			if (recorder == null) return;
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		Log.i("Dalnoria", "AndroidMediaEngine.stopRecording()");
		PhoneAPI.instance().onStopRecording();
	}
}
