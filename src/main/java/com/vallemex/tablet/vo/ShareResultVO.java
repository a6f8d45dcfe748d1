/*
 * Carries the result of a share request: only the code is set at creation, and url, reason and the
 * two flags are assigned afterwards, the flags starting false.
 */
package com.vallemex.tablet.vo;

/**
 * Share 관련 응답 vo
 */
public class ShareResultVO {

	public String code;
	public String url;
	public String reason;
	public boolean isShared;	// 공유 설정 여부
	public boolean isPremium;

	private ShareResultVO(String code) {
		this.code = code;
	}

	public static ShareResultVO create(String code) {
		ShareResultVO vo = new ShareResultVO(code);
		return vo;
	}

	@Override
	public String toString() {
		return String.format("ShareResultVO [code=%s, url=%s, reason=%s, isShared=%s, isPremium=%s]",
				code, url, reason, isShared, isPremium);
	}
}
