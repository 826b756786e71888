/*
 * Base of the stand-in JDBC drivers for the Oracle and DB2 servers that TestDB reaches (no such server here):
 * a driver accepts the URLs of its database kind and hands the connection on to an H2 in-memory database,
 * named as the URL's database, in H2's compatibility mode for that kind.
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class H2HandOnDriver implements Driver {
	private final String _prefix;
	private final String _mode;

	protected H2HandOnDriver(String prefix, String mode) {
		_prefix = prefix;
		_mode = mode;
	}

	protected static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(_prefix);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String database = url.substring(Math.max(url.lastIndexOf(':'), url.lastIndexOf('/')) + 1);
		if (database.isEmpty()) {
			throw new SQLException("no database name in " + url);
		}
		return new org.h2.Driver().connect("jdbc:h2:mem:" + database + ";MODE=" + _mode, info);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
