/*
 * Base type that gives subclasses such as ItemVO public code and message fields.
 */
package com.vallemex.tablet.vo;

public abstract class AbstractVO {
	
	public String code;
	public String message;

}
