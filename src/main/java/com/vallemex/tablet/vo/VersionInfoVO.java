/*
 * Carries a version check answer: a code, a message and an action.
 */
package com.vallemex.tablet.vo;

/**
 * 버전 정보 VO
 */
public class VersionInfoVO {

	public String code;
	public String message;
	public String action = "OK";

	public static VersionInfoVO newInstance() {
		return new VersionInfoVO();
	}

	/**
	 * Overwrites the default action with the given one, even when it is null; the no-argument
	 * factory keeps "OK".
	 */
	public static VersionInfoVO newInstance(String code, String action, String message) {

		VersionInfoVO vo = new VersionInfoVO();

		vo.code = code;
		vo.action = action;
		vo.message = message;

		return vo;
	}

	@Override
	public String toString() {
		return String.format("VersionInfoVO [code=%s, action=%s, message=%s]", code, action, message);
	}
}
