/*
 * Holds one cache row as three public string fields, key, value and timestamp, which callers set
 * directly after getting an empty record from the static factory.
 */
package com.vallemex.tablet.db.cache;

import java.io.Serializable;

/**
 * 
 * CacheRecord
 * 
 */
public class CacheRecord implements Serializable{

	private static final long serialVersionUID = -360191661908874818L;

	public String key;
	
	public String value;
	
	public String timestamp;
	
	/**
	 * Generate CacheRecord
	 * @return
	 */
	public static CacheRecord newInstance() {
		return new CacheRecord();
	}
	
	private CacheRecord() {
	}

	@Override
	public String toString() {
	    return String.format("CacheRecord [key=%s, value=%s, timestamp=%s]",key, value, timestamp);
	}
}
