package com.zoho.waf.agent.resource;

import com.zoho.waf.util.format.DataFormat;

import java.util.Objects;

/**
 * A database table, named by the table name.
 */
public class DBResource extends AppResource {

	public DBResource(String tableName) {
		super(tableName, RESOURCE_TYPE.DB);
	}

	public DBResource(DataFormat data) {
		super(data);
	}

	/**
	 * Unlike the base class, the table name counts: each table is its own resource.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getName());
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(getName(), ((DBResource) obj).getName());
	}
}
