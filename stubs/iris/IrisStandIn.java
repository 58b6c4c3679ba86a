/*
 * Answers the IRIS superserver protocol with one thread per client and serves the Atelier document
 * endpoint over HTTP. Each client thread holds one connection to its namespace's H2 database and
 * one to %SYS. Unlike a real server, it handles only the message types and procedures spelled out
 * here, and it runs H2 rather than IRIS SQL after a textual rewrite. All data stays in memory, so
 * nothing a client writes outlives the process. Namespaces exist only as sections of the data
 * file, and each client's login and namespace stay in %SYS.ProcessQuery until it disconnects.
 */
package iris;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.*;
import java.util.*;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONObject;

/**<p>Stand-in for an InterSystems IRIS server, which cannot be had here. The real IRIS JDBC driver
 * connects to it over TCP on 127.0.0.1 (superserver port); its web server port serves the Atelier
 * REST API's documents. Each namespace is its own in-memory H2 database, filled from the sections
 * of a data file (see stubs/iris-data.sql); every answer is computed from that data or from the
 * H2 catalog. System procedures and class methods are the SQL of {@link #PROCEDURES}.
 *
 * <p>Start: {@code IrisStandIn <superserver port> <web server port> [data file] [install directory]}.
 */
public class IrisStandIn
{
	/**
	 * A fixed version string, sent back on every login, where a real server reports the build it
	 * runs.
	 */
	static final String VERSION = "IRIS stand-in (Java, H2) Version 2024.1.0 (Build 1)";
	static final String H2_OPTIONS = ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	/** Procedures and class methods: name, target database (S = %SYS, N = the caller's namespace,
	 * n = the same for a class method, A = the namespace of the first argument), parameter names,
	 * SQL; @T stands for the schema (?1) and table (?2) condition. */
	static final String PROCEDURES = """
		%SYS.Namespace_List S Remote,DontConnect SELECT Nsp, CASE WHEN Remote=1 AND ?2=1 THEN 1 ELSE Status END "Status", Remote FROM "%SYS".Namespaces WHERE Remote=0 OR ?1=1 ORDER BY Nsp
		SYS.Database_FreeSpace S Mask,Flag SELECT DatabaseName, Directory, MaxSize, "Size", Available, Available*100/"Size" "Free" FROM "%SYS".Databases WHERE DatabaseName LIKE REPLACE(?1,'*','%') ORDER BY 1
		Security.Users_Detail S Names,Roles,Namespaces,Flags SELECT Name, FullName, Comment, Enabled, ExpirationDate, Roles, GrantedRoles, Namespace, CreateUsername FROM "%SYS".Users WHERE Name LIKE REPLACE(?1,'*','%') ORDER BY Name
		Security.Roles_List S Names,Resources,Flags SELECT Name, Description, Resources FROM "%SYS".Roles WHERE Name LIKE REPLACE(?1,'*','%') ORDER BY Name
		%SYS.LockQuery_WebList S - SELECT * FROM "%SYS".Locks ORDER BY DelKey
		%SYS.LockQuery_Detail S DelKey SELECT * FROM "%SYS".Locks WHERE DelKey=?1
		%SYS.ProcessQuery_VariableByPid S Pid,Mask,Flag,MaxLen,Filter SELECT '$NAMESPACE' "Name", NameSpace "Value" FROM "%SYS".ProcessQuery WHERE Pid=?1 UNION ALL SELECT '$USERNAME', UserName FROM "%SYS".ProcessQuery WHERE Pid=?1
		%SYS.GlobalQuery_NameSpaceList A Namespace,Mask,SystemGlobals,UnavailableDatabases,Index,IgnoreHasData,Mapped SELECT Name, COUNT(*) "Nodes" FROM "%SYS".Globals WHERE Name LIKE REPLACE(COALESCE(?2,'*'),'*','%') AND (?3=1 OR LEFT(Name,1)<>'%') GROUP BY Name ORDER BY Name
		%Studio.Global_GlobalList N Global,Pattern,Flag SELECT '^'||Name||Subscript "Name", "Value" FROM "%SYS".Globals WHERE Name=TRIM(LEADING '^' FROM ?1) AND Subscript LIKE REPLACE(COALESCE(NULLIF(?2,''),'*'),'*','%') ORDER BY Subscript
		%Library.RoutineMgr_StudioOpenDialog N Spec,Dir,OrderBy,SystemFiles,Flat,NotStudio,ShowGenerated,Filter,RoundTime,Mapped SELECT Name, '0' "IsDirectory", Type, "Size", 0 "IconType", "Date", Description FROM "%SYS".Routines WHERE Name LIKE REPLACE(?1,'*','%') ORDER BY Name
		%Library.SQLCatalog_SQLCachedQueryInfo N - SELECT '%sqlcq.cls'||ID "Routine", Query "SQL", Created FROM "%SYS".CachedQueries ORDER BY ID
		%SQL_Manager.ViewInfo N Schema,View SELECT TABLE_NAME "View", VIEW_DEFINITION "Query", IS_UPDATABLE "Updatable" FROM INFORMATION_SCHEMA.VIEWS WHERE @T
		%SQL_Manager.Fields N Schema,Table SELECT TABLE_NAME "Table", COLUMN_NAME "Field", DATA_TYPE "Datatype", CHARACTER_MAXIMUM_LENGTH "MaxLen", IS_NULLABLE "Nullable", COLUMN_DEFAULT "Default" FROM INFORMATION_SCHEMA.COLUMNS WHERE @T ORDER BY TABLE_NAME, ORDINAL_POSITION
		%SQL_Manager.Indices N Schema,Table SELECT INDEX_NAME "Name", INDEX_TYPE_NAME "Type", (SELECT LISTAGG(COLUMN_NAME, ',') FROM INFORMATION_SCHEMA.INDEX_COLUMNS C WHERE C.INDEX_SCHEMA=I.INDEX_SCHEMA AND C.INDEX_NAME=I.INDEX_NAME) "Fields" FROM INFORMATION_SCHEMA.INDEXES I WHERE @T ORDER BY 1
		%SQL_Manager.FieldCurrentSelectivity N Schema,Table SELECT COLUMN_NAME "Field", SELECTIVITY "Selectivity" FROM INFORMATION_SCHEMA.COLUMNS WHERE @T ORDER BY ORDINAL_POSITION
		%SQL_Manager.FieldCalcSelectivity N Schema,Table SELECT COLUMN_NAME "Field", SELECTIVITY_OF(TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME) "Selectivity" FROM INFORMATION_SCHEMA.COLUMNS WHERE @T ORDER BY ORDINAL_POSITION
		%SQL_Manager.TablesOnly N Schema,Views,Pattern SELECT TABLE_NAME "NAME", CASE WHEN TABLE_TYPE IN ('BASE TABLE','VIEW') THEN 0 ELSE 1 END "EXTERNAL", CASE IS_INSERTABLE_INTO WHEN 'YES' THEN 0 ELSE 1 END "READ_ONLY", (SELECT ID FROM "%Dictionary".ClassDefinition WHERE UPPER(ID)=UPPER(TABLE_SCHEMA||'.'||TABLE_NAME)) "CLASSNAME", ROW_COUNT_ESTIMATE "EXTENTSIZE" FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_SCHEMA)=UPPER(?1) AND (TABLE_TYPE='VIEW')=(?2=1) AND TABLE_NAME LIKE REPLACE(COALESCE(NULLIF(?3,''),'*'),'*','%') ORDER BY 1
		%SQL.Manager.Catalog_Constraints N Schema,Table SELECT CONSTRAINT_NAME "Name", CONSTRAINT_TYPE "Type", (SELECT LISTAGG(COLUMN_NAME, ',') FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE K WHERE K.CONSTRAINT_SCHEMA=T.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME=T.CONSTRAINT_NAME) "Fields" FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T WHERE @T ORDER BY 1
		%SQL.Manager.API.FindClassName n Table SELECT ID FROM "%Dictionary".ClassDefinition WHERE UPPER(ID)=UPPER(?1)
		%SQL.Manager.Catalog.GetCachedQueryInfo n Start,End,Routine,Flag SELECT LISTAGG('%sqlcq.cls'||ID||': '||Query, CHAR(10)) FROM "%SYS".CachedQueries WHERE Created<=CAST(?2 AS TIMESTAMP) AND '%sqlcq.cls'||ID=?3
		""";

