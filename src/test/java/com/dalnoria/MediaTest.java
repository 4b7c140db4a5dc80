/*
 * Exercises PhoneAPI's media features under Robolectric: DTMF tones, microphone mute, the camera
 * preview, and Bluetooth SCO switching as recording starts and stops or as headset ACL broadcasts
 * arrive. All checks read shadow or AudioManager state, not return values. setUp builds a fresh
 * PhoneAPI for each test, but the engine is a process-wide singleton, so tearDown must stop its
 * recording or the recorder would carry into the next test.
 */
package com.dalnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Audio routing, tones, mute and camera, through PhoneAPI; the tests play the native layer's part
 * by starting and stopping the media engine's recording.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	
	private Application app;
	private PhoneAPI api;
	private AudioManager audioManager;
	/**
	 * instance() hands back the same object in every test, so its recorder field is shared state
	 * between tests.
	 */
	private final AndroidMediaEngine engine = AndroidMediaEngine.instance();
	
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The headset profile is marked connected before setAndroidContext, and the SCO assertions
		// below rely on that.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		api = new PhoneAPI();
		api.setAndroidContext(app);
	}
	
	@After
	public void tearDown() {
		// stopRecording returns at once when no recorder exists, so this is harmless for tests
		// that never recorded.
		engine.stopRecording();
	}
	
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Robolectric delivers broadcasts on the main looper; idling it runs the receivers before
		// this returns, so the next assertion sees their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void digitToneIsPlayed() {
		api.startPlayingDigit(11);
		api.stopPlayingDigit();
		// The shadow keeps every tone passed to startTone; index 0 is this test's only tone.
		assertEquals(11, ShadowToneGenerator.getPlayedTones().get(0).type());
	}
	
	@Test
	public void muteAndUnmuteTheMicrophone() {
		api.mute();
		assertTrue(audioManager.isMicrophoneMute());
		api.unmute();
		assertFalse(audioManager.isMicrophoneMute());
	}
	
	@Test
	public void cameraPreviewsUntilTurnedOff() {
		api.turnCameraOn();
		api.setOutgoingVideoRotation(PhoneAPI.ImageRotation.ROTATE_90_CLOCKWISE);
		// The field is read before turnCameraOff, which sets it to null, so the later checks still
		// reach the released camera.
		Camera camera = CameraProcessor.instance().camera;
		assertTrue(shadowOf(camera).isPreviewing());
		api.turnCameraOff();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}
	
	@Test
	public void recordingSwitchesScoUnlessTheSpeakerphoneIsOn() {
		// Calling the engine directly plays the native layer's part; after leaving its lock it
		// notifies PhoneAPI.instance().onStartRecording().
		engine.startRecording();
		assertTrue(engine.isRecordingStarted());
		assertTrue(audioManager.isBluetoothScoOn());
		engine.stopRecording();
		assertFalse(engine.isRecordingStarted());
		assertFalse(audioManager.isBluetoothScoOn());
		
		// With the speaker on, a new recording leaves SCO off; tearDown stops this recording.
		audioManager.setSpeakerphoneOn(true);
		engine.startRecording();
		assertFalse(audioManager.isBluetoothScoOn());
	}
	
	@Test
	public void missingBluetoothPermissionDisablesSwitching() throws Exception {
		String[] requested = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
		// indexOf gives -1 if the manifest does not request BLUETOOTH, which would throw here, so
		// the test needs that permission listed.
		requested[java.util.Arrays.asList(requested).indexOf(android.Manifest.permission.BLUETOOTH)] = "none";
		// A new PhoneAPI is needed so setAndroidContext reads the edited permission list.
		api = new PhoneAPI();
		api.setAndroidContext(app);
		engine.startRecording();
		assertFalse(audioManager.isBluetoothScoOn());
	}
	
	@Test
	public void aclConnectWhileRecordingSwitchesToScoAfterTheDelay() throws Exception {
		engine.startRecording();
		audioManager.setBluetoothScoOn(false);
		api.setShouldSwitchToBluetooth(false);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
		// Waits longer than the delayed switch in the next step needs, so a switch would have
		// happened if it were allowed.
		Thread.sleep(1500);
		assertFalse(audioManager.isBluetoothScoOn());
		
		api.setShouldSwitchToBluetooth(true);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
		// Still off right after the broadcast: the switch is delayed, not made inside the
		// receiver.
		assertFalse(audioManager.isBluetoothScoOn());
		// Polls up to 50 times at 100 ms, about 5 s in all, and stops as soon as SCO turns on.
		for (int i = 0; i < 50 && !audioManager.isBluetoothScoOn(); i++) Thread.sleep(100);
		assertTrue(audioManager.isBluetoothScoOn());
	}
	
	@Test
	public void aclDisconnectLeavesScoAndTheSpeakerphone() {
		engine.startRecording();
		audioManager.setSpeakerphoneOn(true);
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		assertFalse(audioManager.isBluetoothScoOn());
		assertFalse(audioManager.isSpeakerphoneOn());
	}
}
