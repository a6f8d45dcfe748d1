/*
 * Bundles the data for an account sign-up, built in one call by create.
 */
package com.vallemex.tablet.vo;

/**
 * 회원 가입 정보 VO
 */
public class SignupVO {

	public String id;
	public String pw;
	public String lastName;
	public String firstName;
	public String accountType;

	public static SignupVO create(String id, String pw, String lastName, String firstName, String accountType) {

		SignupVO signupVO = new SignupVO();

		signupVO.id = id;
		signupVO.pw = pw;
		signupVO.lastName = lastName;
		signupVO.firstName = firstName;
		signupVO.accountType = accountType;

		return signupVO;
	}

	@Override
	public String toString() {
		// The password is printed as "****" when set and as null when absent, so logging this
		// object never shows it.
		return String.format("SignupVO [id=%s, pw=%s, lastName=%s, firstName=%s, accountType=%s]",
				id, pw == null ? null : "****", lastName, firstName, accountType);
	}
}
