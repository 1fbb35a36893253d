/*
 * Contract for enums that expose an integer code through value().
 */
package com.dg.gtd.common.model.enums;

public interface BaseEnum {

	public int value();

}
