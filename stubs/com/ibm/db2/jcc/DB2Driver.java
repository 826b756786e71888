/*
 * Stand-in for the DB2 server that TestDB reaches (no DB2 server here): a JDBC driver under DB2's
 * class name that accepts jdbc:db2://host:port/database and hands on to H2 in MODE=DB2.
 */
package com.ibm.db2.jcc;

import standin.H2HandOnDriver;

public class DB2Driver extends H2HandOnDriver {
	static {
		register(new DB2Driver());
	}

	public DB2Driver() {
		super("jdbc:db2://", "DB2");
	}
}
