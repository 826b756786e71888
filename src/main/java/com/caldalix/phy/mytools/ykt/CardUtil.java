/*
 * Calls functions exported by native DLLs through JNative and reduces each native int result to a
 * boolean. Each method creates a JNative handle for one function in the shared static field, sets
 * an INT return type, passes parameters by index, invokes the function, reads the result and then
 * disposes the handle. dlltest counts a positive return as success, while KS_Init, KS_OpenPort and
 * KS_SignIn count only 0 as success. NativeException and IllegalAccessException are printed and
 * leave the result false. main loads the two DLLs by absolute path and then calls dlltest, KS_Init
 * and KS_OpenPort in that order.
 */
package com.caldalix.phy.mytools.ykt;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class CardUtil
{
	/**
	 * Holds the handle of whichever native call ran last; every method overwrites it before use,
	 * so it carries no state from one call to the next.
	 */
	private static JNative _DllCardInterface = null;

	private static final Logger _logger = LogManager.getLogger( CardUtil.class );

	public static void main( String[] args )
	{
		System.load( "C:\\+work\\c\\test4\\bin\\Release\\dllfile.dll" );
		System.load( "C:\\+work\\c\\test4\\bin\\Release\\KsCardInterFace.dll" );

		System.out.println( "call cardinterface:maxNum() = [" + dlltest() + "]" );

		System.out.println( "call cardinterface:KS_Init() = [" + KS_Init() + "]" );

		System.out.println( "call cardinterface:KS_OpenPort() = [" + KS_OpenPort( 100, 19200 ) + "]" );
	}

	public static boolean dlltest()
	{
		boolean returnValue = false;
		Pointer sumValue = null;
		try
		{
			// A 36-byte native block is passed as the third argument, and the native code writes
			// the value that is later read back at offset 0.
			sumValue = new Pointer( MemoryBlockFactory.createMemoryBlock( 36 ) );

			_DllCardInterface = new JNative( "dllfile.dll", "maxNum" );
			_DllCardInterface.setRetVal( Type.INT );
			// The i++ indexes assign positions 0, 1 and 2, so the argument order must match the
			// native signature: 3, 9, then the pointer.
			int i = 0;
			_DllCardInterface.setParameter( i++, Type.INT, String.valueOf( 3 ) );
			_DllCardInterface.setParameter( i++, Type.INT, String.valueOf( 9 ) );
			_DllCardInterface.setParameter( i++, sumValue );

			_DllCardInterface.invoke();

			System.out.println( "dll_file.maxNum=[" + _DllCardInterface.getRetValAsInt() + "]" );

			System.out.println( "sumValue=[" + sumValue.getAsInt( 0 ) + "]" );

			// A positive return counts as success: a return of 9 gives true, while 0 or a negative
			// value gives false.
			if ( _DllCardInterface.getRetValAsInt() > 0 )
				returnValue = true;

			_DllCardInterface.dispose();
		}
		catch ( NativeException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Freeing the block in finally releases its native memory even when invoke throws.
			if ( sumValue != null )
			{
				try
				{
					sumValue.dispose();
				}
				catch ( NativeException e )
				{
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}

	/**
	 * 餐充机初始化
	 * 
	 * @return
	 */
	public static boolean KS_Init()
	{
		boolean returnValue = false;
		try
		{
			_DllCardInterface = new JNative( "KsCardInterFace.dll", "KS_Init" );
			_DllCardInterface.setRetVal( Type.INT );
			_DllCardInterface.invoke();

			System.out.println( "_DllCardInterface.KS_Init=[" + _DllCardInterface.getRetValAsInt() + "]" );

			// Here 0 means success, which is the opposite of the rule dlltest uses.
			if ( _DllCardInterface.getRetValAsInt() == 0 )
				returnValue = true;

			_DllCardInterface.dispose();
		}
		catch ( NativeException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Passes the port and baud rate as two native ints (main passes 100 and 19200) and returns
	 * true only when the function returns 0.
	 */
	public static boolean KS_OpenPort( int port, int baud )
	{
		boolean returnValue = false;
		try
		{

			_DllCardInterface = new JNative( "KsCardInterFace.dll", "KS_OpenPort" );

			int i = 0;
			_DllCardInterface.setParameter( i++, Type.INT, String.valueOf( port ) );
			_DllCardInterface.setParameter( i++, Type.INT, String.valueOf( baud ) );

			_logger.debug( "调用的DLL文件名为：" + _DllCardInterface.getDLLName() );
			_logger.debug( "调用的方法名为：" + _DllCardInterface.getFunctionName() );

			_DllCardInterface.setRetVal( Type.INT );

			_DllCardInterface.invoke();

			if ( _DllCardInterface.getRetValAsInt() == 0 )
				returnValue = true;
		}
		catch ( NativeException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		finally
		{

			// Disposing in finally releases the handle even when invoke or the parameter setup
			// throws.
			if ( _DllCardInterface != null )
			{
				try
				{
					_DllCardInterface.dispose();
				}
				catch ( NativeException e )
				{
					e.printStackTrace();
				}
				catch ( IllegalAccessException e )
				{
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}

	/**
	 * Gives the native function two output buffers, 10 bytes for the ID and 100 bytes for the
	 * name, and prints their contents only when it returns 0.
	 */
	public static boolean KS_SignIn()
	{
		boolean returnValue = false;
		Pointer nShopID = null;
		Pointer sShopName = null;
		try
		{
			_DllCardInterface = new JNative( "KsCardInterFace.dll", "KS_SignIn" );
			_DllCardInterface.setRetVal( Type.INT );

			nShopID = new Pointer( MemoryBlockFactory.createMemoryBlock( 10 ) );
			sShopName = new Pointer( MemoryBlockFactory.createMemoryBlock( 100 ) );
			int i = 0;
			_DllCardInterface.setParameter( i++, nShopID );
			_DllCardInterface.setParameter( i++, sShopName );

			_logger.debug( "调用的DLL文件名为：" + _DllCardInterface.getDLLName() );
			_logger.debug( "调用的方法名为：" + _DllCardInterface.getFunctionName() );

			_DllCardInterface.invoke();

			// getRetVal gives the result as text, so it is parsed back to an int before the zero
			// test.
			int rt = Integer.parseInt( _DllCardInterface.getRetVal() );
			if ( rt == 0 )
			{
				returnValue = true;
				System.out.println( "shopID=[" + nShopID.getAsInt( 0 ) + "]" );
				System.out.println( "shopName=[" + sShopName.getAsString() + "]" );
			}
		}
		catch ( NativeException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( _DllCardInterface != null )
			{
				try
				{
					// Each buffer is freed only if it was allocated, and both are freed before the
					// handle.
					if ( nShopID != null )
						nShopID.dispose();
					if ( sShopName != null )
						sShopName.dispose();
					_DllCardInterface.dispose();
				}
				catch ( NativeException e )
				{
					e.printStackTrace();
				}
				catch ( IllegalAccessException e )
				{
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}
}
