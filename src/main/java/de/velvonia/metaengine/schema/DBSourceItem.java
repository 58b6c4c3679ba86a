/*
 * Mutable record for one entry of a routine listing. Only the name is fixed; the other fields stay
 * null or 0 until their setters are called.
 */
package de.velvonia.metaengine.schema;

import java.sql.Date;

/**<p>One entry of a routine listing.
 */
public class DBSourceItem
{
	private final String _name;
	/**
	 * Kept as a String rather than a boolean and stored exactly as given.
	 */
	private String _isDirectory;
	private int _type;
	private int _size;
	private int _iconType;
	/**
	 * A java.sql.Date, so toString yields the yyyy-mm-dd form, for example 2026-11-02.
	 */
	private Date _lastModified;
	private String _description;

	public DBSourceItem(final String name) {
		_name = name;
	}

	public String getName() { return _name; }

	public String getIsDirectory() { return _isDirectory; }

	public void setIsDirectory(final String isDirectory) { _isDirectory = isDirectory; }

	public int getType() { return _type; }

	public void setType(final int type) { _type = type; }

	public int getSize() { return _size; }

	public void setSize(final int size) { _size = size; }

	public int getIconType() { return _iconType; }

	public void setIconType(final int iconType) { _iconType = iconType; }

	public Date getLastModified() { return _lastModified; }

	public void setLastModified(final Date lastModified) { _lastModified = lastModified; }

	public String getDescription() { return _description; }

	public void setDescription(final String description) { _description = description; }
}
