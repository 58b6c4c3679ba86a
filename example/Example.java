import java.awt.Component;
import java.sql.ResultSet;

import javax.swing.JFrame;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.IrisMgr;
import de.velvonia.core.IMessageListener;
import de.velvonia.metaengine.schema.DBUser;

/**<p>The host program's part: builds a Server from the arguments (host, superserver port, web server
 * port, namespace, user, password), an IrisMgr, and runs jobs, printing what they return.
 * The config properties are the system properties, e.g. -Dcache.loadNamespacesFromCPF=true.
 */
public class Example
{
	public static void main(final String[] args) throws Exception {
		final Server srv = new Server(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4], args.length > 5 ? args[5] : "");
		final IrisMgr mgr = new IrisMgr();
		mgr.setServer(srv);
		mgr.setConfigProperties(System.getProperties());
		mgr.addListener(new IMessageListener() {
			private JFrame _frame;

			public void handle(final Exception e) {
				System.err.println("Error: " + e.getMessage());
			}

			public Component getParentComp() {
				if (_frame == null) {
					_frame = new JFrame("IrisMgr example");
					_frame.setSize(300, 100);
					_frame.setVisible(true);
				}
				return _frame;
			}
		});
		System.out.println(mgr.getServerInfo());
		for (final Namespace ns : mgr.getNamespaces())
			System.out.println("Namespace " + ns.getNamespaceName() + (ns.isAvailable() ? "" : " (unavailable)") + (ns.isRemote() ? " (remote)" : ""));
		print("Persons", mgr.executeQuery("SELECT Name, City FROM Sample.Person"));
		System.out.println(mgr.getSourceCodeForClass(args[3], "Sample.Person"));
		print("Databases", mgr.getDatabaseList());
		print("Classes", mgr.getClassList(args[3]));
		print("Globals", mgr.getGlobalList(args[3]));
		print("Locks", mgr.getLocks());
		print("Processes", mgr.getProcessList());
		for (final DBUser user : mgr.getUsers()) System.out.println("User " + user.getName() + (user.isEnabled() ? "" : " (disabled)"));
		mgr.close();
		System.exit(0);
	}

	/** Prints the first column of each row. */
	static void print(final String title, final ResultSet rs) throws Exception {
		final StringBuilder line = new StringBuilder(title + ":");
		while (rs.next()) line.append(' ').append(rs.getString(1));
		System.out.println(line);
	}
}
