/*
 * Checks database connectivity from the command line by opening a JDBC connection to Oracle or DB2
 * and printing the server's current time. main only checks the argument count and dispatches; each
 * test method loads its driver, builds its own URL and reports any exception instead of
 * rethrowing.
 */
package com.caldalix.phy.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class TestDB
{

	public static void main( String[] args )
	{
		int params = args.length;

		// Arguments beyond six are ignored; fewer ends the process with status 1.
		if ( params < 6 )
		{
			System.out.println( "parameters error." );
			System.out.println( "param help: ServerType ServerIP Port DatabaseName Username Password" );
			System.out.println( "param help: ServerType is oracle or db2" );
			System.exit( 1 );
		}

		// The type match ignores case; an unknown type matches neither branch and the program ends
		// without output.
		if ( "oracle".equals( args[ 0 ].toLowerCase() ) )
			testOracle( args[ 1 ], args[ 2 ], args[ 3 ], args[ 4 ], args[ 5 ] );

		if ( "db2".equals( args[ 0 ].toLowerCase() ) )
			testDB2( args[ 1 ], args[ 2 ], args[ 3 ], args[ 4 ], args[ 5 ] );

	}

	private static void testOracle( String serverIP, String port, String databaseName, String username, String password )
	{
		Connection conn = null;

		try
		{
			Class.forName( "oracle.jdbc.driver.OracleDriver" );

			// Example: host db1, port 1521, name ORCL gives jdbc:oracle:thin:@db1:1521:ORCL.
			conn = DriverManager.getConnection( "jdbc:oracle:thin:@" + serverIP + ":" + port + ":" + databaseName,
					username, password );

			Statement statement = conn.createStatement();

			String testSQL = "select to_char(sysdate,'yyyymmdd hh24:mi:ss') from dual";

			ResultSet rs = statement.executeQuery( testSQL );
			rs.next();

			System.out.println( "Oracle is ok. Oracle Server Time is " + rs.getString( 1 ) );

			rs.close();
			statement.close();
			conn.close();

		}
		catch ( Exception e )
		{
			System.out.println( "oracle database connect failed." );
			e.printStackTrace();
		}
	}

	private static void testDB2( String serverIP, String port, String databaseName, String username, String password )
	{
		Connection conn = null;
		try
		{
			Class.forName( "com.ibm.db2.jcc.DB2Driver" );

			conn = DriverManager.getConnection( "jdbc:db2://" + serverIP + ":" + port + "/" + databaseName, username,
					password );

			Statement statement = conn.createStatement();
			String testSQL = "SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1";
			ResultSet rs = statement.executeQuery( testSQL );
			rs.next();
			System.out.println( "DB Server Time is " + rs.getString( 1 ) );
			rs.close();
			statement.close();
			conn.close();

		}
		catch ( Exception e )
		{
			// A missing driver, a failed login and a failed query all print this same message.
			System.out.println( "db2 database connect failed." );
			e.printStackTrace();
		}
	}
}
