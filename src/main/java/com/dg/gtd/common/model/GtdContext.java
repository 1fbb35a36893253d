package com.dg.gtd.common.model;

/**
 * A context of the companion app.
 */
public class GtdContext extends Model {

	/**
	 * Columns of the companion app's table; value() is the column name.
	 */
	public enum Column {
		ID("_id"),
		TITLE("title"),
		EXTERNAL_ID("external_id"),
		MODIFIED("modified"),
		DELETED("deleted");

		private final String name;

		private Column(String name) {
			this.name = name;
		}

		public String value() {
			return name;
		}
	}

	private long deleted;

	public long getDeleted() {
		return deleted;
	}

	public void setDeleted(long deleted) {
		this.deleted = deleted;
	}
}
