/*
 * Test PhoneAPICallback that keeps every callback in call order in events.
 */
package com.dalnoria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Records each listener event as a list: the event's name, then its arguments.
 */
class RecordingListener implements PhoneAPICallback {
	
	/**
	 * Package-private so tests read it directly; it is never cleared, and PhoneAPITest gets a new
	 * listener in each setUp.
	 */
	final List<List<Object>> events = new ArrayList<List<Object>>();
	
	/**
	 * Arrays.asList gives a List whose equals matches any List with equal elements, such as the
	 * tests' event(...) values.
	 */
	private void add(Object... event) {
		events.add(Arrays.asList(event));
	}
	
	public void onConnectedToServer() { add("connected"); }
	public void onConnectionFailed(String reason) { add("failed", reason); }
	public void onConnectionClosed() { add("closed"); }
	public void onCallConnected(Call call) { add("callConnected", call); }
	public void onCallFailed(Call call, int code, String desc) { add("callFailed", call, code, desc); }
	public void onCallDisconnected(Call call) { add("callDisconnected", call); }
	public void onCallRinging(Call call) { add("ringing", call); }
	public void onCallStartAudio(Call call) { add("startAudio", call); }
	public void onSIPInfoReceived(Call call, String contentType, String subcontentType, String content, Map<String, String> headers) {
		add("info", call, contentType, subcontentType, content, headers);
	}
	public void onMessageReceived(Call call, String content, Map<String, String> headers) { add("message", call, content, headers); }
	/**
	 * None of PhoneAPITest's expected sequences contains "alerting".
	 */
	public void onCallAlerting(Call call) { add("alerting", call); }
}
