package workbench.db;

import java.sql.Connection;

/**<p>Stand-in for SQL Workbench/J's WbConnection, which no registry serves: wraps a JDBC connection.
 */
public class WbConnection
{
	private final Connection _connection;

	public WbConnection(final Connection con) {
		_connection = con;
	}

	public DbMetadata getMetadata() {
		return new DbMetadata(_connection);
	}
}
