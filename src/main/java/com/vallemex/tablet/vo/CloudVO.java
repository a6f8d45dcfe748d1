/*
 * Serializable description of a cloud service entry: create sets the prefix, service name and
 * display name, while callers fill the categories array and the selected flag.
 */
package com.vallemex.tablet.vo;

import java.io.Serializable;
import java.util.Arrays;

public class CloudVO implements Serializable {

	private static final long serialVersionUID = 913330723948326278L;

	public String prefix;
	public String serviceName;
	public String displayName;
	public String[] categories;
	public boolean selected;

	public static CloudVO create(String prefix, String serviceName,
			String displayName) {

		CloudVO vo = new CloudVO();
		vo.prefix = prefix;
		vo.serviceName = serviceName;
		vo.displayName = displayName;

		return vo;
	}

	@Override
	public String toString() {

		// Only the first ten categories are printed, so a long array stays short in logs; null
		// categories print as null.
		return String.format("CloudVO [prefix=%s, serviceName=%s, displayName=%s, categories=%s]", prefix, serviceName, displayName, 
				(categories != null ? Arrays.asList(categories).subList(0, Math.min(categories.length, 10)) : null));
	}
}
