/*
 * Connects a database tool to an InterSystems IRIS server and answers its questions about
 * namespaces, SQL schemas and tables, routines and classes, processes, locks, globals, users and
 * roles. It uses JDBC, the IRIS native API and, for source documents, the server's Atelier REST
 * interface over HTTP. One cached connection detail holds a single connection bound to one
 * namespace. Each call that names a different namespace closes that connection and opens a new
 * one, so calls for different namespaces keep swapping it. Connections come from the stored server
 * credentials, or from a Swing login dialog when the user or password is blank. setServer, and
 * setConfigProperties for getNamespaces, must be called first.
 */
package de.velvonia;

import com.intersystems.jdbc.IRIS;
import com.intersystems.jdbc.IRISConnection;
import com.intersystems.jdbc.IRISDriver;
import com.intersystems.jdbc.IRISObject;
import com.intersystems.jdbc.ListReader;
import com.intersystems.jdbc.OutStream;

import de.velvonia.core.AbstractConnectionDetail;
import de.velvonia.core.IConnectionDetail;
import de.velvonia.core.IDbManager;
import de.velvonia.core.IMessageListener;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;
import org.jdesktop.swingx.auth.PasswordStore;
import org.jdesktop.swingx.auth.UserNameStore;

import us.monoid.json.JSONArray;
import us.monoid.web.JSONResource;
import us.monoid.web.Resty;

import workbench.db.DbMetadata;

/**<p>IRIS database manager.
 *
 */
public final class IrisMgr implements IDbManager 
{
	/**
	 * The one cached connection detail. It is null when nothing is open, and it is replaced
	 * whenever a namespace other than its catalog is requested.
	 */
	private ISysIrisConnectionDetail _connectionInfo;
	private IMessageListener _messageListener;
	private ClassLoader _myDriverClassLoader;
	private Server _myserver;
	private String _version;
	private Properties _configProperties;

	/**
	 * Server install directory, filled lazily by initSrvConstants; once set it always ends with
	 * _serverSeparator.
	 */
	private String _installDirectory;
	/**
	 * Path separator inferred from the install directory: a backslash if the path contains one,
	 * otherwise a slash.
	 */
	private String _serverSeparator;

	/**
	 * Runs its body only once per instance, because of the null check. It needs _connectionInfo to
	 * hold an open connection with its IRIS object, so callers open a connection first. Example:
	 * "/usr/irissys" gives separator "/" and becomes "/usr/irissys/", while
	 * "C:\InterSystems\IRIS\" is kept as it is.
	 */
	private void initSrvConstants() throws Exception {
		if(_installDirectory== null){
			_installDirectory = _connectionInfo.getIRIS().classMethodString("%SYSTEM.Util", "InstallDirectory");
			_serverSeparator = _installDirectory.contains("\\") ? "\\" : "/";
			if (!_installDirectory.endsWith(_serverSeparator)) _installDirectory += _serverSeparator;
		}
	}
	
	public void setServer(final Server srv)
	{
		_myserver = srv;
	}
	
	/**
	 * Hands the cached detail to IrisMgrUtil for closing and then clears the field, so the next
	 * connection request opens a new connection; does nothing when no detail is cached.
	 */
	public void close() throws Exception 
	{
		printMSG("IrisMgr.close");
		if (_connectionInfo == null) return;
		printMSG("IrisMgr.close");
		IrisMgrUtil.closeConnections(_connectionInfo);
		_connectionInfo = null;	
	}

