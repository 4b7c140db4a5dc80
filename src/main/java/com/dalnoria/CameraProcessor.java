package com.dalnoria;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

/**
 * Drives the device camera for outgoing video: start() opens it and starts its preview, stop()
 * stops the preview and releases it.
 */
public class CameraProcessor {
	
	private static CameraProcessor processorInst = null;
	
	Camera camera = null;
	
	public static synchronized CameraProcessor instance() {
		if (processorInst == null) {
			processorInst = new CameraProcessor();
		}
		return processorInst;
	}
	
	private CameraProcessor() {
	}
	
	synchronized void start() {
		if (camera != null) return;
		try {
			camera = Camera.open();
			// The preview runs into an off-screen texture, so no view is needed.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			Log.i("Dalnoria", "Camera preview started");
		} catch (Exception e) {
			Log.e("Dalnoria", "CameraProcessor.start(): unable to open the camera, " + e.getMessage(), e);
			if (camera != null) camera.release();
			camera = null;
		}
	}
	
	synchronized void stop() {
		if (camera == null) return;
		camera.stopPreview();
		camera.release();
		camera = null;
		Log.i("Dalnoria", "Camera released");
	}
}
