/*
 * Receives events about the server connection and about each Call; PhoneAPI invokes the call-level
 * methods after looking the Call up by id, passing SIP info and message headers already parsed
 * into a map.
 */
package com.dalnoria;

import java.util.Map;

public interface PhoneAPICallback {
	
	public void onConnectedToServer();
	
	public void onConnectionFailed(String reason);
	
	public void onConnectionClosed();
	
	public void onCallConnected(Call call);
	
	public void onCallFailed(Call call, int code, String desc);
	
	public void onCallDisconnected(Call call);
	
	public void onCallRinging(Call call);
		
	public void onCallStartAudio(Call call);
	
	public void onSIPInfoReceived(Call call, String contentType, String subcontentType, String content, Map<String, String> headers);
	
	public void onMessageReceived(Call call, String content, Map<String, String> headers);
	
	public void onCallAlerting(Call call);
}
