package com.dalnoria;

/**
 * A call known to PhoneAPI's registry by its id.
 */
public class Call {
	
	private String id;
	
	public Call(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
}
