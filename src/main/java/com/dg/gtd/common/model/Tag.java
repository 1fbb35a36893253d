package com.dg.gtd.common.model;

/**
 * A tag of the companion app.
 */
public class Tag extends Model {

	/**
	 * Columns of the companion app's table; value() is the column name.
	 */
	public enum Column {
		ID("_id"),
		TITLE("title");

		private final String name;

		private Column(String name) {
			this.name = name;
		}

		public String value() {
			return name;
		}
	}
}
