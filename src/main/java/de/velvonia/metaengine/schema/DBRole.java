/*
 * Names one IRIS role as returned by getRoles.
 */
package de.velvonia.metaengine.schema;

public class DBRole
{
	private final String _name;

	public DBRole(final String name) {
		_name = name;
	}

	public String getName() { return _name; }
}
