/*
 * Stand-in for JACOB's com.jacob.com.Variant: a COM argument or result value.
 */
package com.jacob.com;

public class Variant {
	private final Object _value;

	public Variant(Object value) {
		_value = value;
	}

	Object getValue() {
		return _value;
	}

	public int getInt() {
		// This stub turns any Number into an int, unlike JACOB, whose getInt throws unless the
		// Variant holds an int.
		return ((Number) _value).intValue();
	}

	@Override
	public String toString() {
		return String.valueOf(_value);
	}
}
