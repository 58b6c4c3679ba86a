/*
 * Plain bean for one namespace in a listing: its name, whether it is available and whether it is
 * remote, and its SQL schemas, which doBulkLoadTableDetails reads to fill table details.
 */
package de.ixdb.cachemonitor.config;

import java.util.ArrayList;
import java.util.List;

import de.velvonia.metaengine.schema.DBSchema;

public class Namespace
{
	private String _namespaceName;
	private boolean _available;
	private boolean _remote;
	/**
	 * Final and returned live by getSchemas, so callers add schemas straight into this list.
	 */
	private final List<DBSchema> _schemas = new ArrayList<DBSchema>();

	public String getNamespaceName() { return _namespaceName; }

	public void setNamespaceName(final String name) { _namespaceName = name; }

	public boolean isAvailable() { return _available; }

	public void setAvailable(final boolean available) { _available = available; }

	public boolean isRemote() { return _remote; }

	public void setRemote(final boolean remote) { _remote = remote; }

	public List<DBSchema> getSchemas() { return _schemas; }
}
