/*
 * Stand-in for the Oracle server that TestDB reaches (no Oracle server here): a JDBC driver under Oracle's
 * class name that accepts jdbc:oracle:thin:@host:port:database and hands on to H2 in MODE=Oracle.
 */
package oracle.jdbc.driver;

import standin.H2HandOnDriver;

public class OracleDriver extends H2HandOnDriver {
	static {
		register(new OracleDriver());
	}

	public OracleDriver() {
		super("jdbc:oracle:thin:@", "Oracle");
	}
}
