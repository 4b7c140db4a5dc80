/*
 * Tests PhoneAPI's public methods under Robolectric, with RecordingListener turning each callback
 * into a list so a whole event sequence is checked with one assertEquals. Covers each connect form
 * against a local ServerSocket, the permission check in setAndroidContext, volume scaling,
 * speakerphone save and restore, call events routed by id, the reused video bitmap and its
 * drawing, and the ABI check. setUp gives each test a new PhoneAPI with the listener set; only
 * tests that touch audio call setAndroidContext.
 */
package com.dalnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneAPITest {
	
	private Application app;
	private PhoneAPI api;
	private RecordingListener listener;
	
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		api = new PhoneAPI();
		listener = new RecordingListener();
		api.setCallback(listener);
	}
	
	/**
	 * Builds an expected event in the same List form RecordingListener records, so List.equals
	 * compares name and arguments element by element.
	 */
	private static List<Object> event(Object... parts) {
		return Arrays.asList(parts);
	}
	
	@Test
	public void getVersionAnswersFromTheNativeLayer() {
		assertEquals("dalnoria stand-in 1.0", api.getVersion());
	}
	
	@Test
	public void everyConnectFormReachesTheServerAndDisconnectCloses() throws Exception {
		// Port 0 lets the system choose a free port; the 5 s timeout makes accept throw instead of
		// hanging if a connect never arrives.
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(5000);
			int port = server.getLocalPort();
			String url = "http://localhost:" + port + "/balancer";
			api.connect("127.0.0.1", port, PhoneAPI.Protocol.RTMFP);
			// Each connect form must open a TCP connection before the next call; four accepts
			// match four connect calls and four "connected" events.
			server.accept().close();
			api.connect("localhost", port);
			server.accept().close();
			api.connectUsingBalancer(url);
			server.accept().close();
			api.connectToBalancer(url, 3);
			server.accept().close();
			api.disconnect();
		}
		assertEquals(Arrays.asList(event("connected"), event("connected"), event("connected"), event("connected"),
				event("closed")), listener.events);
	}
	
	@Test
	public void connectWhereNothingListensFails() throws Exception {
		int port;
		// Opening and closing a server only to learn a port leaves that port with no listener, so
		// the connect is expected to be refused.
		try (ServerSocket server = new ServerSocket(0)) {
			port = server.getLocalPort();
		}
		api.connect("127.0.0.1", port);
		assertEquals(1, listener.events.size());
		assertEquals("failed", listener.events.get(0).get(0));
		// The reason is also the assertion message, so a failure shows the text that lacked
		// "refused".
		assertTrue((String) listener.events.get(0).get(1), ((String) listener.events.get(0).get(1)).contains("refused"));
	}
	
	@Test
	public void setAndroidContextNeedsTheManifestPermissions() throws Exception {
		api.setAndroidContext(app);
		// audioManager is private, so it is read by reflection; it must be the very object the
		// Context returns.
		assertSame(app.getSystemService(Context.AUDIO_SERVICE), ReflectionHelpers.getField(api, "audioManager"));
		
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		List<String> requested = Arrays.asList(info.requestedPermissions);
		// Arrays.asList writes through to the array, so replaceAll edits requestedPermissions in
		// place.
		Collections.replaceAll(requested, android.Manifest.permission.INTERNET, "none");
		Collections.replaceAll(requested, android.Manifest.permission.MODIFY_AUDIO_SETTINGS, "none");
		try {
			api.setAndroidContext(app);
			fail();
		} catch (MissingPermissionException e) {
			// Both permissions are gone but MODIFY_AUDIO_SETTINGS is reported, so it is checked
			// ahead of INTERNET.
			assertEquals(android.Manifest.permission.MODIFY_AUDIO_SETTINGS, e.getMessage());
		}
	}
	
	@Test
	public void playbackVolumeIsClampedAndScaled() throws Exception {
		api.setAndroidContext(app);
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		api.setPlaybackVolume(50);
		// 50 of 100 on a 7-step stream: 50 * 7 / 100 = 3.5, and step 3 is expected, so the
		// fraction is dropped.
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// The level reads back from the stream step, not the stored request: 3 * 100 / 7 = 42.86,
		// expected as 42.
		assertEquals(42, api.getPlaybackVolume());
		api.setPlaybackVolume(250);
		// Out-of-range requests clamp: 250 reads back as 100 and -1 as 0.
		assertEquals(100, api.getPlaybackVolume());
		api.setPlaybackVolume(-1);
		assertEquals(0, api.getPlaybackVolume());
	}
	
	@Test
	public void speakerphoneTurnsOnOnlyAfterSaveAndRestoreUndoesOnlyTheRequest() throws Exception {
		api.setAndroidContext(app);
		// Before any save the request is refused and returns false.
		assertFalse(api.setSpeakerphoneState(true));
		assertFalse(api.getSpeakerphoneState());
		
		api.saveSpeakerphoneState();
		assertTrue(api.setSpeakerphoneState(true));
		assertTrue(api.getSpeakerphoneState());
		api.restoreSpeakerphoneState();
		assertFalse(api.getSpeakerphoneState());
		// After restore the request is refused again until the next save.
		assertFalse(api.setSpeakerphoneState(true));
		
		// A speaker that was already on at save time stays on.
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		api.saveSpeakerphoneState();
		assertTrue(api.setSpeakerphoneState(true));
		api.restoreSpeakerphoneState();
		assertTrue(api.getSpeakerphoneState());
	}
	
	@Test
	public void callEventsReachTheListenerWithTheRegisteredCall() {
		Call call = new Call("c1");
		api.registerCall(call);
		assertSame(call, api.getCall("c1"));
		
		api.onCallRinging("c1");
		api.onCallConnected("c1");
		api.onCallStartAudio("c1");
		// An unregistered id produces no event; none appears in the expected list.
		api.onCallRinging("unknown");
		// The headers JSON becomes a Map, here {"X-Id": "7"}.
		api.onSIPInfoReceived("c1", "application", "dtmf", "5", "{\"X-Id\":\"7\"}");
		// A headers string that is not JSON yields no event at all, while "{}" yields an event
		// with an empty map.
		api.onMessageReceived("c1", "hello", "not json");
		api.onMessageReceived("c1", "hi", "{}");
		api.onCallDisconnected("c1");
		assertNull(api.getCall("c1"));
		// The call has left the registry, so a second disconnect adds no event.
		api.onCallDisconnected("c1");
		
		Call failed = new Call("c2");
		api.registerCall(failed);
		// A failure also removes the call from the registry.
		api.onCallFailed("c2", 486, "Busy Here");
		assertNull(api.getCall("c2"));
		
		assertEquals(Arrays.asList(event("ringing", call), event("callConnected", call), event("startAudio", call),
				event("info", call, "application", "dtmf", "5", Collections.singletonMap("X-Id", "7")),
				event("message", call, "hi", Collections.emptyMap()), event("callDisconnected", call),
				event("callFailed", failed, 486, "Busy Here")), listener.events);
	}
	
	@Test
	public void remoteVideoIsDrawnFromOneReusedBitmap() {
		Bitmap frame = api.getBitmap(64, 48);
		// Same size returns the same bitmap; a new size gives a new one, and that latest bitmap is
		// what drawVideo later draws.
		assertSame(frame, api.getBitmap(64, 48));
		Bitmap resized = api.getBitmap(32, 24);
		assertNotSame(frame, resized);
		assertEquals(32, resized.getWidth());
		
		// Without a created surface lockCanvas gives null, and the frame is skipped.
		api.setVideoDisplay(new SurfaceView(app));
		api.drawVideo();
		
		final Bitmap screen = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		};
		SurfaceView view = new SurfaceView(app) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		// layout gives the view 100 by 80 bounds to draw into.
		view.layout(0, 0, 100, 80);
		api.setVideoDisplay(view);
		api.drawVideo();
		// The shadow bitmap's description records the drawing done on it, so containing the
		// frame's description shows the frame was drawn onto the screen.
		assertTrue(shadowOf(screen).getDescription(), shadowOf(screen).getDescription().contains(shadowOf(resized).getDescription()));
	}
	
	@Test
	public void armeabiV7OnlyOutsideTheExemptions() {
		// Build fields are static, so they are overwritten by reflection to try each case.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "phone");
		assertTrue(PhoneAPI.isArmeabiV7());
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "fake-device");
		// The ABI is still armeabi-v7a, yet this model makes the check false.
		assertFalse(PhoneAPI.isArmeabiV7());
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "phone");
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		assertFalse(PhoneAPI.isArmeabiV7());
	}
}
