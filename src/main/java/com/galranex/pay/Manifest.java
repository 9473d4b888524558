/*
 * Holds one permission-name string constant, JPUSH_MESSAGE, inside a nested permission class.
 */
package com.galranex.pay;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.galranex.pay.permission.JPUSH_MESSAGE";
	}
}