	final Path _home;
	final String _id = UUID.randomUUID().toString();
	final Map<String, String> _urls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final ServerSocket _socket;
	final HttpServer _web;

	public IrisStandIn(int port, int webPort, Path data, Path home) throws Exception {
		_home = home;
		String ns = null;
		StringBuilder sql = new StringBuilder();
		for (String l : Files.readAllLines(data)) {
			if (l.startsWith("-- namespace ")) { load(ns, sql); ns = l.substring(13).trim(); sql.setLength(0); }
			else sql.append(l).append('\n');
		}
		load(ns, sql);
		try (Connection c = h2("%SYS")) {
			RunScript.execute(c, new StringReader("CREATE TABLE \"%SYS\".ProcessQuery(Pid INT AUTO_INCREMENT PRIMARY KEY, NameSpace VARCHAR, UserName VARCHAR);"
					+ "CREATE TABLE \"%SYS\".Procedures(Name VARCHAR PRIMARY KEY, Target CHAR, Params VARCHAR, Query VARCHAR, "
					+ "Schem VARCHAR AS REPLACE(LEFT(Name, LOCATE('.', Name, -1)-1), '.', '_'), Proc VARCHAR AS SUBSTRING(Name, LOCATE('.', Name, -1)+1))"));
			PreparedStatement ps = c.prepareStatement("INSERT INTO \"%SYS\".Procedures(Name, Target, Params, Query) VALUES(?,?,?,?)");
			for (String p : PROCEDURES.split("\n")) {
				String[] f = p.trim().split(" ", 4);
				for (int i = 0; i < 4; i++) ps.setString(i + 1, i == 3 ? f[3].replace("@T", "UPPER(TABLE_SCHEMA)=UPPER(?1) AND UPPER(TABLE_NAME)=UPPER(COALESCE(?2,TABLE_NAME))") : f[i]);
				ps.execute();
			}
		}
		_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
		_web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0);
		// Every request under this prefix is taken as a fetch of one document, whatever its HTTP
		// method. For /api/atelier/v2/USER/doc/Foo.cls the split puts the namespace USER in p[4]
		// and Foo.cls in p[6], and p[5] is never looked at. The real Atelier API also serves
		// listings, saves, compiles and queries under the same prefix.
		_web.createContext("/api/atelier/v2/", x -> {
			String[] p = x.getRequestURI().getPath().split("/", 7);
			JSONObject result = new JSONObject();
			try (Connection c = h2(p[4]); PreparedStatement ps = c.prepareStatement("SELECT Content FROM \"%SYS\".Documents WHERE UPPER(Name)=UPPER(?)")) {
				ps.setString(1, p[6]);
				ResultSet rs = ps.executeQuery();
				result.put("name", p[6]).put("status", rs.next() ? "" : "Document " + p[6] + " does not exist in " + p[4]);
				if (rs.getRow() > 0) result.put("content", new JSONArray(Arrays.asList(rs.getString(1).split("\n", -1))));
			} catch (Exception e) {
				try { result.put("status", e.getMessage()); } catch (Exception ignored) { }
			}
			// Errors land only in result.status, and status.errors is always empty, where the real
			// API reports them in status.errors.
			byte[] b = ("{\"status\":{\"errors\":[],\"summary\":\"\"},\"console\":[],\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "application/json");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		}).setAuthenticator(new BasicAuthenticator("IRIS") {
			public boolean checkCredentials(String user, String password) {
				try (Connection c = h2("%SYS")) { return login(c, user, password); } catch (SQLException e) { return false; }
			}
		});
		_web.start();
	}

