/*
 * Checked exception that carries a download state string, which getState returns; the private
 * no-argument constructor means outside callers must supply one.
 */
package com.calmetor.audioplayer;

public class OSDException extends Exception {
	private String state = "";

	@SuppressWarnings("unused")
	private OSDException() {

	}

	public OSDException(String state) {
		super();
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
