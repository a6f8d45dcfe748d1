package com.vallemex.tablet.vo;

/**
 * 각 서비스 별 연결의 상태를 나타내는 model
 */
public class ServiceStatusVO implements Cloneable {

	public int icon;
	public int indexStatus;
	public String prefix;
	public String serviceName;
	public String displayName;
	public boolean selected;

	private ServiceStatusVO(int icon, String prefix, String serviceName, String displayName, boolean selected) {

		this.icon = icon;
		this.prefix = prefix;
		this.serviceName = serviceName;
		this.displayName = displayName;
		this.selected = selected;
	}

	public static ServiceStatusVO create() {
		return new ServiceStatusVO(0, null, null, null, false);
	}

	public static ServiceStatusVO create(int icon, String prefix, String serviceName, String displayName, boolean selected) {
		return new ServiceStatusVO(icon, prefix, serviceName, displayName, selected);
	}

	/**
	 * indexStatus is not passed to create, so it is set on the copy afterwards. The other fields
	 * are shared by reference, not copied.
	 */
	@Override
	public ServiceStatusVO clone() {
		ServiceStatusVO copy = create(icon, prefix, serviceName, displayName, selected);
		copy.indexStatus = indexStatus;
		return copy;
	}

	@Override
	public String toString() {
		return String.format("AccountVO [icon=%s, prefix=%s, serviceName=%s, displayName=%s, indexStatus=%s, selected=%s]",
				icon, prefix, serviceName, displayName, indexStatus, selected);
	}
}
