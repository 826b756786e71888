/*
 * Stand-in for JNative's org.xvolks.jnative.JNative (JNative loads Windows DLLs and is not served).
 * invoke() runs a Java stand-in of the named DLL function:
 *   dllfile.dll          maxNum(a, b, int* sum): returns the larger, writes a+b
 *   KsCardInterFace.dll  (the card machine) KS_Init(), KS_OpenPort(port, baud): 0;
 *                        KS_SignIn(int* shopId, char* shopName): 0 and writes the signed-in shop
 *   maclib.dll           Caculate_String_MAC(text, char* key, char* mac): writes a key and a MAC of the text
 * Any other DLL or function, or a disposed JNative, throws NativeException.
 */
package org.xvolks.jnative;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;

public class JNative {
	private final String _dllName;
	private final String _functionName;
	private final Map<Integer, Object> _parameters = new HashMap<Integer, Object>();
	private String _retVal;
	private boolean _disposed;

	public JNative(String dllName, String functionName) throws NativeException {
		_dllName = dllName;
		_functionName = functionName;
	}

	public void setRetVal(Type type) {
	}

	public void setParameter(int pos, int value) {
		_parameters.put(pos, String.valueOf(value));
	}

	public void setParameter(int pos, Type type, String value) {
		_parameters.put(pos, value);
	}

	public void setParameter(int pos, String value) {
		_parameters.put(pos, value);
	}

	public void setParameter(int pos, Pointer value) {
		_parameters.put(pos, value);
	}

	public String getDLLName() {
		return _dllName;
	}

	public String getFunctionName() {
		return _functionName;
	}

	public String getRetVal() {
		return _retVal;
	}

	public int getRetValAsInt() {
		return Integer.parseInt(_retVal);
	}

	public void dispose() throws NativeException, IllegalAccessException {
		_disposed = true;
	}

	public void invoke() throws NativeException, IllegalAccessException {
		if (_disposed) {
			throw new NativeException(_dllName + " " + _functionName + " is disposed");
		}
		String function = _dllName.toLowerCase() + ":" + _functionName;
		if ("dllfile.dll:maxNum".equals(function)) {
			int a = Integer.parseInt((String) _parameters.get(0));
			int b = Integer.parseInt((String) _parameters.get(1));
			pointer(2).setIntAt(0, a + b);
			_retVal = String.valueOf(Math.max(a, b));
		} else if ("kscardinterface.dll:KS_Init".equals(function)
				|| "kscardinterface.dll:KS_OpenPort".equals(function)) {
			_retVal = "0";
		} else if ("kscardinterface.dll:KS_SignIn".equals(function)) {
			pointer(0).setIntAt(0, 1);
			pointer(1).setStringAt(0, "card machine shop 1");
			_retVal = "0";
		} else if ("maclib.dll:Caculate_String_MAC".equals(function)) {
			String text = (String) _parameters.get(0);
			String key = DigestUtils.md5Hex(text).substring(0, 16).toUpperCase();
			pointer(1).setStringAt(0, key);
			pointer(2).setStringAt(0, DigestUtils.md5Hex(key + text).substring(0, 16).toUpperCase());
			_retVal = "0";
		} else {
			throw new NativeException("no stand-in for " + _dllName + " " + _functionName);
		}
	}

	private Pointer pointer(int pos) throws NativeException {
		Object p = _parameters.get(pos);
		if (!(p instanceof Pointer)) {
			throw new NativeException("parameter " + pos + " of " + _functionName + " must be a pointer");
		}
		return (Pointer) p;
	}
}
