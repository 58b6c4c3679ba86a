/*
 * Immutable record of one IRIS user as listed by getUsers. All nine values are fixed in the
 * constructor and only read afterwards.
 */
package de.velvonia.metaengine.schema;

public class DBUser
{
	private final String _name;
	private final String _fullName;
	private final String _comment;
	private final boolean _enabled;
	/**
	 * Held as text exactly as given, not parsed as a date.
	 */
	private final String _expirationDate;
	/**
	 * Both role fields are single strings rather than lists, and any splitting is left to the
	 * reader.
	 */
	private final String _roles;
	private final String _grantedRoles;
	private final String _namespace;
	private final String _createUsername;

	/**
	 * Parameters map one to one onto fields in the same order. None of them is checked for null.
	 */
	public DBUser(final String name, final String fullName, final String comment, final boolean enabled, final String expirationDate,
			final String roles, final String grantedRoles, final String namespace, final String createUsername) {
		_name = name;
		_fullName = fullName;
		_comment = comment;
		_enabled = enabled;
		_expirationDate = expirationDate;
		_roles = roles;
		_grantedRoles = grantedRoles;
		_namespace = namespace;
		_createUsername = createUsername;
	}

	public String getName() { return _name; }

	public String getFullName() { return _fullName; }

	public String getComment() { return _comment; }

	public boolean isEnabled() { return _enabled; }

	public String getExpirationDate() { return _expirationDate; }

	public String getRoles() { return _roles; }

	public String getGrantedRoles() { return _grantedRoles; }

	public String getNamespace() { return _namespace; }

	public String getCreateUsername() { return _createUsername; }
}
