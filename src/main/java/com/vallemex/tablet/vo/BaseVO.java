/*
 * Empty base type, extended by the Parcelable VOs CollectionContentVO and LocalFileVO.
 */
package com.vallemex.tablet.vo;

public abstract class BaseVO {
	
}
