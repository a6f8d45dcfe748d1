/*
 * Holds a code, timeout, OAuth URL and session id; create sets only code, so timeout stays 0 and
 * the URL and session id stay null until callers assign them.
 */
package com.vallemex.tablet.vo;

public class OAuthServiceVO {

	public String code;
	public int timeout;
	public String oAuthUrl;
	public String oAuthSessionID;
	
	private OAuthServiceVO(String code) {
		
		this.code = code;
	}
	
	public static OAuthServiceVO create(String code) {
		
		return new OAuthServiceVO(code);
	}

	@Override
	public String toString() {

		return String
				.format("OAuthServiceVO [code=%s, timeout=%s, oAuthUrl=%s, oAuthSessionID=%s]",
						code, timeout, oAuthUrl, oAuthSessionID);
	}
	
}
