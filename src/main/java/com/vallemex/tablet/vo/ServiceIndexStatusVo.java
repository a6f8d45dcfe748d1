/*
 * Pairs a service name with its index-building status text.
 */
package com.vallemex.tablet.vo;

/**
 * 서비스 별 인덱스 생성 상태 VO
 */
public class ServiceIndexStatusVo {

	public String serviceName;
	public String serivceStatus;

	private ServiceIndexStatusVo() {
	}

	/**
	 * Leaves both fields null for the caller to fill in.
	 */
	public static ServiceIndexStatusVo create() {
		return new ServiceIndexStatusVo();
	}

	/**
	 * Sets both fields in one step; the status goes into the field spelled serivceStatus.
	 */
	public static ServiceIndexStatusVo create(String serviceName, String status) {
		ServiceIndexStatusVo vo = new ServiceIndexStatusVo();
		
		vo.serviceName = serviceName;
		vo.serivceStatus = status;
		
		return vo;
	}

	@Override
	public String toString() {
		return String.format("ServiceIndexStatusVo [serviceName=%s, serivceStatus=%s]", serviceName, serivceStatus);
	}
}
