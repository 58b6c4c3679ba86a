import java.awt.Component;
import java.sql.ResultSet;

import javax.swing.JFrame;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.IrisMgr;
import de.velvonia.core.IMessageListener;

/**<p>The host program's part: builds a Server from the arguments (host, superserver port, web server
 * port, namespace, user, password), an IrisMgr, and runs a few jobs, printing what they return.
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
		final ResultSet rs = mgr.executeQuery("SELECT Name, City FROM Sample.Person");
		while (rs.next()) System.out.println(rs.getString(1) + ", " + rs.getString(2));
		System.out.println(mgr.getSourceCodeForClass(args[3], "Sample.Person"));
		mgr.close();
		System.exit(0);
	}
}
