/*
 * Wraps a native calling library for Android behind one shared instance: connect, disconnect and
 * call commands go to native methods, and call events arrive through package-private methods that
 * look up the registered Call and hand it to the PhoneAPICallback. It also drives the AudioManager
 * for voice-call volume, a speakerphone state that is saved when a call starts and restored
 * afterwards, and routing of audio to a Bluetooth headset over SCO when a device connects or
 * recording starts. setAndroidContext has to run before the audio methods do anything, because it
 * checks permissions and obtains the AudioManager they depend on. Video frames are painted from a
 * reused bitmap onto a SurfaceView.
 */
package com.dalnoria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneAPI {
	
	static {
		// Loads the native library when the class is first initialised, before any native method
		// below can be called.
		System.loadLibrary("dalnoria");
	}
	
	private int apiPtr;
	/**
	 * Holds the singleton; the constructor stores itself here rather than instance() doing so.
	 */
	private static PhoneAPI phoneInst = null;
	private SurfaceView videoView = null;

	private Bitmap videoBitmap = null;	
	
	/**
	 * Must be set before the first call event arrives, since the event methods invoke it directly.
	 */
	PhoneAPICallback callback = null;
	
	/**
	 * Calls keyed by id; every access synchronizes on this map itself, while the audio state uses
	 * the instance lock instead.
	 */
	private HashMap<String, Call> calls = new HashMap<String, Call>();
	
	private Context androidContext;
	
	private AudioManager audioManager = null;

	/**
	 * Speakerphone bookkeeping: the editable flag is set by saveSpeakerphoneState and cleared by
	 * restoreSpeakerphoneState, OnConnect is the state read at save time, and OnDemand is the last
	 * state requested through setSpeakerphoneState.
	 */
	private boolean isSpeakerphoneStateEditable = false;
	private boolean speakerphoneStateOnConnect = false;
	private boolean speakerphoneStateOnDemand = false;

    /**
     * Cleared by setAndroidContext when the Bluetooth or audio-settings permission is not granted,
     * and set directly by setShouldSwitchToBluetooth.
     */
    private boolean switchToBluetooth = true;
    /**
     * Whether a headset is connected; updated from the ACL broadcasts and the headset profile
     * query in setAndroidContext, and read by onStartRecording.
     */
    private boolean blueToothDeviceAvailable = false;

    private final BroadcastReceiver blueToothStateListener = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Goes through instance() instead of the enclosing object, so broadcasts reach the
	        // current singleton.
	        instance().onBluetoothAction(intent.getAction());
	    }
	};
	/**
	 * One timer thread shared by all Bluetooth switch tasks; each connect broadcast schedules a
	 * new task on it.
	 */
	private Timer timer = new Timer();
	
	/**
	 * The ids are passed as plain ints to nativeConnect.
	 */
	public enum Protocol {
		RTMP(1),
		RTMPE(2),
		RTMFP(5);
		
		private int id;
		
		Protocol(int id) {
			this.id = id;
		}
		
		int getId() {
			return id;
		}
	}
	
	/**
	 * The ids are passed as plain ints to the native setOutgoingVideoRotation.
	 */
	public enum ImageRotation {
		ROTATE_0(0), // no rotation
		ROTATE_90_CLOCKWISE(1),
		ROTATE_180(2),
		ROTATE_90_COUNTER_CLOCKWISE(3);
		
		private int id;
		ImageRotation(int id) {
			this.id = id;
		}
		
		int getId() {
			return id;
		}
	}
	
	/**
	 * Lazily creates the instance; the constructor itself stores the new object in phoneInst,
	 * which is why the result of new is discarded.
	 */
	public static PhoneAPI instance() {
		if (phoneInst == null) {
			new PhoneAPI();
		}
		return phoneInst;
	}
	
	protected PhoneAPI() {
		super();
		
		// The media engine singleton exists before this object is published.
		AndroidMediaEngine.instance(); // create
		
		phoneInst = this;
	}
	
	/***** public methods *****/
	
	public String getVersion() {
		return nativeGetVersion();
	}
	
	public void setPlaybackVolume(int level) {
		Log.i("Dalnoria", "PhoneAPI.setPlaybackVolume(" + level + ")");
		if (audioManager == null) {
			Log.e("Dalnoria", "setPlaybackVolume(): AudioManager not created");
			return;
		}
		
		// Clamps the level to 0..100, then scales it to the stream's own range with integer
		// division: with a maximum of 5 and level 50, the index becomes 5*50/100 = 2. The last
		// argument 0 passes no UI flags.
		int volume = level;
		if (volume < 0) volume = 0;
		else if (volume > 100) volume = 100;
		
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * volume / 100, 0);
	}
	
	public int getPlaybackVolume() {
		if (audioManager == null) {
			Log.e("Dalnoria", "getPlaybackVolume(): AudioManager not created");
			// Without an AudioManager the volume is reported as full.
			return 100;
		}
		
		// Reverse of setPlaybackVolume, also truncating: index 2 of 5 gives 100*2/5 = 40, so a
		// level set to 50 reads back as 40.
		return 100*audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)/audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public void setSendVideo(boolean flag) {
	}
	
	protected void setCallback(PhoneAPICallback callback) {
		Log.i("Dalnoria", String.format("PhoneAPI.setCallback(%s)", callback));
		this.callback = callback;
	}
	
	/**
	 * Checks the required permissions, moves the Bluetooth receivers to the new context, obtains
	 * the AudioManager and verifies that recording works; the volume, speakerphone and Bluetooth
	 * methods all rely on the AudioManager obtained here.
	 */
	public void setAndroidContext(Context context) throws MissingPermissionException, AudioDeviceException {
		Log.i("Dalnoria", String.format("PhoneAPI.setAndroidContext(%s)", context));
		
		synchronized (this) {
			// Each missing required permission throws at once, so only the first absent one is
			// reported, in the order record audio, modify audio settings, internet.
			if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(android.Manifest.permission.RECORD_AUDIO, context.getPackageName()))
				throw new MissingPermissionException(android.Manifest.permission.RECORD_AUDIO);
		    
			if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS, context.getPackageName()))
				throw new MissingPermissionException(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
			
			if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(android.Manifest.permission.INTERNET, context.getPackageName()))
				throw new MissingPermissionException(android.Manifest.permission.INTERNET);

		    // A missing Bluetooth permission only disables automatic headset switching instead of
		    // failing; the flag stays off until setShouldSwitchToBluetooth changes it.
		    if (PackageManager.PERMISSION_GRANTED != context.getPackageManager().checkPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS, context.getPackageName()) ||
		        PackageManager.PERMISSION_GRANTED != context.getPackageManager().checkPermission(android.Manifest.permission.BLUETOOTH, context.getPackageName())) {
                Log.e("Dalnoria", "No MODIFY_AUDIO_SETTINGS and/or BLUETOOTH permission. Disable bluetooth auto switching");
		        switchToBluetooth = false;
		    }

			// A context given earlier gives up its receivers, so that they are registered once.
			if (this.androidContext != null) {
				try {
					this.androidContext.unregisterReceiver(blueToothStateListener);
				} catch (IllegalArgumentException ignored) {}
			}

			this.androidContext = context;
			
			if (context != null) {
				try {
					audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					// The media engine shares this same AudioManager.
					AndroidMediaEngine.instance().setAudioManager(audioManager);
                    if (switchToBluetooth) {
                        // Errors from registering receivers or querying the adapter are swallowed,
                        // leaving blueToothDeviceAvailable at its earlier value while setup
                        // continues.
                        try {
                            this.androidContext.registerReceiver(blueToothStateListener, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                            this.androidContext.registerReceiver(blueToothStateListener, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                            // Reading the headset profile's connection state catches a device that was
                            // connected before the receivers existed.
                            blueToothDeviceAvailable = (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
                        } catch (Exception ignored) {}
                    }
                    Log.i("Dalnoria", "Bluetooth device" + (blueToothDeviceAvailable ? " is " : " is not ") + "available");
				} catch (Exception e) {
					// Any failure while obtaining the AudioManager leaves it null, so the audio
					// methods later take their no-manager paths.
					audioManager = null;
					Log.e("Dalnoria", "setAndroidContext(): unable to get AudioManager, " + e.getMessage(), e);
					throw new AudioDeviceException("Unable to get AudioManager");
				}

				// Runs after the context and AudioManager are stored, so a failed recorder test
				// throws with both already in place.
				if (!AndroidMediaEngine.instance().testRecorder())
					throw new AudioDeviceException("Unable to create AudioRecorder");
			} else {
				audioManager = null;
			}
		}
	}
	
	/**
	 * Returns null for an unknown id or for a call already removed by a disconnect or failure
	 * event.
	 */
	protected Call getCall(String id) {
		Call call;
		synchronized (calls) {
			call = calls.get(id);
		}
		return call;
	}
	
	public void disconnect() {
		Log.i("Dalnoria", "PhoneAPI.disconnect()");
		nativeDisconnect();
	}
	
	public void startPlayingDigit(int tone) {
		Log.i("Dalnoria", "PhoneAPI.startPlayingDigit(" + tone + ")");
		AndroidMediaEngine.instance().startPlayDigit(tone);
	}
	
	public void mute() {
		Log.i("Dalnoria", "PhoneAPI.mute()");
		AndroidMediaEngine.instance().mute();
	}
	
	public void unmute() {
		Log.i("Dalnoria", "PhoneAPI.unmute()");
		AndroidMediaEngine.instance().unmute();
	}
	
	public void stopPlayingDigit() {
		Log.i("Dalnoria", "PhoneAPI.stopPlayingDigit()");
		AndroidMediaEngine.instance().stopPlayDigit();
	}
	
	public void turnCameraOn() {
		Log.i("Dalnoria", "PhoneAPI.turnCameraOn()");
		CameraProcessor.instance().start();
	}
	
	public void turnCameraOff() {
		Log.i("Dalnoria", "PhoneAPI.turnCameraOff()");
		CameraProcessor.instance().stop();
	}
	
	public void setOutgoingVideoRotation(ImageRotation rotation) {
		Log.i("Dalnoria", String.format("PhoneAPI.setOutgoingVideoRotation(%s)", rotation));
		// Passes the enum's id to the native overload of the same name.
		setOutgoingVideoRotation(rotation.getId());
	}
	
	public void connect(String domain, int port, Protocol protocol) {
		Log.i("Dalnoria", "PhoneAPI.connect(" + domain + ", " + port + ", " + protocol + ")");
		nativeConnect(domain, port, protocol.getId());
	}
	
	public void connect(String domain, int port) {
		Log.i("Dalnoria", "PhoneAPI.connect(" + domain + ", " + port + ")");
		// No protocol id is passed here, unlike the three-argument overload.
		nativeConnectAutoProtocol(domain, port);
	}

    public void setShouldSwitchToBluetooth(boolean shouldSwitch) {
        Log.i("Dalnoria", String.format("PhoneAPI.setShouldSwitchToBluetooth(%s)", shouldSwitch));
        // Affects later connect broadcasts and recording starts only; an SCO link already open is
        // not closed here.
        switchToBluetooth = shouldSwitch;
    }

	protected void connectUsingBalancer(String balancerUrl) {
		Log.i("Dalnoria", String.format("PhoneAPI.connectUsingBalancer(%s)", balancerUrl));
		nativeConnectUsingBalancer(balancerUrl);
	}
	
	protected void connectToBalancer(String balancerUrl, int balancerRegion) {
		Log.i("Dalnoria", "PhoneAPI.connectToBalancer(" + balancerUrl + ", " + balancerRegion + ")");
		// Unlike connectUsingBalancer, passes a region and always requests prefetch.
		nativeConnectUsingBalancerWithRegion(balancerUrl, balancerRegion, true);
	}

    /**
     * On an ACL connect it marks a headset available and schedules a switch to Bluetooth SCO, done
     * only if recording has started, switching is allowed and neither SCO nor the speakerphone is
     * already on. On a disconnect it tears SCO down under similar conditions and also turns the
     * speakerphone off.
     */
    void onBluetoothAction(final String action) {
        if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            blueToothDeviceAvailable = true;
            Log.i("Dalnoria", "Bluetooth device connected");
            // The task first runs one second after the broadcast and repeats each second only
            // while a run throws; a run that completes cancels it. Switching is tried on the first
            // two runs only, so a third run just cancels, making three runs at most.
            timer.schedule(new TimerTask() {
                // Counts runs of this task alone; each broadcast gets a fresh counter.
                private int counter = 0;
                @Override
                public void run() {
                    try {
                        counter++;
                        if (counter < 3 &&
                            AndroidMediaEngine.instance().isRecordingStarted() &&
                                PhoneAPI.instance().switchToBluetooth &&
                                    !PhoneAPI.instance().audioManager.isBluetoothScoOn() &&
                                        !PhoneAPI.instance().audioManager.isSpeakerphoneOn()) {
                            PhoneAPI.instance().audioManager.setBluetoothScoOn(true);
                            PhoneAPI.instance().audioManager.startBluetoothSco();
                            Log.i("Dalnoria", "Switch to bluetooth device");
                        }
                        // Reached whether or not the switch happened, so a single clean run ends
                        // the task.
                        cancel();
                    } catch (Exception e) {
                        Log.i("Dalnoria", "Unable to switch to bluetooth device. " + e);
                        // Leaves SCO marked off so the next run sees it as not on and can retry.
                        PhoneAPI.instance().audioManager.setBluetoothScoOn(false);
                    }
                }
            }, 1000, 1000);
        } else if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
            blueToothDeviceAvailable = false;
            Log.i("Dalnoria", "Bluetooth device disconnected");
            try {
                // Tears SCO down only while recording, with switching allowed and SCO currently
                // on; the speakerphone is then forced off as well.
                if (AndroidMediaEngine.instance().isRecordingStarted() &&
                        switchToBluetooth &&
                            audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(false);
                    Log.i("Dalnoria", "Switch from bluetooth device");
                }
            } catch (Exception e) {
                Log.i("Dalnoria", "Unable to switch from bluetooth device");
            }
        }
    }

    /**
     * Uses Bluetooth for a new recording when a headset is known to be connected, switching is
     * allowed and the speakerphone is off; failures are only logged.
     */
    void onStartRecording() {
        if (blueToothDeviceAvailable && switchToBluetooth && !audioManager.isSpeakerphoneOn()) {
            try {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                Log.i("Dalnoria", "Use bluetooth device");
            } catch (Exception e) {
                Log.i("Dalnoria", "onStartRecording: Unable to use bluetooth");
            }
        }
    }

    /**
     * Closes SCO whenever it is on, without checking switchToBluetooth, so a link opened before
     * switching was disabled still gets closed.
     */
    void onStopRecording() {
        try {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                Log.i("Dalnoria", "Stop bluetooth device");
            }
        } catch (Exception e) {
            Log.i("Dalnoria", "onStopRecording: Unable to use bluetooth");
        }
    }

    /**
     * Records the speakerphone state in effect now as the baseline for restoreSpeakerphoneState
     * and permits setSpeakerphoneState(true); if the state cannot be read, editing stays disabled.
     */
    public void saveSpeakerphoneState() {
    	synchronized (this) {
    		// Reset first so a failed read keeps no values from an earlier save.
    		isSpeakerphoneStateEditable = false;
    		speakerphoneStateOnDemand = false;
    		speakerphoneStateOnConnect = false;
    		if (audioManager != null) {
    			try {
    				speakerphoneStateOnConnect = audioManager.isSpeakerphoneOn();
    				isSpeakerphoneStateEditable = true;
    			} catch(Exception e) {
	    			Log.e("Dalnoria", "saveSpeakerphoneState(): unable to get the current speakerphone state, " + e.getMessage(), e);
    			}
    		} else {
    			Log.w("Dalnoria", "saveSpeakerphoneState(): audioManager is null");
    		}
    	}
	}
    
    /**
     * Turns the speakerphone off only if it was switched on by request and was off at save time:
     * saved off, then setSpeakerphoneState(true), then restore turns it off; saved on, restore
     * changes nothing. Editing is disabled again afterwards.
     */
    public void restoreSpeakerphoneState() {
    	synchronized (this) {
    		if (speakerphoneStateOnDemand && !speakerphoneStateOnConnect && (audioManager != null)) {
    			try {
	    			audioManager.setSpeakerphoneOn(false);
    			} catch(Exception e) {
	    			Log.e("Dalnoria", "restoreSpeakerphoneState(): unable to turn off the speakerphone, " + e.getMessage(), e);
    			}
    		}
    		speakerphoneStateOnDemand = false;
    		isSpeakerphoneStateEditable = false;
    	}
	}
    
    /**
     * Get current speakerphone state
     * 
     * @return {@code true} if the speakerphone is on, {@code false} if the speakerphone is off
     */
    public boolean getSpeakerphoneState() {
    	// Reads the live state from the AudioManager, not the saved flags; a missing manager or an
    	// error gives false.
    	synchronized (this) {
    		if (null == audioManager) {
    			Log.w("Dalnoria", "getSpeakerphoneState(): audioManager is null");
    			return false;
    		}
    		
    		try {
    			boolean speakerphoneState = audioManager.isSpeakerphoneOn();
    			Log.d("Dalnoria", "current speakerphone state is: " + speakerphoneState);
    			return speakerphoneState;
    		} catch(Exception e) {
    			Log.e("Dalnoria", "getSpeakerphoneState(): unable to get the current speakerphone state, "
    					+ e.getMessage(), e);
			}
    		return false;
    	}
    }

	/**
	 * Turn on/off the speakerphone during a call.
	 * Restriction: can be invoked only when the is an active call (any, including those
	 * that are connecting or disconnecting).
	 * Otherwise return false.
	 * 
	 * @param speakerphoneOn - new speakerphone state:
	 * 						{@code true} turn the speakerphone on,
	 * 						{@code false} turn the speakerphone off (default value)
	 * @return {@code true} if the command successfully executed, {@code false} otherwise
	 */
	public boolean setSpeakerphoneState(boolean speakerphoneOn) {
		synchronized (this) {
			if (null == audioManager) {
				Log.e("Dalnoria", "setSpeakerphoneState(): audioManager is null");
				return false;
			}
			
			// Turning the speaker off is always allowed; turning it on needs saveSpeakerphoneState
			// to have succeeded since the last restore.
			if (speakerphoneOn && !isSpeakerphoneStateEditable) {
				Log.w("Dalnoria", "setSpeakerphoneState(true): forbidden in " +
						"the current moment - no active call.");
				return false;
			}
			
			// Recorded before the attempt, so restoreSpeakerphoneState sees the request even if
			// the platform call throws or does not take effect.
			speakerphoneStateOnDemand = speakerphoneOn;
			try {
				audioManager.setSpeakerphoneOn(speakerphoneStateOnDemand);
				// The state is read back and compared, and a mismatch reports failure.
				if ( audioManager.isSpeakerphoneOn() != speakerphoneStateOnDemand ) {
					Log.e("Dalnoria", "setSpeakerphoneState(): unable to change " +
							"the speakerphone state to ("+speakerphoneOn+")");
					return false;
				}
				Log.d("Dalnoria", "speakerphone state was set to ("+speakerphoneOn+")");
				return true;
			} catch (Exception e) {
				Log.e("Dalnoria", "setSpeakerphoneState(): unable to set the new speakerphone state (" +
						speakerphoneOn+"), " + e.getMessage(), e);
			}
			return false;
		}
	}
	
	/***** public methods end *****/
	
	/***** incoming callbacks *****/
	
	void onCallConnected(String cid) {
		// Each call event looks the call up under the map lock and invokes the callback outside
		// it; an unknown id only logs an error.
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
		}
		Log.i("Dalnoria", "Callback.onCallConnected(): begin invoking");
		if (call != null) callback.onCallConnected(call);
		else Log.e("Dalnoria", "Callback.onCallConnected(): call object not found!");
		Log.i("Dalnoria", "Callback.onCallConnected(): end invoking");
		
	}
	
	/**
	 * Disconnect and failure remove the call in the same locked step as the lookup, so any later
	 * event for that id finds nothing.
	 */
	void onCallDisconnected(String cid) {
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
			if(call != null)
				calls.remove(cid);
		}
		
		Log.i("Dalnoria", "Callback.onCallDisconnected(): begin invoking");
		if (call != null) callback.onCallDisconnected(call);
		else Log.e("Dalnoria", "Callback.onCallDisconnected(): call object not found!");
		Log.i("Dalnoria", "Callback.onCallDisconnected(): end invoking");
	}
	
	void onCallRinging(String cid) {
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
		}
		
		Log.i("Dalnoria", "Callback.onCallRinging(): begin invoking");
		if (call != null) callback.onCallRinging(call);
		else Log.e("Dalnoria", "Callback.onCallRinging(): call object not found!");
		Log.i("Dalnoria", "Callback.onCallRinging(): end invoking");
	}
	
	void onCallStartAudio(String cid) {
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
		}
		
		Log.i("Dalnoria", "Callback.onCallStartAudio(): begin invoking");
		if (call != null) callback.onCallStartAudio(call);
		else Log.e("Dalnoria", "Callback.onCallStartAudio(): call object not found!");
		Log.i("Dalnoria", "Callback.onCallStartAudio(): end invoking");
	}
	
	void onCallFailed(String cid, int code, String desc) {
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
			if(call != null)
				calls.remove(cid);
		}
		
		Log.i("Dalnoria", "Callback.onCallFailed(): begin invoking");
		if (call != null) callback.onCallFailed(call, code, desc);
		else Log.e("Dalnoria", "Callback.onCallFailed(): call object not found!");
		Log.i("Dalnoria", "Callback.onCallFailed(): end invoking");
	}

	/**
	 * Flattens a JSON object into a string map with one entry per top-level key; malformed JSON
	 * throws JSONException to the caller.
	 */
	protected static Map<String, String> parseHeaders(String json) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject jObject = new JSONObject(json);
		Iterator<String> keys = jObject.keys();

		while( keys.hasNext() ){
			String key = keys.next();
			String value = jObject.getString(key);
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * True only when the primary ABI is exactly armeabi-v7a and the device model is not in the
	 * exemption list.
	 */
	protected static boolean isArmeabiV7() {
		List<String> exemptions = Arrays.asList("fake-device");
		if(Build.CPU_ABI.equals("armeabi-v7a") && !exemptions.contains(Build.MODEL))
			return true;
		else
			return false;
	}
	
	/**
	 * Headers arrive as JSON text; if they fail to parse, the stack trace is printed and the
	 * callback is not invoked for this event.
	 */
	void onSIPInfoReceived(String cid, String contentType, String subcontentType, String content, String headers) {
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
		}
		
		Log.i("Dalnoria", "Callback.onSIPInfoReceived(): begin invoking");
		if (call != null) {
			try {
				callback.onSIPInfoReceived(call, contentType, subcontentType, content, parseHeaders(headers));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else Log.e("Dalnoria", "Callback.onSIPInfoReceived(): call object not found!");
		Log.i("Dalnoria", "Callback.onSIPInfoReceived(): end invoking");
	}
	
	/**
	 * Same header handling as onSIPInfoReceived: unparsable headers skip the callback.
	 */
	void onMessageReceived(String cid, String content, String headers) {
		Call call;
		synchronized (calls) {
			call = calls.get(cid);
		}
		
		Log.i("Dalnoria", "Callback.onMessageReceived(): begin invoking");
		if (call != null) {
			try {
				callback.onMessageReceived(call, content, parseHeaders(headers));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else Log.e("Dalnoria", "Callback.onMessageReceived(): call object not found!");
		Log.i("Dalnoria", "Callback.onMessageReceived(): end invoking");
	}
	
	/***** incoming callbacks end *****/
	
	/***** private (native) methods *****/
	
	native String nativeGetVersion();
	
	native void nativeConnectAutoProtocol(String domain, int port);
	
	native void nativeConnectUsingBalancer(String balancerUrl);
	
	native void nativeConnectUsingBalancerWithRegion(String balancerUrl, int balancerRegion, boolean needPrefetch);
	
	native void nativeConnect(String domain, int port, int protocol);
	
	native void nativeDisconnect();
	
	native boolean startCall(String cid, String callee);
	
	native boolean disconnectCall(String cid, String wrapup);
	
	native boolean attachAudio(String cid);
	
	native boolean acceptCall(String cid, String headers);
	
	native boolean rejectCall(String cid, String reason);
	
	native void sendInfo(String cid, String contentType, String subcontentType, String content, String headers);
	
	native void sendMessage(String cid, String content, String headers);
	
	native void sendDTMF(String cid, int tone);
	
	native void setOutgoingVideoRotation(int rotation);
	
	/**
	 * Must run before a call's events arrive, since the event methods find calls only in this map;
	 * a later call with the same id replaces the earlier one.
	 */
	protected void registerCall(Call call) {
		synchronized (calls) {
			calls.put(call.getId(), call);
		}
	}
	
	/***** private (native) end *****/
	
	/***** callback from video processor *****/
	
	public void setVideoDisplay(SurfaceView view) {
		// Only the reference is kept; drawVideo reads it on every frame.
		videoView = view;
	}
	
	/**
	 * Reuses one ARGB_8888 bitmap and allocates a new one only when the size changes: 640x480
	 * frames keep one bitmap until a 1280x720 frame arrives. The returned bitmap is the one
	 * drawVideo paints.
	 */
	Bitmap getBitmap(int width, int height) {
		if (videoBitmap == null) {
			videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);			
		} else {
			if (videoBitmap.getWidth() != width || videoBitmap.getHeight() != height) {				
				videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}				
		}		
		return videoBitmap;
	}
	
	void drawVideo() {		 	
		// With no view set, frames are dropped.
		if (videoView == null) return;
		
		// The locked canvas must be posted back through the same holder. The frame is stretched to
		// the view's full size.
		// Without a created surface there is no canvas, and the frame is skipped.
		Canvas c = videoView.getHolder().lockCanvas();		
		if (c == null) return;
		c.drawBitmap(videoBitmap, null, new RectF(0, 0, videoView.getWidth(), videoView.getHeight()), null);			
		videoView.getHolder().unlockCanvasAndPost(c);		
	}

}
