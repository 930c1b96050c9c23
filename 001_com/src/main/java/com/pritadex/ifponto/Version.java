/*
 * Release identifier and build timestamp strings for the module.
 */
package com.pritadex.ifponto;

public class Version {
	public static final String text = "6.6.3-r2664";
	public static final String date = "29/09/2020 11:21";
}
