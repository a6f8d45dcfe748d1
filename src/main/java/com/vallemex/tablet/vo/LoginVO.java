/*
 * Holds a login id and password; create trims both and throws NullPointerException if either is
 * null, and toString shows the password only as asterisks.
 */
package com.vallemex.tablet.vo;

public class LoginVO {

	public String id;
	public String pw;

	private LoginVO (String id, String pw) {
		this.id = id;
		this.pw = pw;
	}
	
	public static LoginVO create(String id, String pw) throws NullPointerException{ 
		return new LoginVO (id.trim(), pw.trim());
	}
	
	@Override
	public String toString() {
		return String.format("LoginVO [id=%s, pw=%s]", id, pw == null ? null : "****");
	}

}
