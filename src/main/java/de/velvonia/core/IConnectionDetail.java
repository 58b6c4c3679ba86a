/*
 * Wraps one open connection, both as plain JDBC and as a WbConnection.
 */
package de.velvonia.core;

import java.sql.Connection;

import workbench.db.WbConnection;

public interface IConnectionDetail
{
	Connection getConnection();

	WbConnection getWbConnection();
}
