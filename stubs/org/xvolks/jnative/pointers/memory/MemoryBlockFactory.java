/*
 * Stand-in for JNative's org.xvolks.jnative.pointers.memory.MemoryBlockFactory.
 */
package org.xvolks.jnative.pointers.memory;

public class MemoryBlockFactory {
	public static MemoryBlock createMemoryBlock(int size) {
		return new MemoryBlock(size);
	}
}
