/*
 * Runs a whole host session in one JUnit test and prints each step and each callback to standard
 * output, asserting nothing. ExamplePhone extends PhoneAPI and is its own callback, so events
 * print as they arrive. The session sets the Context, connects, sets and reads the volume, saves
 * and restores the speakerphone, plays a tone, mutes and unmutes, then disconnects.
 */
package com.dalnoria.example;

import android.content.Context;
import android.media.AudioManager;

import com.dalnoria.Call;
import com.dalnoria.PhoneAPI;
import com.dalnoria.PhoneAPICallback;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the library as an app would. It does only the host's part: Robolectric's application is the
 * Context and a local TCP listener stands for the phone server. Run it with
 * mvn -q test -Dtest=PhoneExample
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {
	
	/** The app's phone: it listens to itself. */
	static class ExamplePhone extends PhoneAPI implements PhoneAPICallback {
		
		ExamplePhone() {
			// Registered in the constructor, so the callback is set before setAndroidContext or
			// connect can raise events.
			setCallback(this);
		}
		
		private static void event(String text) {
			System.out.println("event: " + text);
		}
		
		public void onConnectedToServer() { event("onConnectedToServer()"); }
		public void onConnectionFailed(String reason) { event("onConnectionFailed(" + reason + ")"); }
		public void onConnectionClosed() { event("onConnectionClosed()"); }
		public void onCallConnected(Call call) { event("onCallConnected(" + call.getId() + ")"); }
		public void onCallFailed(Call call, int code, String desc) { event("onCallFailed(" + call.getId() + ", " + code + ", " + desc + ")"); }
		public void onCallDisconnected(Call call) { event("onCallDisconnected(" + call.getId() + ")"); }
		public void onCallRinging(Call call) { event("onCallRinging(" + call.getId() + ")"); }
		public void onCallStartAudio(Call call) { event("onCallStartAudio(" + call.getId() + ")"); }
		public void onSIPInfoReceived(Call call, String contentType, String subcontentType, String content, Map<String, String> headers) {
			// Only the call id, content and headers are printed; the two content types are
			// dropped.
			event("onSIPInfoReceived(" + call.getId() + ", " + content + ", " + headers + ")");
		}
		public void onMessageReceived(Call call, String content, Map<String, String> headers) {
			event("onMessageReceived(" + call.getId() + ", " + content + ", " + headers + ")");
		}
		public void onCallAlerting(Call call) { event("onCallAlerting(" + call.getId() + ")"); }
	}
	
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try (ServerSocket server = new ServerSocket(0)) {
			ExamplePhone phone = new ExamplePhone();
			phone.setAndroidContext(context);
			System.out.println("setAndroidContext: done");
			System.out.println("getVersion: " + phone.getVersion());
			// The server never calls accept; the system completes the TCP handshake into its
			// backlog, so connect can still succeed.
			phone.connect("localhost", server.getLocalPort());
			
			phone.setPlaybackVolume(80);
			// The level reads back rescaled from the stream's steps, so it need not print 80.
			System.out.println("getPlaybackVolume after setPlaybackVolume(80): " + phone.getPlaybackVolume());
			
			// Before saveSpeakerphoneState the request is refused and prints false.
			System.out.println("setSpeakerphoneState(true) before save: " + phone.setSpeakerphoneState(true));
			phone.saveSpeakerphoneState();
			System.out.println("setSpeakerphoneState(true) after save: " + phone.setSpeakerphoneState(true));
			System.out.println("getSpeakerphoneState: " + phone.getSpeakerphoneState());
			phone.restoreSpeakerphoneState();
			System.out.println("getSpeakerphoneState after restore: " + phone.getSpeakerphoneState());
			
			phone.startPlayingDigit(5);
			phone.stopPlayingDigit();
			System.out.println("startPlayingDigit(5), stopPlayingDigit: done");
			
			phone.mute();
			// Reads AudioManager directly to show the mute reached the system setting.
			System.out.println("microphone muted after mute: " + audioManager.isMicrophoneMute());
			phone.unmute();
			System.out.println("microphone muted after unmute: " + audioManager.isMicrophoneMute());
			
			// Disconnects inside the try, while the server socket is still open; it closes when
			// the block ends.
			phone.disconnect();
		}
	}
}
