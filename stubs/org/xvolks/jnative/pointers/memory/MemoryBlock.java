/*
 * Stand-in for JNative's org.xvolks.jnative.pointers.memory.MemoryBlock: a block of Java memory.
 */
package org.xvolks.jnative.pointers.memory;

public class MemoryBlock {
	private final byte[] _bytes;

	MemoryBlock(int size) {
		_bytes = new byte[size];
	}

	public byte[] getBytes() {
		return _bytes;
	}
}
