/*
 * Holds one custom permission name as a string constant inside a nested permission class.
 */
package com.dg.gtd.toodledo.demo;

public final class Manifest
{

	public static final class permission
	{
		public static final String PRIVATE_PROVIDERS="dgt.toodledo.permission.PRIVATE_PROVIDERS";

	}
}
