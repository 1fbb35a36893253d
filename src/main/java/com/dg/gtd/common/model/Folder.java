/*
 * Carries a folder row: the fields Model shares plus deleted, visible and ordinal, with Column
 * giving the table column name for each through value(). The setters store values without checks,
 * and visible starts true, so a newly built folder reads as shown until it is set otherwise.
 */
package com.dg.gtd.common.model;

/**
 * A folder of the companion app.
 */
public class Folder extends Model {

	/**
	 * Columns of the companion app's table; value() is the column name.
	 */
	public enum Column {
		ID("_id"),
		TITLE("title"),
		EXTERNAL_ID("external_id"),
		MODIFIED("modified"),
		DELETED("deleted"),
		VISIBLE("visible"),
		ORDINAL("ordinal");

		private final String name;

		private Column(String name) {
			this.name = name;
		}

		public String value() {
			return name;
		}
	}

	private long deleted;
	private boolean visible = true;
	private long ordinal;

	public long getDeleted() {
		return deleted;
	}

	public void setDeleted(long deleted) {
		this.deleted = deleted;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public long getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(long ordinal) {
		this.ordinal = ordinal;
	}
}