	public int getPort() { return _socket.getLocalPort(); }

	public int getWebPort() { return _web.getAddress().getPort(); }

	public void stop() throws IOException {
		_web.stop(0);
		_socket.close();
	}

	void load(String ns, CharSequence sql) throws SQLException {
		if (ns == null) return;
		_urls.put(ns, "jdbc:h2:mem:" + _id + _urls.size() + H2_OPTIONS);
		try (Connection c = h2(ns)) {
			RunScript.execute(c, new StringReader(sql + ";CREATE SCHEMA IF NOT EXISTS \"%SYS\";"
					+ "CREATE TABLE \"%SYS\".CachedQueries(ID INT AUTO_INCREMENT, Query VARCHAR UNIQUE, Created TIMESTAMP DEFAULT LOCALTIMESTAMP);"
					+ "CREATE ALIAS SELECTIVITY_OF FOR 'iris.IrisStandIn.selectivity'"));
		}
	}

	Connection h2(String ns) throws SQLException {
		if (!_urls.containsKey(ns)) throw new SQLException("Namespace " + ns + " does not exist", "42000", 400);
		return DriverManager.getConnection(_urls.get(ns));
	}

	static boolean login(Connection sys, String user, String password) throws SQLException {
		PreparedStatement ps = sys.prepareStatement("SELECT 1 FROM \"%SYS\".Users WHERE UPPER(Name)=UPPER(?) AND Password=?");
		ps.setString(1, user);
		ps.setString(2, password);
		return ps.executeQuery().next();
	}

