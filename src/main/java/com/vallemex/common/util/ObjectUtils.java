/*
 * Treats null, blank strings and empty maps, lists or object arrays as empty, and everything else
 * as not empty.
 */
package com.vallemex.common.util;

import java.util.List;
import java.util.Map;

public class ObjectUtils {
	public static boolean isEmpty( final Object s ){
		if ( s == null ){
			return true;
		} 
		else if ( (s instanceof String) && (((String) s).trim().length() == 0 ) ){
			return true;
		} 
		else if ( s instanceof Map ){
			return ((Map<?, ?>) s).isEmpty();
			
		} 
		else if ( s instanceof List ){
			return ((List<?>) s).isEmpty();
		} 
		else if ( s instanceof Object[] ){
			return (((Object[]) s).length == 0);
		}
		
		return false;
	}
}
