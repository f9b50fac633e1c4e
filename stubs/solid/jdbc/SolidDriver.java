// Stand-in for the database's JDBC driver (class solid.jdbc.SolidDriver), which the host provides
// in production. It accepts jdbc:solid://HOST:PORT/USER/PASSWORD and hands the connection on to
// the H2 server that plays the database on HOST:PORT (see stubs/start-host).
package solid.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SolidDriver implements Driver {

	private static final String PREFIX = "jdbc:solid://";
	private static final String DATABASE = "solid";	// H2 database that start-host creates

	static {
		try {
			DriverManager.registerDriver(new SolidDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		// HOST:PORT/USER/PASSWORD; the password is everything after the user
		String[] parts = url.substring(PREFIX.length()).split("/", 3);
		if (parts.length < 3)
			throw new SQLException("Expected " + PREFIX + "HOST:PORT/USER/PASSWORD");
		Properties h2Info = new Properties();
		h2Info.putAll(info);
		h2Info.setProperty("user", parts[1]);
		h2Info.setProperty("password", parts[2]);
		return new org.h2.Driver().connect("jdbc:h2:tcp://" + parts[0] + "/" + DATABASE, h2Info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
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
