/*
 * Runs a watchdog loop that never ends. Every SleepTime seconds it asks SigarUtil.existProcess
 * whether a process named by the first argument is running, and if it is not, it starts the
 * command line given as the third argument, or the name plus ".exe" when that argument is absent.
 * After each check it prints the time of the next one. InterruptedException and IOException are
 * printed and the loop carries on.
 */
package com.caldalix.phy.mytools.ykt;

import com.caldalix.phy.util.SigarUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProcessTools
{

	public static void main( String[] args )
	{

		int params = args.length;

		// With fewer than two arguments there is no interval to use, so the program exits with
		// status 1.
		if ( params < 2 )
		{
			System.out.println( "parameters error." );
			System.out.println( "param help: myapp ProcessName SleepTime(s) [program.exe, include whole path]" );
			System.exit( 1 );
		}

		String processName = args[ 0 ];
		String exeName = processName + ".exe";
		if ( params >= 3 )
		{
			// The command is split on whitespace, so "app.exe -q" starts app.exe with the argument
			// -q.
			exeName = args[ 2 ];
		}
		// Converts seconds to milliseconds, so 30 becomes 30000.
		int interval = Integer.parseInt( args[ 1 ] ) * 1000;
		while ( true )
		{
			try
			{
				Thread.sleep( interval );
				// 启动的程序输出到本程序的控制台，不留未读的管道
				if ( !SigarUtil.existProcess( processName ) )
					new ProcessBuilder( exeName.trim().split( "\\s+" ) ).inheritIO().start();
				else
					System.out.println( "processName=" + processName + " exists." );

				Date today = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime( today );
				// The next check time is now plus the interval: with 30000 ms at 10:00:00, it
				// prints 10:00:30.
				cal.add( Calendar.MILLISECOND, interval );
				Date nextMonitorTime = cal.getTime();
				SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				System.out.println( "next monitor time is :" + format.format( nextMonitorTime ) + "" );
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

}
