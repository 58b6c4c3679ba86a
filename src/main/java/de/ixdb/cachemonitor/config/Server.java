/*
 * Holds connection settings and listing switches for one IRIS server. Host, superserver port, web
 * server port and default namespace are fixed at construction. User and password can be replaced
 * later, for example after a login. The password may be held as a CPwdCoder.encode result, and
 * _pwdIsEncoded says which form getPasswd returns. The show, check and use flags steer what
 * namespace, schema and class listings return.
 */
package de.ixdb.cachemonitor.config;

import java.util.Properties;

/**<p>Connection settings of one IRIS server.
 */
public class Server
{
	private final String _ip;
	private final int _port;
	private final int _webserverport;
	private final String _defaultNamespace;
	private String _user;
	private String _passwd;
	/**
	 * True when _passwd holds a CPwdCoder.encode result rather than the clear password.
	 */
	private boolean _pwdIsEncoded;
	private final Properties _properties = new Properties();
	private boolean _showSystemsNamespaces;
	private boolean _showSystemsObjects;
	/**
	 * This is the only switch that starts true. When it is off, getNamespaces marks no namespace
	 * unavailable.
	 */
	private boolean _checkNamespacesAvailability = true;
	private boolean _useRemoteNamespaces;
	/**
	 * Null until setServerversion is called. Server itself never reads it.
	 */
	private String _serverversion;

	public Server(final String ip, final int port, final int webserverport, final String defaultNamespace, final String user, final String passwd) {
		_ip = ip;
		_port = port;
		_webserverport = webserverport;
		_defaultNamespace = defaultNamespace;
		_user = user;
		_passwd = passwd;
	}

	public String getIP() { return _ip; }

	/** The JDBC URL up to the namespace. */
	public String getUrl() { return "jdbc:IRIS://" + _ip + ":" + _port + "/"; }

	public int getWebserverport() { return _webserverport; }

	public String getDefaultNamespace() { return _defaultNamespace; }

	public String getUser() { return _user; }

	public void setUser(final String user) { _user = user; }

	public String getPasswd() { return _passwd; }

	public void setPasswd(final String passwd) { _passwd = passwd; }

	public boolean isPwdIsEncoded() { return _pwdIsEncoded; }

	public void setPwdIsEncoded(final boolean encoded) { _pwdIsEncoded = encoded; }

	public Properties getProperties() { return _properties; }

	public boolean isShowSystemsNamespaces() { return _showSystemsNamespaces; }

	public void setShowSystemsNamespaces(final boolean show) { _showSystemsNamespaces = show; }

	public boolean isShowSystemsObjects() { return _showSystemsObjects; }

	public void setShowSystemsObjects(final boolean show) { _showSystemsObjects = show; }

	public boolean checkNamespacesAvailability() { return _checkNamespacesAvailability; }

	public void setCheckNamespacesAvailability(final boolean check) { _checkNamespacesAvailability = check; }

	public boolean useRemoteNamespaces() { return _useRemoteNamespaces; }

	public void setUseRemoteNamespaces(final boolean use) { _useRemoteNamespaces = use; }

	public String getServerversion() { return _serverversion; }

	public void setServerversion(final String version) { _serverversion = version; }
}
