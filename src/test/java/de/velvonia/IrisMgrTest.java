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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.core.IMessageListener;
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

	@Test
	void piecesOfAListBuild() throws Exception {
		assertTrue(mgr.getPiecesFromListBuild(null).isEmpty());
		// $LB("ab",200): a string item, then the integer 200 whose byte is above 127
		assertEquals(Arrays.asList("ab", "200"), mgr.getPiecesFromListBuild("\u0004\u0001ab\u0003\u0004\u00c8"));
	}
}
