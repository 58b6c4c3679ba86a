/*
 * Mutable description of one SQL table, filled in steps. fillInterSystemsDetailData sets the class
 * name, external and read-only flags and extent size. fillJDBCDetailData replaces the column list
 * from JDBC metadata. The add methods record the globals holding data, indices, ids and streams,
 * together with their sizes. Name lists and size lists are separate, so pairing a global with its
 * sizes depends on adding both in the same order. Every list is handed out live.
 */
package de.velvonia.metaengine.schema;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**<p>A table of an SQL schema with the IRIS details of its class and storage.
 */
public class DBTable
{
	private final String _schema;
	private final String _name;
	private String _classname;
	private boolean _external;
	private boolean _readonly;
	/**
	 * Stays 0 until fillInterSystemsDetailData, the only writer of this field, external and
	 * readonly.
	 */
	private long _extentsize;
	private double _tblSize;
	private double _idxSize;
	private String _storageType;
	private final List<String> _columns = new ArrayList<String>();
	private final List<String> _dataLocations = new ArrayList<String>();
	private final List<String> _indexLocations = new ArrayList<String>();
	private final List<String> _idLocations = new ArrayList<String>();
	private final List<String> _streamLocations = new ArrayList<String>();
	/**
	 * Each entry is a two-element array {allocated, used}. For example, addDataLocationSizes(8.0,
	 * 3.5) appends [8.0, 3.5]. The other three size lists work the same way.
	 */
	private final List<double[]> _dataLocationSizes = new ArrayList<double[]>();
	private final List<double[]> _indexLocationSizes = new ArrayList<double[]>();
	private final List<double[]> _idLocationSizes = new ArrayList<double[]>();
	private final List<double[]> _streamLocationSizes = new ArrayList<double[]>();

	public DBTable(final String schema, final String name) {
		_schema = schema;
		_name = name;
	}

	public String getSchema() { return _schema; }

	public String getName() { return _name; }

	public String getClassname() { return _classname; }

	/**
	 * fillInterSystemsDetailData also writes _classname, so whichever call comes last wins.
	 */
	public void setClassname(final String classname) { _classname = classname; }

	public boolean isExternal() { return _external; }

	public boolean isReadonly() { return _readonly; }

	public long getExtentsize() { return _extentsize; }

	public double getTblSize() { return _tblSize; }

	public void setTblSize(final double size) { _tblSize = size; }

	public double getIdxSize() { return _idxSize; }

	public void setIdxSize(final double size) { _idxSize = size; }

	public String getStorageType() { return _storageType; }

	public void setStorageType(final String type) { _storageType = type; }

	public List<String> getColumns() { return _columns; }

	public List<String> getDataLocations() { return _dataLocations; }

	public List<String> getIndexLocations() { return _indexLocations; }

	public List<String> getIdLocations() { return _idLocations; }

	public List<String> getStreamLocations() { return _streamLocations; }

	public List<double[]> getDataLocationSizes() { return _dataLocationSizes; }

	public List<double[]> getIndexLocationSizes() { return _indexLocationSizes; }

	public List<double[]> getIdLocationSizes() { return _idLocationSizes; }

	public List<double[]> getStreamLocationSizes() { return _streamLocationSizes; }

	public void addDataLocation(final String gbl) { _dataLocations.add(gbl); }

	public void addIndexLocation(final String gbl) { _indexLocations.add(gbl); }

	public void addIdLocation(final String gbl) { _idLocations.add(gbl); }

	public void addStreamLocation(final String gbl) { _streamLocations.add(gbl); }

	public void addDataLocationSizes(final double allocated, final double used) { _dataLocationSizes.add(new double[]{allocated, used}); }

	public void addIndexLocationSizes(final double allocated, final double used) { _indexLocationSizes.add(new double[]{allocated, used}); }

	public void addIdLocationSizes(final double allocated, final double used) { _idLocationSizes.add(new double[]{allocated, used}); }

	public void addStreamLocationSizes(final double allocated, final double used) { _streamLocationSizes.add(new double[]{allocated, used}); }

	/**
	 * Overwrites all four fields together. The flags and extent size have no other setter.
	 */
	public void fillInterSystemsDetailData(final boolean external, final boolean readonly, final String classname, final long extentsize) {
		_external = external;
		_readonly = readonly;
		_classname = classname;
		_extentsize = extentsize;
	}

	/** Reads the table's column names from the JDBC metadata. */
	public void fillJDBCDetailData(final DatabaseMetaData md) throws SQLException {
		// Clearing first makes a repeated call replace the list instead of appending the names
		// again.
		_columns.clear();
		// A null catalog tells JDBC not to narrow by catalog, and "%" matches every column. Schema
		// and table names are also treated as patterns, so an underscore in them matches any
		// character. JDBC returns rows in column order, so the list follows the table's column
		// order. Try-with-resources closes the ResultSet even when reading fails.
		try (ResultSet rs = md.getColumns(null, _schema, _name, "%")) {
			while (rs.next()) _columns.add(rs.getString("COLUMN_NAME"));
		}
	}
}
