/*
 * Lists the operations the host drives on one IRIS server: setup, per-namespace connections,
 * queries, metadata, source code, processes, locks, globals, users and maintenance jobs. The host
 * first hands in the Server, the config properties and a message listener, then calls jobs, and
 * ends with close. Many jobs take a namespace name and return a JDBC ResultSet that the caller
 * reads.
 */
package de.velvonia.core;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import workbench.db.DbMetadata;

/**<p>What the host calls on a database back end.
 */
public interface IDbManager
{
	/**
	 * Supplies the host, ports, credentials and listing switches. The host sets it before any job.
	 */
	void setServer(Server srv);
	/**
	 * Holds keys such as cache.loadNamespacesFromCPF, which make getNamespaces read the server's
	 * CPF file instead of querying the server.
	 */
	void setConfigProperties(Properties configProp);
	/**
	 * The listener receives errors through handle and parents any dialog through getParentComp.
	 */
	void addListener(IMessageListener l);
	void setClassLoader(ClassLoader cl, List<URL> drivers);
	void setVersion(String s);
	void connectToServer() throws Exception;
	/**
	 * close may be called twice in a row. After close or disconnect, getConnection opens a fresh
	 * connection.
	 */
	void close() throws Exception;
	void disconnect() throws SQLException;
	/**
	 * In IrisMgr one connection is kept at a time. Names differing only in case get the same
	 * object, and asking for another namespace closes the previous connection.
	 */
	Connection getConnection(String namespace) throws SQLException, InterruptedException;
	IConnectionDetail getConnectionDetail(String namespace) throws SQLException, InterruptedException;
	/**
	 * Unlike getConnection, this returns a separate connection that the caller owns and must
	 * close. Closing it leaves the cached one open.
	 */
	Connection getExclusivConnection(String namespace) throws Exception;
	/**
	 * Returns the server process id behind that connection. IrisMgr returns "" for null.
	 */
	String getJobID(Connection connection) throws Exception;
	DbMetadata getMetadata(String namespace) throws SQLException, InterruptedException;
	/**
	 * Runs in the Server's default namespace. On failure the SQLException's cause carries the
	 * server error code.
	 */
	ResultSet executeQuery(String sql) throws SQLException;
	/**
	 * Besides returning the text, IrisMgr stores the server version through
	 * Server.setServerversion.
	 */
	String getServerInfo() throws Exception;
	/**
	 * Filtered by the Server switches: system namespaces such as %SYS appear only with
	 * showSystemsNamespaces, and remote ones only with useRemoteNamespaces.
	 */
	Namespace[] getNamespaces() throws Exception;
	InputStream loadCpfFile() throws Exception;
	InputStream loadRemoteFileFromMgrDir(String filename) throws Exception;
	ResultSet getDatabaseList() throws Exception;
	String getSourceCode(String namespace, String filename) throws Exception;
	String getSourceCodeForClass(String namespace, String filename) throws Exception;
	String getExecutionPlan(Connection con, String namespace, String sql) throws Exception;
	ResultSet getSourceOfSQLView(String namespace, String viewName) throws Exception;
	ResultSet getIntersystemsTableColumn(String namespace, String schema, String tblname) throws Exception;
	ResultSet getIntersystemsIndexes(String namespace, String schema, String tblname) throws Exception;
	ResultSet getFieldSelectivity_Saved(String namespace, String schema, String tblname) throws Exception;
	ResultSet getFieldSelectivity_Calculate(String namespace, String schema, String tblname) throws Exception;
	/**
	 * Fills each DBTable in the namespace's schemas in place with its class name, extent size and
	 * columns.
	 */
	void doBulkLoadTableDetails(Namespace namespace) throws Exception;
	List<DBSourceItem> getRoutineList(String namespace, String filter) throws Exception;
	ResultSet getCachedQueryInfo(String namespace) throws Exception;
	String getCachedQueryInfoDetail(String namespace, String routine) throws Exception;
	/**
	 * System schemas such as %Dictionary are included only when showSystemsObjects is on.
	 */
	List<String> getSQLSchemas(String namespace) throws Exception;
	ResultSet getTriggers(String namespace, String schema, String tbl) throws Exception;
	/**
	 * This method and the create and update methods below take the caller's Connection rather than
	 * a namespace name. They run on whichever connection, cached or exclusive, is handed in.
	 */
	DBTrigger getDBTrigger(Connection con, String tblschema, String tblName, String triggerName) throws Exception;
	ResultSet getProcedureInfo(String namespace, String schema, String proc) throws Exception;
	ResultSet getProcessList() throws Exception;
	ResultSet getProcessVariables(String pid) throws Exception;
	String terminateProcess(String pid) throws Exception;
	/**
	 * Declared as Object; IrisMgr returns a ResultSet here.
	 */
	Object getConstraints(String selNamespace, String selSchema, String selTable) throws Exception;
	String tuneTable(String namespace, String table) throws Exception;
	String queryToTable(String namespace, String newTable, String sql) throws Exception;
	String purgeForTable(String namespace, String table) throws Exception;
	String purgeForRoutine(String namespace, String routine) throws Exception;
	/**
	 * IrisMgr returns null after a successful drop.
	 */
	String dropTable(String namespace, String table) throws Exception;
	Object rebuildIndices(String namespace, String tbl) throws Exception;
	ResultSet getClassList(String selNamespace) throws Exception;
	void fillClassInformation(String namespace, DefaultMutableTreeNode rootNode) throws Exception;
	String exportClass(File rootExportFolder, String fromNamespace, String classname) throws Exception;
	void importClass(File importFile, String namespace) throws Exception;
	void compileClasses(String clazz, String namespace) throws Exception;
	void deleteClass(String namespace, String id) throws Exception;
	String getClassSchemaURL(String namespace, String className) throws Exception;
	void createMappedTable(Connection con, String tblName, String toNamespace) throws Exception;
	void updateTableDesc(Connection con, DBTable tbl, String desc) throws Exception;
	void updateTableColumnDesc(Connection con, DBTable tbl, String colName, String desc) throws Exception;
	/**
	 * Fills tbl in place with its class name, storage type and the globals that hold its data,
	 * indices, ids and streams.
	 */
	void getStorageInfo(String selNamespace, DBTable tbl) throws Exception;
	ResultSet getGlobalList(String namespace) throws Exception;
	ResultSet getGlobalInfo(String selNamespace, String global, String pattern) throws Exception;
	/**
	 * Splits a $LISTBUILD string into its items as text. Null gives an empty list.
	 */
	List<String> getPiecesFromListBuild(String val) throws SQLException;
	ResultSet getLocks() throws Exception;
	ResultSet getLockDetail(String lockID) throws Exception;
	boolean deleteOneLock(String lockID) throws Exception;
	ResultSet getPStats(String namespace) throws Exception;
	/**
	 * enablePTools, clearPStats and disablePTools take no namespace, while getPStats reads
	 * statistics for one namespace.
	 */
	void enablePTools() throws Exception;
	void clearPStats() throws Exception;
	void disablePTools() throws Exception;
	List<DBUser> getUsers() throws Exception;
	List<DBRole> getRoles() throws Exception;
	ResultSet getSQLGatewayConnections() throws Exception;
}