	/**
	 * Runs on the default namespace, so it may switch the shared connection. The Statement is not
	 * closed here, because the returned result set depends on it. Any failure, including a
	 * canceled login dialog, is wrapped in an SQLException.
	 */
	public ResultSet executeQuery(final String sql) throws SQLException {
		printMSG("IrisMgr.executeQuery");
		
		try {
			Connection dbconnection = getConnection(_myserver.getDefaultNamespace());
			final Statement stat = dbconnection.createStatement();
			return stat.executeQuery(sql);
			
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * The getConnection call only binds the shared detail to the namespace, so the metadata read
	 * next belongs to that namespace.
	 */
	public DbMetadata getMetadata(final String namespace) throws SQLException , InterruptedException{
		getConnection(namespace);
		return _connectionInfo.getMetadata();
	}
	
	/**
	 * Shorthand for the server's default namespace.
	 */
	private IRISConnection getConnection() throws SQLException , InterruptedException{
		return getConnection(_myserver.getDefaultNamespace());
	}
	
	/**
	 * The cast holds because createConnection and showLoginDialog both return an IRISConnection.
	 */
	@Override
	public IRISConnection getConnection(final String namespace) throws SQLException , InterruptedException{
		ISysIrisConnectionDetail info = getISysIrisCacheConnectionInfo(namespace);
		return (IRISConnection) info.getConnection();
	}
	
	public IConnectionDetail getConnectionDetail(final String namespace) throws SQLException , InterruptedException{
		return getISysIrisCacheConnectionInfo(namespace);
	}
	
	/**
	 * Cache rule: the detail is reused when it has a connection that is still open and its catalog
	 * equals the namespace, ignoring case. Example: cached "USER" and request "user" is a hit. A
	 * request for "%SYS" closes the USER connection and opens a new one, so result sets obtained
	 * earlier on the old connection should not be relied on afterwards.
	 */
	private ISysIrisConnectionDetail getISysIrisCacheConnectionInfo(final String namespace)
		throws SQLException , InterruptedException
	{
		if(_connectionInfo!=null)
		{
			if(_connectionInfo.getConnection() !=null && namespace.equalsIgnoreCase(_connectionInfo.getCatalog()) && !_connectionInfo.getConnection().isClosed()) 
			{
				printMSG("[CACHE HIT!] public IrisMgr.getConnection NS="+namespace);
				return _connectionInfo;
			}
			else
			{
				printMSG(" >> CHANGE NAMESPACE (getISysIrisCacheConnectionInfo) [CLOSE OLD CON] [Current:"+_connectionInfo.getCatalog()+"][Requested: "+namespace+"]");
				IrisMgrUtil.closeConnections(_connectionInfo);
				_connectionInfo=null;
			}
		}
		// The namespace is appended directly, so the server URL must end exactly where the
		// namespace part of the JDBC URL begins.
		final String url = _myserver.getUrl()+namespace;
					
		Connection c =null;
		
		// The new detail is stored before connecting, so it replaces the old one even if the
		// dialog or the connect throws.
		_connectionInfo = new ISysIrisConnectionDetail();
		if(isLoginDialogNeeded()){
			c = showLoginDialog(url,_myserver);
		}else{
			c = createConnection(url);
		}
		// Setting the connection also builds the IRIS native object, which getIRIS and the class
		// method calls depend on.
		_connectionInfo.setCatalog(namespace);
		_connectionInfo.setConnection(c);	
		return _connectionInfo;
	}
	
	/**
	 * Writes the user and the plain password, decoded when the server marks it as encoded, into
	 * the server's Properties and connects through a new IRISDriver. acceptsURL rejects a URL of
	 * the wrong form before any connect attempt. A null result from connect is turned into an
	 * SQLException. Other exceptions are wrapped, while SQLExceptions pass through unchanged.
	 */
	private IRISConnection createConnection(final String driverUrl)
		throws SQLException
	{
		try {
			Properties props = _myserver.getProperties();
			props.put("user",_myserver.getUser());
			String pwd = _myserver.isPwdIsEncoded() ? CPwdCoder.decode(_myserver.getPasswd()) : _myserver.getPasswd();
			props.put("password", pwd);
			
			IRISDriver driver = new IRISDriver();
			
			if(! driver.acceptsURL(driverUrl)) {
				throw new SQLException("url '" + driverUrl + "' is not accepted from driver");
			}

			final IRISConnection retCon = (IRISConnection)driver.connect(driverUrl,props);
			if (retCon == null) 
				throw new SQLException("connect with url '" + driverUrl + "' throws no error, nevertheless the driver can't create a connection..."); 

		return retCon;
		}
		catch (Exception e) {
			if(e instanceof SQLException)
				throw (SQLException)e;
            else
            	throw new SQLException(e);
		}	
	}
		
	/**
	 * Trace output goes to standard output and not to the message listener.
	 */
	private void printMSG(String msg){
		System.out.println("[" + Thread.currentThread() + "][" + this.getClass().getName() +"]" + msg );
	}

	public void setVersion(String s){
		 _version = s;
	}
	
	/**
	 * Closes the detail directly instead of going through IrisMgrUtil; like close, it leaves no
	 * cached detail behind.
	 */
	public void disconnect() throws SQLException 
	{
		printMSG("IrisMgr.disconnect");
		if (_connectionInfo == null) return;
		
		_connectionInfo.close();
		_connectionInfo = null;	
	}
	
	/**
	 * Fetches one document, given with its extension, from the Atelier REST API using basic
	 * authentication. A non-empty result.status is returned in place of the source. Otherwise each
	 * element of result.content becomes one line ending in a newline. Exceptions while reading the
	 * JSON are not thrown: their message is returned as the result.
	 */
	public String getSourceCode(final String namespace,final String filename) throws Exception 
	{
		printMSG("IrisMgr.getSourceCode");
		
		final String user = _myserver.getUser();
		final String pwd = _myserver.isPwdIsEncoded() ? CPwdCoder.decode( _myserver.getPasswd()) : _myserver.getPasswd();
		
		//e.g. http://localhost:52773/api/atelier/v2/Productive%20Namespace/doc/Inspect.HomeController.cls
		String url = "http://" + _myserver.getIP() + ":" + _myserver.getWebserverport() + "/api/atelier/v2/" + namespace + "/doc/" + filename ;
		// Escapes every percent sign in the whole URL so that URI parsing accepts system names.
		// Example: namespace "%SYS" becomes "%25SYS", and "%Library.String.cls" becomes
		// "%25Library.String.cls".
		url=url.replaceAll("%", "%25");
		
		URI uri = new URI(url); 
		
		Resty r = new Resty(); 
		r.authenticate(uri, user, pwd.toCharArray()); 

		JSONResource res = r.json(uri);	
		
			// Status and content are read inside the try, so a missing or mistyped field also ends
			// up as a returned message.
			try {
				String resultStatus = (String) res.get("result.status");
				if (!resultStatus.isEmpty()) {
					return resultStatus;
				} else {
					JSONArray lines = (JSONArray) res.get("result.content");
					StringBuilder sourceCode = new StringBuilder();
					for (int i = 0; i < lines.length(); i++) {

						sourceCode.append(lines.get(i).toString()).append("\n");

					}
					return sourceCode.toString();
				}

			} catch (Exception e) {
				return e.getMessage();
			}
		
			
	}
	
	
	/**
	 * Same request and result handling as getSourceCode, except that ".cls" is appended. Pass a
	 * class name without the extension, such as "Inspect.HomeController".
	 */
	public String getSourceCodeForClass(final String namespace,final String filename) throws Exception 
	{
		printMSG("IrisMgr.getSourceCodeForClass");
		
		final String user = _myserver.getUser();
		final String pwd = _myserver.isPwdIsEncoded() ? CPwdCoder.decode( _myserver.getPasswd()) : _myserver.getPasswd();
		
		String url = "http://" + _myserver.getIP() + ":" + _myserver.getWebserverport() + "/api/atelier/v2/" + namespace + "/doc/" + filename + ".cls";
		url=url.replaceAll("%", "%25");
		
		URI uri = new URI(url); 
		
		Resty r = new Resty(); 
		r.authenticate(uri, user, pwd.toCharArray()); 

		JSONResource res = r.json(uri);

		try {
			String resultStatus = (String) res.get("result.status");
			if (!resultStatus.isEmpty()) {
				return resultStatus;
			} else {
				JSONArray lines = (JSONArray) res.get("result.content");
				StringBuilder sourceCode = new StringBuilder();
				for (int i = 0; i < lines.length(); i++) {

					sourceCode.append(lines.get(i).toString()).append("\n");

				}
				return sourceCode.toString();
			}

		} catch (Exception e) {
			return e.getMessage();
		}

	}
		
	public String getExecutionPlan(Connection con,String namespace, String sql)  throws  Exception  
	{
		printMSG("IrisMgr.getExecutionPlan");
		return "";
		
	}
 	
	/**
	 * Opens a separate connection that neither uses nor replaces the cached one; the caller owns
	 * it and must close it.
	 */
	public Connection getExclusivConnection(final String namespace) throws Exception
	{
		printMSG("IrisMgr.getExclusivConnection");
		final String url = _myserver.getUrl()+namespace;
		Connection con = null;
		if(isLoginDialogNeeded()){
			con = showLoginDialog(url,_myserver);
		}else{
			con = createConnection(url);
		}
		return con;
	}

	/**
	 * Returns the server job ID of an IRIS connection, or an empty string for any other Connection
	 * type.
	 */
	public String getJobID(Connection connection) throws Exception 
	{
		if (connection instanceof IRISConnection) {
			return ((IRISConnection) connection).getIRISJobID();
		}
		return "";
	}

	
	/**
	 * Builds a four-line text from the JDBC metadata of the default namespace. As a side effect it
	 * stores "major.minor" in the server config; for example, major 2023 and minor 1 give
	 * "2023.1".
	 */
	public String getServerInfo() throws Exception {
		printMSG("IrisMgr.getServerInfo");
		IRISConnection dbconnection = getConnection();
		DatabaseMetaData md = dbconnection.getMetaData();
		StringBuilder retValue = new StringBuilder();
		retValue.append("Database: ").append(md.getDatabaseProductName()).append('\n');
		retValue.append("DB Version: ").append(md.getDatabaseProductVersion()).append('\n');
		retValue.append("DriverName: ").append(md.getDriverName()).append(" ").append(" (Version: ").append(md.getDriverVersion()).append(")\n");
		retValue.append("URL: ").append(md.getURL());
		//we collect some server data
		_myserver.setServerversion(md.getDatabaseMajorVersion() + "." +  md.getDatabaseMinorVersion());
		
		return retValue.toString();

	}

	/**
	 * The source is chosen by the config property cache.loadNamespacesFromCPF, which is matched
	 * case-insensitively against "true" and defaults to "false". Otherwise the namespaces come
	 * from a server query.
	 */
	public Namespace[] getNamespaces() throws Exception {
		printMSG("IrisMgr.getNamespaces");
		
		List<Namespace> namespaces = new ArrayList<Namespace>(); 

		boolean loadNameSpacesViaCPF = _configProperties.getProperty("cache.loadNamespacesFromCPF","false").equalsIgnoreCase("true"); 
		if(loadNameSpacesViaCPF){
			
			InputStream inStream = loadCpfFile();
			
			// The server file was turned into bytes with the platform charset, and
			// InputStreamReader decodes with that same default.
			final char[] buffer = new char[1024];
			final StringBuilder cpfFileContent = new StringBuilder();
			try (Reader in = new InputStreamReader(inStream)) {
				for (;;) {
					int rsz = in.read(buffer, 0, buffer.length);
					if (rsz < 0) {
						break;
					}
					cpfFileContent.append(buffer, 0, rsz);
				}
			}
			
			BufferedReader reader = new BufferedReader(new StringReader(cpfFileContent.toString()));
			String[] elements;
			
			// CPF parsing starts after the first line containing "[Namespaces]" and stops at the
			// first empty line. Each line in between must be name=value, and the part before '='
			// is the name, so "USER=USER" gives namespace "USER". A line without '=' throws. The
			// section must therefore end with an empty line, or the next section header would
			// fail. These namespaces are all marked available and local.
			boolean foundNameSpaceSection = false;
			for (String line; (line = reader.readLine()) != null;) {
				
					if(foundNameSpaceSection){
						if(line.length()==0){
							break;
						}else{
							if(line.contains("=")){
								elements = line.split("=");
								Namespace oNamespace = new Namespace();
								oNamespace.setNamespaceName(elements[0]);
								oNamespace.setAvailable(true);
								oNamespace.setRemote(false);
								namespaces.add(oNamespace);
							}else{
								throw new Exception("CPF File parser error in line " + line);
							}
						}
					}else{
						//the header 
						if(line.contains("[Namespaces]")){
							foundNameSpaceSection = true;
						}
					}//if(foundNameSpaceSection)
				
					
			}//for - line
		}
		else
		{
			// Column 1 is the name, 2 is availability and 3 is the remote flag; the string "1"
			// means true. Names starting with "%" are skipped unless system namespaces are shown.
			// Availability is taken from the query only when the availability check is on;
			// otherwise every namespace counts as available.
			ResultSet rsNamespaces = getNamespacesAsRS();
			while (rsNamespaces.next()) {
					String nsName = rsNamespaces.getString(1);
					// Intersystems namespaces are filtered (hide system namespaces)
					if (!_myserver.isShowSystemsNamespaces() && nsName.startsWith("%")) continue; 
							
					String available = rsNamespaces.getString(2);
					String remote = rsNamespaces.getString(3);
							
					Namespace oNamespace = new Namespace();
					oNamespace.setNamespaceName(nsName);
							
					if (_myserver.checkNamespacesAvailability())
						oNamespace.setAvailable(available.equals("1"));
					else
						oNamespace.setAvailable(true);
					oNamespace.setRemote(remote.equals("1"));
							
					namespaces.add(oNamespace);
			}
			rsNamespaces.close();
		}
			
					
		return namespaces.toArray(new Namespace[namespaces.size()]);
	}	

	/**
	 * Switches the shared connection to %SYS.
	 */
	public ResultSet getDatabaseList()throws Exception	{
			Connection dbconnection = getConnection("%SYS");
			return dbconnection.createStatement().executeQuery("{CALL SYS.Database_FreeSpace('*',1)}");
		}

	/**
	 * The first argument is 1 when remote namespaces are enabled and 0 otherwise. With remote
	 * namespaces, the second argument is "0" when the availability check is on and "1" when it is
	 * off.
	 */
	private ResultSet getNamespacesAsRS() throws Exception {
		Connection dbconnection = getConnection();
		if (_myserver.useRemoteNamespaces()) {
			String dontConnect = _myserver.checkNamespacesAvailability() ? "0" : "1"; 
			return dbconnection.createStatement().executeQuery("{CALL %SYS.Namespace_List(1," + dontConnect + ")}");
		}
		else return dbconnection.createStatement().executeQuery("{CALL %SYS.Namespace_List(0,1)}");
	}
	
	/**
	 * viewName must be "schema.view", split on a literal dot. A name without a dot throws
	 * ArrayIndexOutOfBoundsException. Extra parts are ignored: "A.B.C" queries schema "A" and view
	 * "B".
	 */
	public ResultSet getSourceOfSQLView(final String namespace,final String viewName) throws Exception
	{
		final Connection db = getConnection(namespace);
		String[] elements = viewName.split("\\.");
		CallableStatement stat = db.prepareCall("{call %SQL_MANAGER.ViewInfo (?,?)}");
		stat.setString(1, elements[0]);
		stat.setString(2, elements[1]);
		stat.execute();
		return stat.getResultSet();
	}
	
	public ResultSet getIntersystemsTableColumn(final String namespace, final String schema, final String tblname) 
		throws Exception {
		
		final Connection db = getConnection(namespace);
		final  CallableStatement stat = db.prepareCall("{call %SQL_Manager.Fields (?,?)}");
		//%SQL_Manager.Fields(schema, table)
		stat.setString(1,schema);
		// A null table name is sent as SQL NULL of type VARCHAR.
		if(tblname==null){
			stat.setNull(2,Types.VARCHAR); 
		}else{
			stat.setString(2, tblname);
		}
		stat.execute();
		return stat.getResultSet();
	}

	/**
	 * Reuses one prepared call for each schema already loaded into the namespace and enriches
	 * matching DBTable objects. Each table gets server details and the JDBC metadata of the
	 * detail's workbench connection. Rows for tables the schema does not contain are skipped, so
	 * no tables are added here.
	 */
	public void doBulkLoadTableDetails(final Namespace namespace) throws Exception {
		final IConnectionDetail conDetail = getConnectionDetail(namespace.getNamespaceName());
		final  CallableStatement stat = conDetail.getConnection().prepareCall("{call %SQL_MANAGER.TablesOnly (?,?,?)}");
		DatabaseMetaData md = conDetail.getWbConnection().getMetadata().getJdbcMetaData();
		
		final List<DBSchema> schemas = namespace.getSchemas();
		for (final DBSchema dbSchema : schemas) {
			stat.setString(1, dbSchema.getName());
			stat.setInt(2, 0); //either 0 or 1, 0 for tables and 1 for views
			stat.setString(3, ""); //wild card string
			stat.execute();
			ResultSet rs = stat.getResultSet();
			while(rs.next()){
				String tblName = rs.getString("NAME");
				// The server reports these flags as integers; only 1 counts as true.
				boolean external = rs.getInt("EXTERNAL") == 1;
				boolean readonly = rs.getInt("READ_ONLY") == 1;
				String classname = (rs.getString("CLASSNAME"));
				
				long extentsize = rs.getLong("EXTENTSIZE");
				
				DBTable t = dbSchema.getTable(tblName);
				if(null==t){
					continue;
				}
				t.fillInterSystemsDetailData(external, readonly,classname, extentsize);
				
				t.fillJDBCDetailData(md);
				
			}//while - rs
			rs.close();
			
		}//for - schemas
		stat.close();
		
	}	

	/**
	 * Runs on the shared connection for the namespace; the open statement stays with the returned
	 * result set.
	 */
	public ResultSet getIntersystemsIndexes(final String namespace, final String schema, final String tblname) throws Exception {
		final Connection db = getConnection(namespace);
		CallableStatement stat = db.prepareCall("{call %SQL_Manager.Indices (?,?)}");
		stat.setString(1,schema);
		stat.setString(2, tblname);
		stat.execute();
		return stat.getResultSet();
	}

	/**
	 * Reads the selectivity values the server has stored, while getFieldSelectivity_Calculate asks
	 * for newly calculated ones.
	 */
	public ResultSet getFieldSelectivity_Saved(final String namespace,final String schema, final String tblname) throws Exception  {
		final Connection db = getConnection(namespace);
		final  CallableStatement stat = db.prepareCall("{call %SQL_Manager.FieldCurrentSelectivity (?,?)}");
		stat.setString(1,schema);
		stat.setString(2,tblname);
		stat.execute();
		return stat.getResultSet();
	}
	
	public ResultSet getFieldSelectivity_Calculate(final String namespace,final String schema,final String tblname) throws Exception {
		final Connection db = getConnection(namespace);
		  CallableStatement stat = db.prepareCall("{call %SQL_Manager.FieldCalcSelectivity (?,?)}");
		stat.setString(1,schema);
		stat.setString(2,tblname);
		stat.execute();
		return stat.getResultSet();
	}

	/**
	 * A null or blank filter becomes "*". The other nine arguments are fixed values described by
	 * the comments beside them. Each row becomes one DBSourceItem, and the result set is closed
	 * before returning.
	 */
	public List<DBSourceItem> getRoutineList(final String namespace, final String filter) throws Exception {
		final List<DBSourceItem> retValues = new ArrayList<DBSourceItem>();
		final String sp = "{ call %Library.RoutineMgr_StudioOpenDialog(?,?,?,?,?,?,?,?,?,?)}";
		final Connection db = getConnection(namespace);
		// %Library.RoutineMgr.StudioOpenDialog(prompt,Flags,flatView,caption,selected,addCSP,style,ns,showNS,filterByExt)
		CallableStatement stat = db.prepareCall(sp);
		if (filter == null || filter.trim().length() == 0)
			stat.setString(1, "*");
		else
			stat.setString(1, filter);
		stat.setInt(2, 1); // Flags
		stat.setInt(3, 5); // flatView
		stat.setBoolean(4, true); // caption
		stat.setBoolean(5, false); // selected
		stat.setBoolean(6, false); // addCSP
		stat.setBoolean(7, true); // style
		stat.setNull(8, Types.VARCHAR); // ns
		stat.setBoolean(9, false); // showNS
		stat.setBoolean(10, true); // filterByExt
		stat.execute();
		final ResultSet rs = stat.getResultSet();
		while (rs.next()) {
			final DBSourceItem item = new DBSourceItem(rs.getString("Name"));
			item.setIsDirectory(rs.getString("IsDirectory"));
			item.setType(rs.getInt("Type"));
			item.setSize(rs.getInt("Size"));
			item.setIconType(rs.getInt("IconType"));
			item.setLastModified(rs.getDate("Date"));
			item.setDescription(rs.getString("Description"));
			retValues.add(item);
		}
		rs.close();
		return retValues;
	}

	public ResultSet getCachedQueryInfo(final String namespace) throws Exception {
		printMSG("IrisMgr.getCachedQueryInfo");
		Connection dbconnection = getConnection(namespace);
		return dbconnection.createStatement().executeQuery("{CALL %Library.SQLCatalog_SQLCachedQueryInfo()}");
	}
	
	/**
	 * Uses the native API instead of SQL. It passes the current time twice, the routine and a
	 * trailing null, and returns the server's string unchanged.
	 */
	public String getCachedQueryInfoDetail(String namespace,String routine) throws Exception {
		printMSG("IrisMgr.getCachedQueryInfoDetail");
		ISysIrisConnectionDetail info = getISysIrisCacheConnectionInfo(namespace);
		return info.getIRIS().classMethodString("%SQL.Manager.Catalog", "GetCachedQueryInfo",new Object[]{new Timestamp(System.currentTimeMillis()),new Timestamp(System.currentTimeMillis()),routine,null});
	}
	


	/**
	 * Schemas starting with "%" are hidden only when the namespace is non-null, does not itself
	 * start with "%", and system objects are not shown. Example: with the flag off, "%Library" is
	 * dropped in "USER" but kept in "%SYS".
	 */
	public List<String> getSQLSchemas(String namespace) throws Exception {
		printMSG("IrisMgr.getSQLSchemas");
		
		Connection con = getConnection(namespace);
		List<String> schemas = new ArrayList<String>();
		ResultSet rsSchemas = con.getMetaData().getSchemas();
		while (rsSchemas.next()) {
			String schemaname = rsSchemas.getString(1);
			//Hide intersystem schemas? (first char=='%')
			if(namespace!=null && !namespace.startsWith("%"))
				if(_myserver.isShowSystemsObjects()==false)
					if(schemaname.startsWith("%"))continue;
			schemas.add(schemaname);			
		}//while
		rsSchemas.close();

		return schemas;
	}

	public ResultSet getTriggers(String namespace,String schema,String tbl) throws Exception  {
		printMSG("IrisMgr.getTriggers");
		return null;
	}

	/**
	 * The namespace is passed as the JDBC catalog argument.
	 */
	public ResultSet getProcedureInfo(String namespace,String schema,String proc) throws Exception {
		Connection dbconnection = getConnection(namespace);
		DatabaseMetaData md = dbconnection.getMetaData();
		return md.getProcedures(namespace, schema, proc);
	}

	/**
	 * Lists processes through the default namespace connection.
	 */
	public ResultSet getProcessList() throws Exception {
		printMSG("IrisMgr.getProcessList");
		final Connection dbconnection = getConnection();
		return dbconnection.createStatement().executeQuery("SELECT * FROM %SYS.ProcessQuery");
	}

	/**
	 * Only the process ID is bound; the remaining procedure arguments are fixed literals.
	 */
	public ResultSet getProcessVariables(final String pid) throws Exception {
		printMSG("IrisMgr.getProcessVariables for PID=" + pid);
		Connection dbconnection = getConnection();
		CallableStatement stat = dbconnection.prepareCall("{CALL %SYS.ProcessQuery_VariableByPid(?,'',0,2000,'')}");
		stat.setString(1, pid);
		return stat.executeQuery();
	}
	
	/**
	 * The result is the result set of the constraints call, typed as Object.
	 */
	public Object getConstraints(String selNamespace, String selSchema,
			String selTable) throws Exception {
		printMSG("IrisMgr.getConstraints");
		
		Connection dbconnection = getConnection(selNamespace);
		CallableStatement stat = dbconnection.prepareCall("{CALL %SQL.Manager.Catalog_Constraints(?,?)}");
		stat.setString(1, selSchema);
		stat.setString(2, selTable);
		return stat.executeQuery();
	}

	public String tuneTable(String namespace, String table) throws Exception {
		printMSG("IrisMgr.tuneTable");
		return null;
	}

	public String queryToTable(String namespace, String newTable, String sql) throws Exception {
		printMSG("IrisMgr.queryToTable");
		return null;
	}

	public String purgeForTable(String namespace, String table)	throws Exception {
		printMSG("IrisMgr.purgeForTable");
		return null;
	}

	public String purgeForRoutine(String namespace, String routine) throws Exception {
		printMSG("IrisMgr.purgeForRoutine");
		return null;
	}

	/**
	 * The table name is inserted into the DDL as written, so it must already be a valid SQL name
	 * such as "Sample.Person". Success returns null, and failures are thrown.
	 */
	public String dropTable(String namespace, String table) throws Exception {
		printMSG("IrisMgr.dropTable");
		Connection dbconnection = getConnection(namespace);
		dbconnection.createStatement().executeUpdate("DROP TABLE " + table);
		return null;
	}

	public Object rebuildIndices(String namespace,String tbl) throws Exception {
		printMSG("IrisMgr.rebuildIndices");
		return null;
	}
	
	public String terminateProcess(String pid) throws Exception {
		printMSG("IrisMgr.terminateProcess");
		IRISConnection ic = getConnection("%SYS");
		OutStream out = (OutStream) ic.getOutMessage();
		return null;
	}
	
	/**
	 * In %SYS, compared ignoring case, every class definition is listed. Elsewhere, classes whose
	 * ID starts with "%" and hidden classes are left out.
	 */
	public ResultSet getClassList(String selNamespace) throws Exception {
		printMSG("IrisMgr.getClassList");
		Connection dbconnection = getConnection(selNamespace);
		if(selNamespace.equalsIgnoreCase("%SYS")){
			return dbconnection.createStatement().executeQuery("SELECT * FROM %Dictionary.ClassDefinition");
		}
		return dbconnection.createStatement().executeQuery("SELECT * FROM %Dictionary.ClassDefinition WHERE NOT ID %STARTSWITH '%' AND Hidden=0");
	}

	public DBTrigger getDBTrigger(Connection con, String tblschema,
			String tblName, String triggerName) throws Exception {
		printMSG("IrisMgr.getDBTrigger");
		return null;
	}

	public String exportClass(File rootExportFolder, String fromNamespace,
			String classname) throws Exception {
		printMSG("IrisMgr.exportClass");
		return null;
	}

	public void importClass(File importFile,String namespace) throws Exception {
		printMSG("IrisMgr.importClass");
	}
	
	public void compileClasses(String clazz,String namespace) throws Exception {
		printMSG("IrisMgr.compileClasses");
	}



		public void createMappedTable(final Connection con, final String tblName,
				final String toNamespace) throws Exception {
			printMSG("IrisMgr.createMappedTable");
		}

		public void updateTableDesc(final Connection con, final DBTable tbl, final String desc) throws Exception {
			printMSG("IrisMgr.updateTableDesc");
		}

		public void updateTableColumnDesc(final Connection con, final DBTable tbl, final String colName,
				final String desc) throws Exception {
			printMSG("IrisMgr.updateTableColumnDesc");
		}


		/**
		 * Resolves the class name first when it is missing, because the storage lookup is keyed by
		 * class name.
		 */
		public void getStorageInfo(final String selNamespace, final DBTable tbl) throws Exception {
			ISysIrisConnectionDetail info = getISysIrisCacheConnectionInfo(selNamespace);
			if(tbl.getClassname()==null){
				IrisMgrUtil.addClassNameForTable(tbl,info);
			}
			IrisMgrUtil.addStorageInfo(tbl,info);
		}

		public ResultSet getGlobalInfo(String selNamespace, String global,String pattern)
				throws Exception {
			printMSG("IrisMgr.getGlobalInfo");
			Connection dbconnection = getConnection(selNamespace);
			// Adds the caret when missing, so "Orders" becomes "^Orders".
			if(global.startsWith("^")==false) global="^"+global;
			CallableStatement stat = dbconnection.prepareCall("{CALL %Studio.Global_GlobalList(?,?,0)}");
			stat.setString(1, global);
			stat.setString(2, pattern);
			return stat.executeQuery();
		}

		/**
		 * Splits a list-encoded string into its pieces with the driver's ListReader. Null gives
		 * the shared, immutable empty list. Any other value gives a new, modifiable ArrayList.
		 */
		public List<String> getPiecesFromListBuild(final String val) throws SQLException, NoSuchMethodError{
			if(val==null){
				return Collections.EMPTY_LIST;
			}
			
			final ListReader listReader = ListReader.createListReader();
			// Each character of the string is one byte of the list (ISO-8859-1), whatever the
			// platform charset.
			listReader.setList(val.getBytes(StandardCharsets.ISO_8859_1));
			
			final String[] items = listReader.getStringArray();
			
			return new ArrayList<String>(Arrays.asList(items));
		}

		/**
		 * Only the namespace is bound; the other arguments are fixed or left empty in the call
		 * text.
		 */
		public ResultSet getGlobalList(String namespace) throws Exception {
			printMSG("IrisMgr.getGlobalList");
			Connection dbconnection = getConnection(namespace);
			CallableStatement stat = dbconnection.prepareCall("{CALL %SYS.GlobalQuery_NameSpaceList(?,,0,,,,)}");
			stat.setString(1, namespace);
			return stat.executeQuery();
		}

		/**
		 * Lists locks through the default namespace connection.
		 */
		public ResultSet getLocks() throws Exception {
			printMSG("IrisMgr.getLocks");
			Connection dbconnection = getConnection();
			return dbconnection.createStatement().executeQuery("{CALL %SYS.LockQuery_WebList()}");
		}

		/**
		 * Binds the lock ID as the only argument of the detail query.
		 */
		public ResultSet getLockDetail(String lockID) throws Exception {
			printMSG("IrisMgr.getLockDetail");
			Connection dbconnection = getConnection();
			CallableStatement stat = dbconnection.prepareCall("{CALL %SYS.LockQuery_Detail(?)}");
			stat.setString(1, lockID);
			return stat.executeQuery();
		}


		public boolean deleteOneLock(String lockID) throws Exception {
			return false;
		}

		public ResultSet getPStats(String namespace) throws Exception {
			printMSG("IrisMgr.getPStats");
			return null;
		}
	
		

		public void enablePTools() throws Exception {
			printMSG("IrisMgr.enablePTools");
		}

		public void clearPStats() throws Exception{
			printMSG("IrisMgr.clearPStats");
		}

		public void disablePTools() throws Exception{
			printMSG("IrisMgr.disablePTools");
		}

		public void fillClassInformation(final String namespace, final DefaultMutableTreeNode rootNode) throws Exception {
			printMSG("IrisMgr.fillClassInformation");
		}

		/**
		 * Opens or reuses the default namespace connection, which may show the login dialog.
		 */
		public void connectToServer() throws Exception {
			printMSG("IrisMgr.connectToServer");
			getConnection(_myserver.getDefaultNamespace());
		}

	/**
	 * Keeps a single listener and replaces any earlier one. The login dialog uses it as parent
	 * component and for error reports, so set it before a connection may need the dialog.
	 */
	public void addListener(final IMessageListener l) {
		_messageListener=l;
	}
	
	public  void setClassLoader(final ClassLoader cl,List<URL> drivers) {
		_myDriverClassLoader=cl;
	}

	public void deleteClass(String namespace, String id) throws Exception {
	}

	/**
	 * Opens the default namespace connection first, which may switch the shared connection,
	 * because initSrvConstants and the native call need it. The server reads its install
	 * directory's iris.cpf in chunks of up to 32000 characters until AtEnd. The text is returned
	 * as bytes in the platform charset.
	 */
	public InputStream loadCpfFile() throws Exception {
		getConnection();
		initSrvConstants();
		// The server reads its own iris.cpf through a file stream object, so the file need not be
		// reachable from this machine.
		final IRISObject file = (IRISObject) _connectionInfo.getIRIS().classMethodObject("%Stream.FileCharacter", "%New");
		file.invoke("LinkToFile", _installDirectory + "iris.cpf");
		final StringBuilder content = new StringBuilder();
		while (!file.getBoolean("AtEnd")) content.append(file.invokeString("Read", 32000));
		file.close();
		return new ByteArrayInputStream(content.toString().getBytes());
	}


	public InputStream loadRemoteFileFromMgrDir(String filename) throws Exception {
		return null;
	}

	public String getClassSchemaURL(String namespace, String className) throws Exception {
		return null;
	}

	
	/**
	 * Must be set before getNamespaces, which reads cache.loadNamespacesFromCPF from it.
	 */
	public void setConfigProperties(Properties configProp) {
		_configProperties = configProp;
		
	}

	/**
	 * Reads all users from %SYS. Enabled counts as true only for "JA" or "YES", ignoring case.
	 * Result set and statement are closed before returning.
	 */
	public List<DBUser> getUsers() throws Exception {
		Connection c = getConnection("%SYS");
		CallableStatement cs = c.prepareCall("CALL Security.Users_Detail('*','*','*',0)");
		List<DBUser> users = new ArrayList<DBUser>();
		ResultSet rs = cs.executeQuery();
		while(rs.next())
		{
		  boolean enabled = rs.getString("Enabled").equalsIgnoreCase("JA") || rs.getString("Enabled").equalsIgnoreCase("YES");
			DBUser user = new DBUser(rs.getString("Name"),rs.getString("FullName"),rs.getString("Comment"),enabled,rs.getString("ExpirationDate"),
					rs.getString("Roles"),rs.getString("GrantedRoles"),rs.getString("Namespace"),rs.getString("CreateUsername"));
			users.add(user);
		}
		rs.close();
		cs.close();
		return users;
	}

	/**
	 * Only the role name of each row is kept.
	 */
	public List<DBRole> getRoles() throws Exception {
		Connection c = getConnection("%SYS");
		CallableStatement cs = c.prepareCall("CALL Security.Roles_List('*','*',0)");
		List<DBRole> roles = new ArrayList<DBRole>();
		ResultSet rs = cs.executeQuery();
		while(rs.next())	
		{
			DBRole role = new DBRole(rs.getString("Name"));
			roles.add(role);
		}
		rs.close();
		cs.close();
		return roles;
	}

	public ResultSet getSQLGatewayConnections() throws Exception {
		Connection c = getConnection("%SYS");
		return c.createStatement().executeQuery("SELECT * FROM %Library.sys_SQLConnection");
	}
	
	/**
	 * True when the user or the stored password is null, empty or whitespace only. Example: user
	 * "admin" with password "  " shows the dialog.
	 */
	private boolean isLoginDialogNeeded(){
		if((_myserver.getUser() == null || _myserver.getUser().trim().length()==0) || (_myserver.getPasswd()==null || _myserver.getPasswd().trim().length()==0) ){
			return true;
		}
		return false;
	}

	/**
	 * Shows a login pane whose service opens the connection. Its password and user name stores
	 * read and write the server config. When the dialog closes without a connection, an
	 * InterruptedException is thrown, which the connection methods pass on to their callers.
	 */
	private IRISConnection showLoginDialog(final String url,final Server srv)
		throws InterruptedException
	{
		
		final JdbcLoginService ls = new JdbcLoginService(url,srv);
		final JXLoginPane panel = new JXLoginPane(ls, new PasswordStore() {
			// Stores the typed password encoded and marks it as encoded, the form createConnection
			// expects.
			public boolean set(String username, String server, char[] password) {
				String pwd = CPwdCoder.encode(new String(password));
				_myserver.setPasswd(pwd);
				_myserver.setPwdIsEncoded(true);
				return true;
			}

			// A null password gives an empty array; an encoded one is decoded before it is handed
			// to the pane.
			public char[] get(String username, String server) {
				String pwd = _myserver.getPasswd();
				if (pwd == null) return new char[0];
				if (_myserver.isPwdIsEncoded()) pwd = CPwdCoder.decode(pwd);
				char[] pwd_as_char= new char[pwd.length()];
				pwd.getChars(0,pwd.length(),pwd_as_char,0);
				return pwd_as_char;
			}

			// The empty password makes isLoginDialogNeeded true on the next connect.
			public void removeUserPassword(String username) {
				_myserver.setPasswd("");
			}
		}, new UserNameStore() {
			// Offers only the configured user; setUserNames keeps the first name, and the
			// remaining store methods do nothing.
			public String[] getUserNames() {
				return new String[]{_myserver.getUser()};
			}

			public void setUserNames(String[] names) {
				_myserver.setUser(names[0]);
			}

			public void loadUserNames() { }
			public void saveUserNames() { }
			public boolean containsUserName(String name) { return false; }
			public void addUserName(String userName) { }
			public void removeUserName(String userName) { }
		}
		);
		
		JXLoginPane.showLoginDialog(_messageListener.getParentComp(), panel);
		if (ls._retValue == null) {throw new InterruptedException("user canceled");}
		return ls._retValue;
	}
	
	
	/**
	 * An inner class, so it can call the outer createConnection and report through the outer
	 * _messageListener. _retValue holds the connection after a successful login.
	 */
	private class JdbcLoginService extends LoginService {
		private IRISConnection _retValue =null;
		private Server _server;
		private String _url;
		private boolean _canceled;

		JdbcLoginService(final String url,final Server srv){
			_url = url;
			_server =srv;
		}

		@Override
		public void cancelAuthentication() {
			super.cancelAuthentication();
			_canceled = true;
		}

		
		/**
		 * Stores the name and the encoded password in the server config before connecting, so
		 * createConnection decodes them; they stay stored even when the connect fails. A failure
		 * goes to the message listener, and false lets the pane ask again.
		 */
		public boolean authenticate(final String name, final char[] password, final String server) throws IOException {
		try {
			_server.setUser(name);
			String pwd = CPwdCoder.encode(new String(password));
			_server.setPasswd(pwd);
			_server.setPwdIsEncoded(true);
			_retValue = createConnection(_url);
			return true;
    	}
		catch (Exception e) 
        {
    		_messageListener.handle(e);
    		return false;
        }
    }
}//class JdbcLoginService


	/**
	 * Static helpers that work on a connection detail passed in by the caller rather than on the
	 * manager's state.
	 */
	private static final class IrisMgrUtil 
	{
		private IMessageListener _messageListener;
		
		IrisMgrUtil(final IMessageListener ml){
			_messageListener = ml;
		}

		private static double[] getGlobalSize(final ISysIrisConnectionDetail info,String gbl) throws Exception{
			// Null or empty names give an empty array. The leading caret is stripped before the
			// lookup. No sizes are returned yet: every path returns an empty array, which callers
			// treat as "no size".
			if(gbl==null || gbl.length()==0){
				return new double[0];
			}
			if(gbl.charAt(0)=='^')gbl=gbl.substring(1);
			Connection dbconnection = info.getConnection();
			CallableStatement stat = dbconnection.prepareCall("{CALL %SYS.GlobalQuery_NameSpaceList(?,?)}");
			stat.setString(1, info.getCatalog());
			stat.setString(2, gbl);
			ResultSet rs = stat.executeQuery();
			if(rs.next()){
				rs.getString(1);
				rs.getString(2);	
			}
			stat.close();
			return new double[0];
		 }

		/**
		 * Looks up the compiled storage whose parent is the table's class name, so the class name
		 * must be set first; only the first row is used. The storage type is stored. Data, index,
		 * ID and stream locations are each added when present, with sizes only when getGlobalSize
		 * returns any.
		 */
		static void addStorageInfo(final DBTable tbl,final ISysIrisConnectionDetail info) throws Exception {
			String sql = "SELECT parent,Description,ExtentSize,Name,SqlIdExpression,SqlRowIdName,State,StreamLocation,IdLocation,IndexLocation," +
					"DataLocation,VersionLocation,TYPE FROM %Dictionary.CompiledStorage WHERE parent = ?";
			Connection dbConnection = info.getConnection();
			final java.sql.PreparedStatement stat = dbConnection.prepareStatement(sql);
			stat.setString(1, tbl.getClassname());
			ResultSet rs = stat.executeQuery();
			tbl.setTblSize(-42); //placeholder, sizes are not determined
			tbl.setIdxSize(-42); //placeholder, sizes are not determined
			if(rs.next()){
				String type = rs.getString("TYPE");
				tbl.setStorageType(type);

				String gbl = rs.getString("DataLocation");
				if(null!=gbl){
					tbl.addDataLocation(gbl);
					//--
					double[] size = getGlobalSize(info,gbl);
					if(size.length>0){
						//size of DATA
						tbl.addDataLocationSizes(size[0] , size[1]);
					}
				}
				//--
				// Index, id and stream locations are each added only when the storage defines them.
				gbl = rs.getString("IndexLocation");
				if(null!=gbl){
					tbl.addIndexLocation(gbl);
					//--
					double[] size = getGlobalSize(info,gbl);
					if(size.length>0){
						tbl.addIndexLocationSizes(size[0] , size[1]);
					}
				}//gbl!=null
				
				//--
				gbl = rs.getString("IdLocation");
				if(null!=gbl){
					tbl.addIdLocation(gbl);
					//--
					double[] size = getGlobalSize(info,gbl);
					if(size.length>0){
						tbl.addIdLocationSizes(size[0] , size[1]);
					}
				}//gbl!=null
				
				//--
				gbl = rs.getString("StreamLocation");
				if(null!=gbl){
					tbl.addStreamLocation(gbl);
					//--
					double[] size = getGlobalSize(info,gbl);
					if(size.length>0){
						tbl.addStreamLocationSizes(size[0] , size[1]);
					}
				}//gbl!=null
			}//if-rs.next
			stat.close();

		}//addStorageInfo
	
		/**
		 * Returns an existing class name unchanged. Otherwise it asks the server for the class
		 * behind "schema.name", for example "Sample.Person", and stores the answer in the table.
		 */
		static String addClassNameForTable(final DBTable tbl,final ISysIrisConnectionDetail info) {
			if(tbl.getClassname()!=null)
				return tbl.getClassname();
			String clsName 	= info.getIRIS().classMethodString("%SQL.Manager.API", "FindClassName", new Object[]{tbl.getSchema() + "."+tbl.getName()});
			tbl.setClassname(clsName);
			return tbl.getClassname();
		}//addClassNameForTable

		
		/**
		 * Single place where a cached detail is closed for close and for namespace switches.
		 */
		static void closeConnections(final ISysIrisConnectionDetail ci) throws SQLException {
			
			ci.close();
		}

	}//IrisMgrUtil

	/**
	 * Connection detail that also carries the IRIS native API object for its connection.
	 */
	private static final class ISysIrisConnectionDetail extends AbstractConnectionDetail
	{
		private IRIS _irisObject;
		
		ISysIrisConnectionDetail(){
		
		}

		/**
		 * The connection must be an IRISConnection, or the cast throws. If creating the IRIS
		 * object fails, the exception is only printed and _irisObject keeps its former value.
		 */
		@Override
		public void setConnection(final Connection sqlCon) {
			super.setConnection(sqlCon);
			try {
				_irisObject = IRIS.createIRIS((IRISConnection) sqlCon);
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		
			/**
			 * Native API object created by setConnection; class method calls such as those in
			 * initSrvConstants and addClassNameForTable go through it.
			 */
			IRIS getIRIS() {
				return _irisObject;
			}

	}//ISysIrisConnectionDetail
}//class
