package de.velvonia;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLoginPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.core.IMessageListener;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBUser;
import iris.IrisStandIn;

/**<p>The jobs of IrisMgr as the host runs them, against the IRIS stand-in started in-process.
 */
class IrisMgrTest
{
	@TempDir
	static Path installDir;
	static IrisStandIn standIn;

	Server srv;
	final List<Exception> handled = new java.util.concurrent.CopyOnWriteArrayList<Exception>();
	IrisMgr mgr = manager("_SYSTEM", "SYS");

	@BeforeAll
	static void start() throws Exception {
		standIn = new IrisStandIn(0, 0, Paths.get("stubs/iris-data.sql"), installDir);
	}

	@AfterEach
	void closeManager() throws Exception {
		mgr.close();
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	IrisMgr manager(final String user, final String pwd) {
		srv = new Server("127.0.0.1", standIn.getPort(), standIn.getWebPort(), "USER", user, pwd);
		IrisMgr m = new IrisMgr();
		m.setServer(srv);
		m.setConfigProperties(new Properties());
		m.addListener(new IMessageListener() {
			public void handle(final Exception e) { handled.add(e); }
			public Component getParentComp() { return null; }
		});
		return m;
	}

	/** The login pane of the login dialog, once that is open. */
	static JXLoginPane awaitLoginPane() throws InterruptedException {
		for (;;) {
			for (Window w : Window.getWindows())
				if (w instanceof JXLoginPane.JXLoginDialog && w.isShowing()) return find(w, JXLoginPane.class);
			Thread.sleep(50);
		}
	}

	static <T> T find(final Container c, final Class<T> type) {
		T t = type.isInstance(c) ? type.cast(c) : null;
		for (Component k : c.getComponents()) if (t == null && k instanceof Container) t = find((Container) k, type);
		return t;
	}

	static void login(final JXLoginPane pane, final String user, final String pwd) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			pane.setUserName(user);
			pane.setPassword(pwd.toCharArray());
			find(pane, JCheckBox.class).setSelected(true); // "Remember Password"
			pane.getActionMap().get(JXLoginPane.LOGIN_ACTION_COMMAND).actionPerformed(new ActionEvent(pane, 0, null));
		});
	}

	static List<String> column(final ResultSet rs, final String col) throws SQLException {
		List<String> l = new ArrayList<String>();
		while (rs.next()) l.add(rs.getString(col));
		return l;
	}

	@Test
	void connectReusesTheConnectionPerNamespace() throws Exception {
		mgr.connectToServer();
		Connection user = mgr.getConnection("USER");
		assertSame(user, mgr.getConnection("user"));
		assertSame(user, mgr.getConnectionDetail("USER").getConnection());
		Connection sys = mgr.getConnection("%SYS");
		assertTrue(user.isClosed());
		assertFalse(sys.isClosed());
	}

	@Test
	void connectWithAnEncodedPasswordAndRefuseAWrongOne() throws Exception {
		mgr = manager("Admin", CPwdCoder.encode("SYS"));
		srv.setPwdIsEncoded(true);
		assertFalse(mgr.getConnection("USER").isClosed());
		assertThrows(SQLException.class, () -> manager("Admin", "wrong").connectToServer());
	}

	@Test
	void closeAndDisconnect() throws Exception {
		Connection c = mgr.getConnection("USER");
		mgr.close();
		assertTrue(c.isClosed());
		mgr.close();
		c = mgr.getConnection("USER");
		mgr.disconnect();
		assertTrue(c.isClosed());
	}

	@Test
	void executeQueryInTheDefaultNamespace() throws Exception {
		assertEquals(Arrays.asList("Ada", "Alan"), column(mgr.executeQuery("SELECT Name FROM Sample.Person WHERE City = 'London' ORDER BY Name"), "Name"));
		SQLException e = assertThrows(SQLException.class, () -> mgr.executeQuery("SELECT * FROM Sample.Nobody"));
		assertEquals(30, ((SQLException) e.getCause()).getErrorCode());
	}

	@Test
	void metadataOfANamespace() throws Exception {
		assertTrue(mgr.getMetadata("%SYS").getJdbcMetaData().getURL().contains("/%SYS/"));
	}

	@Test
	void serverInfoRecordsTheVersion() throws Exception {
		assertTrue(mgr.getServerInfo().contains("DB Version: IRIS stand-in"));
		assertEquals("2024.1", srv.getServerversion());
	}

	@Test
	void sqlSchemasHideSystemSchemasUnlessShown() throws Exception {
		assertEquals(Arrays.asList("Sample"), mgr.getSQLSchemas("USER"));
		srv.setShowSystemsObjects(true);
		assertTrue(mgr.getSQLSchemas("USER").contains("%Dictionary"));
	}

	@Test
	void procedureInfoOfTheGivenNamespace() throws Exception {
		ResultSet rs = mgr.getProcedureInfo("%SYS", "%SYS", "Namespace_List");
		assertTrue(rs.next());
		assertEquals("Namespace_List", rs.getString("PROCEDURE_NAME"));
		assertSame(mgr.getConnection("%SYS"), rs.getStatement().getConnection());
	}

	@Test
	void dropTable() throws Exception {
		try (Connection own = mgr.getExclusivConnection("USER")) {
			own.createStatement().executeUpdate("CREATE TABLE Sample.Scratch(A INT)");
		}
		assertNull(mgr.dropTable("USER", "Sample.Scratch"));
		assertThrows(SQLException.class, () -> mgr.executeQuery("SELECT * FROM Sample.Scratch"));
	}

	@Test
	void jobIdOfAnExclusiveConnection() throws Exception {
		Connection cached = mgr.getConnection("USER");
		try (Connection own = mgr.getExclusivConnection("USER")) {
			assertNotSame(cached, own);
			assertNotEquals(mgr.getJobID(cached), mgr.getJobID(own));
			assertFalse(mgr.getJobID(own).isEmpty());
		}
		assertFalse(cached.isClosed());
		assertEquals("", mgr.getJobID(null));
	}

	@Test
	void sourceOfDocumentsAndClasses() throws Exception {
		assertEquals("Class Sample.Person Extends %Persistent\n{\nProperty Name As %String;\n}\n", mgr.getSourceCodeForClass("USER", "Sample.Person"));
		assertEquals("Sample.Tools\n write \"hello\",!\n quit\n", mgr.getSourceCode("USER", "Sample.Tools.mac"));
		assertEquals("Class %ZStandIn.Info\n{\n}\n", mgr.getSourceCodeForClass("%SYS", "%ZStandIn.Info"));
		assertTrue(mgr.getSourceCode("USER", "Sample.None.mac").contains("does not exist"));
	}

	@Test
	void namespacesFromTheCpfFile() throws Exception {
		Files.writeString(installDir.resolve("iris.cpf"), "[config]\nLibPath=\n[Namespaces]\n%SYS=IRISSYS\nUSER=USER\n\n[Databases]\nUSER=/db/user/\n");
		Properties cfg = new Properties();
		cfg.setProperty("cache.loadNamespacesFromCPF", "TRUE");
		mgr.setConfigProperties(cfg);
		Namespace[] ns = mgr.getNamespaces();
		assertEquals(2, ns.length);
		assertEquals("USER", ns[1].getNamespaceName());
		assertTrue(ns[1].isAvailable() && !ns[1].isRemote());
		Files.writeString(installDir.resolve("iris.cpf"), "[Namespaces]\nUSER=USER\nBROKEN\n");
		assertEquals("CPF File parser error in line BROKEN", assertThrows(Exception.class, () -> mgr.getNamespaces()).getMessage());
	}

	@Test
	void loginDialogConnectsAndStoresThePasswordEncoded() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		mgr = manager("_SYSTEM", " ");
		FutureTask<Connection> con = new FutureTask<Connection>(() -> mgr.getConnection("USER"));
		new Thread(con).start();
		login(awaitLoginPane(), "Admin", "SYS");
		assertFalse(con.get(20, TimeUnit.SECONDS).isClosed());
		assertEquals("Admin", srv.getUser());
		assertTrue(srv.isPwdIsEncoded());
		assertEquals("SYS", CPwdCoder.decode(srv.getPasswd()));
	}

	@Test
	void loginDialogReportsAWrongPasswordAndCancelling() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		mgr = manager("", "");
		FutureTask<ResultSet> query = new FutureTask<ResultSet>(() -> mgr.executeQuery("SELECT Name FROM Sample.Person"));
		new Thread(query).start();
		JXLoginPane pane = awaitLoginPane();
		login(pane, "Admin", "wrong");
		while (handled.isEmpty()) Thread.sleep(50);
		assertTrue(handled.get(0) instanceof SQLException);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		ExecutionException e = assertThrows(ExecutionException.class, () -> query.get(20, TimeUnit.SECONDS));
		assertTrue(e.getCause() instanceof SQLException && e.getCause().getCause() instanceof InterruptedException);
	}

	static String names(final Namespace[] namespaces) {
		List<String> l = new ArrayList<String>();
		for (Namespace ns : namespaces) l.add(ns.getNamespaceName() + (ns.isAvailable() ? "" : " unavailable") + (ns.isRemote() ? " remote" : ""));
		return l.toString();
	}

	@Test
	void namespacesFromTheServer() throws Exception {
		assertEquals("[ARCHIVE unavailable, USER]", names(mgr.getNamespaces()));
		srv.setShowSystemsNamespaces(true);
		srv.setUseRemoteNamespaces(true);
		assertEquals("[%SYS, ARCHIVE unavailable, SHOP unavailable remote, USER]", names(mgr.getNamespaces()));
		srv.setCheckNamespacesAvailability(false);
		assertEquals("[%SYS, ARCHIVE, SHOP remote, USER]", names(mgr.getNamespaces()));
	}

	@Test
	void databaseList() throws Exception {
		assertEquals(Arrays.asList("25", "90"), column(mgr.getDatabaseList(), "Free"));
	}

	@Test
	void sourceOfAView() throws Exception {
		ResultSet rs = mgr.getSourceOfSQLView("USER", "Sample.Londoners");
		assertTrue(rs.next() && rs.getString("Query").contains("'London'"));
	}

	@Test
	void columnsIndicesAndSelectivityOfATable() throws Exception {
		assertEquals(Arrays.asList("ID", "Name", "City", "Born"), column(mgr.getIntersystemsTableColumn("USER", "Sample", "Person"), "Field"));
		assertTrue(column(mgr.getIntersystemsTableColumn("USER", "Sample", null), "Table").contains("Londoners"));
		assertTrue(column(mgr.getIntersystemsIndexes("USER", "Sample", "Person"), "Name").contains("CityIdx"));
		assertEquals(Arrays.asList("50", "50", "50", "50"), column(mgr.getFieldSelectivity_Saved("USER", "Sample", "Person"), "Selectivity"));
		assertEquals(Arrays.asList("100", "100", "66", "100"), column(mgr.getFieldSelectivity_Calculate("USER", "Sample", "Person"), "Selectivity"));
	}

	@Test
	void bulkLoadOfTableDetails() throws Exception {
		try (Connection own = mgr.getExclusivConnection("USER")) {
			own.createStatement().executeUpdate("CREATE TABLE Sample.Extra(A INT, B VARCHAR(9))");
		}
		Namespace ns = new Namespace();
		ns.setNamespaceName("USER");
		DBSchema schema = new DBSchema("Sample");
		ns.getSchemas().add(schema);
		DBTable person = schema.addTable("Person"), extra = schema.addTable("Extra");
		mgr.doBulkLoadTableDetails(ns);
		assertEquals("Sample.Person", person.getClassname());
		assertEquals(3, person.getExtentsize());
		assertEquals(Arrays.asList("ID", "Name", "City", "Born"), person.getColumns());
		assertEquals(Arrays.asList("A", "B"), extra.getColumns());
		mgr.dropTable("USER", "Sample.Extra");
	}

	@Test
	void routineList() throws Exception {
		List<DBSourceItem> items = mgr.getRoutineList("USER", "Sample.T*");
		assertEquals(1, items.size());
		assertEquals("2026-11-02", items.get(0).getLastModified().toString());
		assertEquals(2, mgr.getRoutineList("USER", " ").size());
	}

	@Test
	void cachedQueriesOfTheGivenNamespace() throws Exception {
		mgr.getSQLGatewayConnections();
		mgr.getConnection("%SYS").createStatement().executeQuery("SELECT Name FROM %SYS.Users");
		ResultSet rs = mgr.getCachedQueryInfo("%SYS");
		String routine = null;
		while (rs.next()) if (rs.getString("SQL").contains("sys_SQLConnection")) routine = rs.getString("Routine");
		String detail = mgr.getCachedQueryInfoDetail("%SYS", routine);
		assertTrue(detail.contains("sys_SQLConnection"));
		assertFalse(detail.contains("Users"));
	}

	@Test
	void processesAndTheirVariables() throws Exception {
		String job = mgr.getJobID(mgr.getConnection("USER"));
		assertTrue(column(mgr.getProcessList(), "Pid").contains(job));
		ResultSet rs = mgr.getProcessVariables(job);
		assertTrue(rs.next());
		assertEquals("USER", rs.getString("Value"));
	}

	@Test
	void constraintsOfATable() throws Exception {
		assertTrue(column((ResultSet) mgr.getConstraints("USER", "Sample", "Person"), "Name").contains("PersonName"));
	}

	@Test
	void classListAllInSysElseNoPercentNorHidden() throws Exception {
		assertEquals(Arrays.asList("Sample.Person", "Sample.Log"), column(mgr.getClassList("USER"), "ID"));
		assertEquals(Arrays.asList("%Library.Persistent", "%ZStandIn.Info"), column(mgr.getClassList("%SYS"), "ID"));
	}

	@Test
	void storageOfATablesClass() throws Exception {
		DBTable person = new DBTable("Sample", "Person"), log = new DBTable("Sample", "Log");
		mgr.getStorageInfo("USER", person);
		assertEquals("Sample.Person", person.getClassname());
		assertEquals("%Storage.Persistent", person.getStorageType());
		assertEquals(Arrays.asList("^Sample.PersonI"), person.getIndexLocations());
		assertEquals(Arrays.asList("^Sample.PersonS"), person.getStreamLocations());
		mgr.getStorageInfo("USER", log);
		assertTrue(log.getIndexLocations().isEmpty());
		assertEquals(Arrays.asList("^Sample.LogD"), log.getIdLocations());
		assertEquals(Arrays.asList("^Sample.LogS"), log.getStreamLocations());
	}

	@Test
	void globalsAndAGlobalsNodes() throws Exception {
		assertEquals(Arrays.asList("Sample.PersonD", "Sample.PersonI"), column(mgr.getGlobalList("USER"), "Name"));
		ResultSet rs = mgr.getGlobalInfo("USER", "Sample.PersonD", "(2)");
		assertTrue(rs.next());
		assertEquals("^Sample.PersonD(2)", rs.getString("Name"));
		assertEquals("Grace,New York", rs.getString("Value"));
	}

	@Test
	void locksAndALocksDetail() throws Exception {
		String id = column(mgr.getLocks(), "DelKey").get(0);
		assertEquals(Arrays.asList("^Sample.PersonD(1)"), column(mgr.getLockDetail(id), "FullReference"));
	}

	@Test
	void usersAndRoles() throws Exception {
		List<DBUser> users = mgr.getUsers();
		assertEquals("Anna", users.get(1).getName());
		assertTrue(users.get(0).isEnabled() && !users.get(1).isEnabled());
		assertEquals("%Developer", mgr.getRoles().get(1).getName());
	}

	@Test
	void sqlGatewayConnections() throws Exception {
		assertEquals(Arrays.asList("Billing"), column(mgr.getSQLGatewayConnections(), "Connection_Name"));
	}

	@Test
	void piecesOfAListBuild() throws Exception {
		assertTrue(mgr.getPiecesFromListBuild(null).isEmpty());
		// $LB("ab",200): a string item, then the integer 200 whose byte is above 127
		assertEquals(Arrays.asList("ab", "200"), mgr.getPiecesFromListBuild("\u0004\u0001ab\u0003\u0004\u00c8"));
	}
}
