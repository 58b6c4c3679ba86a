/*
 * Named SQL schema holding its tables by name, in insertion order.
 */
package de.velvonia.metaengine.schema;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBSchema
{
	private final String _name;
	private final Map<String, DBTable> _tables = new LinkedHashMap<String, DBTable>();

	public DBSchema(final String name) {
		_name = name;
	}

	public String getName() { return _name; }

	/**
	 * Adding a name twice replaces the earlier DBTable. Every table created here carries this
	 * schema's name.
	 */
	public DBTable addTable(final String name) {
		DBTable t = new DBTable(_name, name);
		_tables.put(name, t);
		return t;
	}

	/** The known table of that name, or null. */
	public DBTable getTable(final String name) { return _tables.get(name); }
}
