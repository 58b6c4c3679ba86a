package de.velvonia.core;

import java.sql.Connection;
import java.sql.SQLException;

import workbench.db.DbMetadata;
import workbench.db.WbConnection;

/**<p>Holds one connection and the catalog (namespace) it was opened for.
 */
public abstract class AbstractConnectionDetail implements IConnectionDetail
{
	private Connection _connection;
	private String _catalog;

	public void setConnection(final Connection con) {
		_connection = con;
	}

	public Connection getConnection() {
		return _connection;
	}

	public void setCatalog(final String catalog) {
		_catalog = catalog;
	}

	public String getCatalog() {
		return _catalog;
	}

	/** Closes the connection; harmless when there is none. */
	public void close() throws SQLException {
		if (_connection != null) _connection.close();
	}

	public WbConnection getWbConnection() {
		return new WbConnection(_connection);
	}

	public DbMetadata getMetadata() {
		return getWbConnection().getMetadata();
	}
}
