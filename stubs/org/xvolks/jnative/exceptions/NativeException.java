/*
 * Stand-in for JNative's org.xvolks.jnative.exceptions.NativeException: thrown when a DLL or
 * function has no stand-in, or when a disposed JNative is used.
 */
package org.xvolks.jnative.exceptions;

public class NativeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeException(String message) {
		super(message);
	}
}
