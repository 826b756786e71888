/*
 * Stand-in for JNative's org.xvolks.jnative.Type (JNative loads Windows DLLs and is not served):
 * the value types that the project's callers name.
 */
package org.xvolks.jnative;

public enum Type {
	INT, FLOAT
}
