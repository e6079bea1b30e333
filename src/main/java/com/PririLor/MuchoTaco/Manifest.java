/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.PririLor.MuchoTaco;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.PririLor.MuchoTaco.permission.C2D_MESSAGE";
	}




}
