// Stand-in for the Cloudscape JDBC driver (com.ihost.cs.jdbc.CloudscapeDriver, not served): a java.sql.Driver
// that registers itself and hands each jdbc:cloudscape:X URL to Apache Derby as jdbc:derby:X.
package com.ihost.cs.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class CloudscapeDriver implements Driver {
	static final String PREFIX = "jdbc:cloudscape:";

	static {
		try {
			DriverManager.registerDriver(new CloudscapeDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String toDerby(String url) {
		return "jdbc:derby:" + url.substring(PREFIX.length());
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return DriverManager.getConnection(toDerby(url), info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return DriverManager.getDriver(toDerby(url)).getPropertyInfo(toDerby(url), info);
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