	/** Percentage of distinct values in a column, as H2 computes a column's selectivity. */
	public static int selectivity(Connection c, String schema, String table, String column) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(DISTINCT \"" + column + "\")*100/GREATEST(COUNT(*),1) FROM \"" + schema + "\".\"" + table + "\"");
		rs.next();
		return rs.getInt(1);
	}

	void accept() {
		try { for (;;) { Socket s = _socket.accept(); new Thread(() -> serve(s)).start(); } } catch (IOException e) { }
	}

	/** One client connection: a job of the server. */
	void serve(Socket s) {
		Connection db = null, sys = null;
		Map<Integer, Object> stmts = new HashMap<>();
		List<StringBuilder> streams = new ArrayList<>();
		String error = "";
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			for (;;) {
				byte[] h = new byte[14];
				in.readFully(h);
				ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
				byte[] p = new byte[b.getInt()];
				int id = b.getInt(), st = b.getInt();
				in.readFully(p);
				String t = new String(h, 12, 2, StandardCharsets.ISO_8859_1);
				List<Object> it = t.equals("HS") ? null : dec(p);
				List<Object> r = new ArrayList<>();
				try {
					switch (t) {
					case "HS":
						// Every handshake gets the same protocol number and LATIN1 locale,
						// whatever the client offered, where a real server answers with its own.
						send(out, id, st, 0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 69).putShort((short) 1).array(), enc("LATIN1"));
						continue;
					case "CN": {
						sys = h2("%SYS");
						if (!login(sys, deob(it.get(1)), deob(it.get(2))) || !_urls.containsKey((String) it.get(0))) { send(out, id, st, 417, enc("Access Denied")); continue; }
						db = h2((String) it.get(0));
						PreparedStatement ps = sys.prepareStatement("INSERT INTO \"%SYS\".ProcessQuery(NameSpace, UserName) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS);
						ps.setObject(1, it.get(0));
						ps.setString(2, deob(it.get(1)));
						ps.execute();
						ResultSet k = ps.getGeneratedKeys();
						k.next();
						sys.createStatement().execute("SET @PID = " + k.getInt(1));
						send(out, id, st, 0, enc(VERSION + "|" + _home.toAbsolutePath() + File.separator, 0, 0, 1, k.getString(1), 0, 0));
						continue;
					}
					case "DC":
						return;
					case "OE":
						send(out, id, st, 0, enc(error));
						continue;
					case "DQ": case "PP": case "DU": {
						int n = ((Number) it.get(2)).intValue();
						String sql = h2sql((String) it.get(1));
						stmts.put(st, sql);
						Connection c = sql.contains("\"%SYS\".") ? sys : db;
						if (t.equals("DU")) {
							List<Object> v = it.subList(7 + 2 * n, it.size());
							PreparedStatement ps = prepare(c, sql, v);
							r.addAll(params(n));
							r.add(ps.executeUpdate());
							send(out, id, st, 0, enc(r.toArray()));
							continue;
						}
						PreparedStatement ps = t.equals("PP") ? c.prepareStatement(sql) : prepare(c, sql, it.subList(5 + 2 * n, 5 + 2 * n + ((Number) it.get(4 + 2 * n)).intValue()));
						cache(db, (String) it.get(1));
						r.addAll(columns(ps.getMetaData()));
						r.addAll(params(n));
						send(out, id, st, 0, enc(r.toArray()));
						if (t.equals("DQ")) send(out, id, st, 100, rows(ps.executeQuery()));
						continue;
					}
					case "PQ": {
						String sql = (String) stmts.get(st);
						send(out, id, st, 100, rows(prepare(sql.contains("\"%SYS\".") ? sys : db, sql, it.subList(2, 2 + ((Number) it.get(1)).intValue())).executeQuery()));
						continue;
					}
					case "SP": case "DS": {
						String[] proc = procedure(sys, (String) it.get(0));
						stmts.put(st, proc);
						String[] names = proc[2].equals("-") ? new String[0] : proc[2].split(",");
						r.add(1);
						r.addAll(columns((proc[1].equals("S") ? sys : db).prepareStatement(proc[3]).getMetaData()));
						r.add(names.length);
						// Each procedure parameter gets the same fixed description with JDBC type
						// VARCHAR, whatever it holds, where IRIS reports each parameter's declared
						// type.
						for (String name : names) r.addAll(List.of(12, 50, 0, 1, name, 1));
						send(out, id, st, 0, enc(r.toArray()));
						if (t.equals("DS")) send(out, id, st, 100, rows(call(proc, db, sys, it.subList(6, it.size()))));
						continue;
					}
					case "SQ": {
						String[] proc = (String[]) stmts.get(st);
						List<Object> v = it.subList(5, it.size());
						send(out, id, st, 0, enc(new Object[v.size()]));
						send(out, id, st, 100, rows(call(proc, db, sys, v)));
						continue;
					}
					case "SC": case "PR": case "CO": {
						ResultSet rs = t.equals("SC")
								? db.createStatement().executeQuery("SELECT SCHEMA_NAME TABLE_SCHEM, NULL TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA','PUBLIC') ORDER BY 1")
								: t.equals("PR")
								? prepare(sys, "SELECT NULL PROCEDURE_CAT, Schem PROCEDURE_SCHEM, Proc PROCEDURE_NAME, NULL RESERVED1, NULL RESERVED2, NULL RESERVED3, Params REMARKS, 2 PROCEDURE_TYPE, Name SPECIFIC_NAME "
										+ "FROM \"%SYS\".Procedures WHERE Target<>'n' AND Proc LIKE COALESCE(?,'%') AND Schem LIKE COALESCE(?,'%') ORDER BY 2, 3", it.subList(2, 4)).executeQuery()
								: db.getMetaData().getColumns(null, (String) it.get(4), (String) it.get(2), (String) it.get(3));
						r.add(0);
						r.addAll(columns(rs.getMetaData()));
						send(out, id, st, 0, enc(r.toArray()));
						send(out, id, st, 100, rows(rs));
						continue;
					}
					case "K\u00c2": case "[\u00c2": case "]\u00c2": {
						Object v = "";
						String m = (String) it.get(1), cls = t.charAt(0) == 'K' ? (String) it.get(0) : "%Stream.FileCharacter";
						StringBuilder stream = t.charAt(0) == 'K' ? null : streams.get(Integer.parseInt((String) it.get(0)) - 1);
						if (m.equals("InstallDirectory")) v = _home.toAbsolutePath() + File.separator;
						else if (m.equals("%New")) { streams.add(new StringBuilder()); v = new Object[]{25, String.valueOf(streams.size())}; }
						else if (m.equals("LinkToFile")) {
							stream.setLength(0);
							try { stream.append(Files.readString(Paths.get((String) it.get(3)))); v = 1; } catch (IOException e) { v = "0 " + e; }
						}
						else if (m.equals("Read")) { v = stream.substring(0, Math.min(stream.length(), ((Number) it.get(3)).intValue())); stream.delete(0, ((String) v).length()); }
						else if (m.equals("AtEnd")) v = stream.length() == 0 ? 1 : 0;
						else {
							ResultSet rs = call(procedure(sys, cls + "." + m), db, sys, it.subList(3, it.size()));
							if (rs.next() && rs.getString(1) != null) v = rs.getString(1);
						}
						send(out, id, st, 0xCA00, enc(v));
						continue;
					}
					// Message types not listed above get an empty success reply and nothing is
					// done, where the real server carries out the request.
					default:
						send(out, id, st, 0, new byte[0]);
					}
				} catch (SQLException e) {
					error = "[SQLCODE: <-" + sqlcode(e) + ">:<" + e.getMessage() + ">]";
					send(out, id, st, sqlcode(e), new byte[0]);
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				if (db != null) db.close();
				if (sys != null) { sys.createStatement().execute("DELETE FROM \"%SYS\".ProcessQuery WHERE Pid = @PID"); sys.close(); }
			} catch (SQLException e) { }
		}
	}

	static int sqlcode(SQLException e) {
		int c = e.getErrorCode();
		// Only a few H2 error codes map to distinct SQLCODEs here. Codes from 1 to 999 pass
		// through unchanged and any other becomes 400, where IRIS gives each kind of failure its
		// own SQLCODE.
		return c / 10 == 4210 || c == 90079 ? 30 : c == 42122 ? 29 : c > 0 && c < 1000 ? c : 400;
	}

	/** IRIS SQL as H2 takes it: literals and ? as parameters, %-names quoted, %STARTSWITH. */
	static String h2sql(String sql) {
		// The rewrite is textual, by regular expression, where IRIS parses the statement.
		// ":%qpar(3)" becomes "?", "%SYS.Users" becomes "%SYS"."Users", and "a %STARTSWITH 'x'"
		// becomes "LOCATE('x', a) = 1". %STARTSWITH is recognised only between two operands
		// without whitespace.
		return sql.replaceAll(":%qpar\\(\\d+\\)", "?").replaceAll("(%\\w+)\\s*\\.\\s*(\\w+)", "\"$1\".\"$2\"")
				.replaceAll("(\\S+)\\s+%STARTSWITH\\s+(\\S+)", "LOCATE($2, $1) = 1");
	}

	static PreparedStatement prepare(Connection c, String sql, List<Object> values) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < ps.getParameterMetaData().getParameterCount(); i++) ps.setObject(i + 1, i < values.size() ? values.get(i) : null);
		return ps;
	}

	/** Records a query of the namespace among its cached queries. */
	static void cache(Connection db, String sql) throws SQLException {
		prepare(db, "MERGE INTO \"%SYS\".CachedQueries(Query) KEY(Query) VALUES(?)", List.of(sql)).execute();
	}

	static String[] procedure(Connection sys, String name) throws SQLException {
		ResultSet rs = prepare(sys, "SELECT Name, Target, Params, Query FROM \"%SYS\".Procedures WHERE UPPER(Name)=UPPER(?)", List.of(name)).executeQuery();
		if (!rs.next()) throw new SQLException("Procedure " + name + " does not exist", "42000", 428);
		return new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)};
	}

	ResultSet call(String[] proc, Connection db, Connection sys, List<Object> values) throws SQLException {
		Connection c = proc[1].equals("S") ? sys : proc[1].equals("A") ? h2((String) values.get(0)) : db;
		return prepare(c, proc[3], values).executeQuery();
	}

	static List<Object> params(int n) {
		List<Object> l = new ArrayList<>(List.of(n));
		for (int i = 0; i < n; i++) l.addAll(List.of(12, 50, 0, 1));
		l.add(0);
		return l;
	}

	/** ODBC type of a JDBC type: those the driver reads, others as VARCHAR. */
	static int odbc(int t) {
		t = t == Types.BOOLEAN ? Types.BIT : t == Types.DECIMAL ? Types.NUMERIC : t == Types.SMALLINT || t == Types.TINYINT ? Types.INTEGER
				: t == Types.REAL ? Types.DOUBLE : t == Types.TIMESTAMP_WITH_TIMEZONE ? Types.TIMESTAMP : t;
		return List.of(4, 12, 91, 93, 8, -5, 2, -7).contains(t) ? t : Types.VARCHAR;
	}

	static List<Object> columns(ResultSetMetaData m) throws SQLException {
		List<Object> l = new ArrayList<>(List.of(m.getColumnCount()));
		for (int i = 1; i <= m.getColumnCount(); i++)
			l.addAll(Arrays.asList(m.getColumnLabel(i), odbc(m.getColumnType(i)), m.getPrecision(i), m.getScale(i), m.isNullable(i),
					m.getColumnLabel(i), m.getTableName(i), m.getSchemaName(i), null, new byte[12]));
		return l;
	}

	static byte[] rows(ResultSet rs) throws SQLException {
		List<Object> l = new ArrayList<>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next())
			for (int i = 1; i <= n; i++) {
				Object v = rs.getObject(i);
				int t = odbc(rs.getMetaData().getColumnType(i));
				l.add(v == null || v instanceof Number && t != Types.NUMERIC ? v : v instanceof Boolean ? (Boolean) v ? 1 : 0 : v.toString());
			}
		return enc(l.toArray());
	}

	/** The clear text of a user name or password as the driver obfuscates it. */
	static String deob(Object o) {
		byte[] b = ((String) o).getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder s = new StringBuilder();
		for (int j = 0; j < b.length; j++) s.append((char) (((((b[j] & 255) >> 5 | b[j] << 3) & 255) - j & 255 ^ 0xA7)));
		return s.reverse().toString();
	}

	static void send(OutputStream out, int id, int st, int status, byte[]... payload) throws IOException {
		int n = 0;
		for (byte[] p : payload) n += p.length;
		out.write(ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putInt(n).putInt(id).putInt(st).putShort((short) status).array());
		for (byte[] p : payload) out.write(p);
		out.flush();
	}

	/** A $LIST's items: strings, integers and doubles; null for an undefined item or a string of no
	 * characters (SQL NULL), "" for the string of one NUL character (SQL ''). */
	static List<Object> dec(byte[] p) {
		List<Object> l = new ArrayList<>();
		ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		while (b.hasRemaining()) {
			int n = b.get() & 255, t;
			if (n == 1) { l.add(null); continue; }
			if (n == 0) { n = b.getShort() & 0xFFFF; if (n == 0) n = b.getInt(); t = b.get(); n--; }
			else { t = b.get(); n -= 2; }
			byte[] d = new byte[n];
			b.get(d);
			if (t == 4 || t == 5) { long v = t == 5 ? -1 : 0; for (int i = n - 1; i >= 0; i--) v = v << 8 | (d[i] & 255); l.add(v); }
			else if (t == 8) l.add(ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).getDouble());
			else l.add(n == 0 ? null : t == 2 ? new String(d, StandardCharsets.UTF_16LE) : n == 1 && d[0] == 0 ? "" : new String(d, StandardCharsets.ISO_8859_1));
		}
		return l;
	}

	/** A $LIST of the values; an Object[]{type, text} is an item of that type. */
	static byte[] enc(Object... values) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Object v : values) {
			if (v == null) { o.write(1); continue; }
			byte[] d;
			int t;
			if (v instanceof Integer || v instanceof Long) {
				long x = ((Number) v).longValue();
				t = x < 0 ? 5 : 4;
				int k = x < 0 ? 1 : 0;
				while (x < 0 ? k < 8 && x < -(1L << (8 * k)) : k < 8 && x >>> (8 * k) != 0) k++;
				d = new byte[k];
				for (int i = 0; i < k; i++) d[i] = (byte) (x >> (8 * i));
			} else if (v instanceof Double) {
				t = 8;
				d = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble((Double) v).array();
			} else if (v instanceof byte[]) {
				t = 1;
				d = (byte[]) v;
			} else {
				Object[] typed = v instanceof Object[] ? (Object[]) v : null;
				String s = typed != null ? (String) typed[1] : v.toString().isEmpty() ? "\0" : v.toString();
				boolean latin = s.chars().allMatch(c -> c < 256);
				t = typed != null ? (Integer) typed[0] : latin ? 1 : 2;
				d = s.getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
			}
			if (d.length + 2 < 256) o.write(d.length + 2);
			else if (d.length + 1 < 65536) o.writeBytes(new byte[]{0, (byte) (d.length + 1), (byte) ((d.length + 1) >> 8)});
			else o.writeBytes(ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put(new byte[3]).putInt(d.length + 1).array());
			o.write(t);
			o.writeBytes(d);
		}
		return o.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		IrisStandIn s = new IrisStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args.length > 2 ? args[2] : "stubs/iris-data.sql"),
				Paths.get(args.length > 3 ? args[3] : "target/iris"));
		System.out.println("IRIS stand-in: superserver port " + s.getPort() + ", web server port " + s.getWebPort());
	}
}
