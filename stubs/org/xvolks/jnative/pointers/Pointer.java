/*
 * Stand-in for JNative's org.xvolks.jnative.pointers.Pointer: an int* or char* over a MemoryBlock,
 * written by the DLL stand-ins in JNative and read by the project's code.
 */
package org.xvolks.jnative.pointers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.memory.MemoryBlock;

public class Pointer {
	private byte[] _bytes;

	public Pointer(MemoryBlock block) {
		_bytes = block.getBytes();
	}

	public void setIntAt(int offset, int value) throws NativeException {
		memory().putInt(offset, value);
	}

	public int getAsInt(int offset) throws NativeException {
		return memory().getInt(offset);
	}

	/** writes a NUL-terminated string */
	public void setStringAt(int offset, String value) throws NativeException {
		byte[] b = value.getBytes();
		if (offset + b.length >= _bytes.length) {
			throw new NativeException("string of " + b.length + " bytes overflows the memory block");
		}
		System.arraycopy(b, 0, _bytes, offset, b.length);
		_bytes[offset + b.length] = 0;
	}

	/** the string up to the first NUL */
	public String getAsString() throws NativeException {
		int end = 0;
		while (end < memoryBytes().length && _bytes[end] != 0) {
			end++;
		}
		return new String(_bytes, 0, end);
	}

	public void dispose() throws NativeException {
		memoryBytes();
		_bytes = null;
	}

	private ByteBuffer memory() throws NativeException {
		return ByteBuffer.wrap(memoryBytes()).order(ByteOrder.LITTLE_ENDIAN);
	}

	private byte[] memoryBytes() throws NativeException {
		if (_bytes == null) {
			throw new NativeException("pointer is disposed");
		}
		return _bytes;
	}
}
