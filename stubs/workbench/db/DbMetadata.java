package workbench.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**<p>Stand-in for SQL Workbench/J's DbMetadata, which no registry serves: hands on the JDBC metadata.
 */
public class DbMetadata
{
	private final Connection _connection;

	public DbMetadata(final Connection con) {
		_connection = con;
	}

	public DatabaseMetaData getJdbcMetaData() throws SQLException {
		return _connection.getMetaData();
	}
}
