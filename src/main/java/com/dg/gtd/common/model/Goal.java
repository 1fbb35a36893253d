/*
 * Carries a goal row: the fields Model shares plus the goal-specific ones below, with Column
 * giving the table column name for each through value(). The getters and setters only store and
 * return values, with no checks. Nothing here keeps parent and externalParentId in step, so
 * whoever fills a goal must set both.
 */
package com.dg.gtd.common.model;

/**
 * A goal of the companion app; parent is the local id of the goal it contributes to.
 */
public class Goal extends Model {

	/**
	 * Columns of the companion app's table; value() is the column name.
	 */
	public enum Column {
		ID("_id"),
		TITLE("title"),
		EXTERNAL_ID("external_id"),
		EXTERNAL_PARENT_ID("external_parent_id"),
		PARENT("parent"),
		NOTE("note"),
		LEVEL("level"),
		ARCHIVED("archived"),
		COLOR("color"),
		VISIBLE("visible"),
		CREATED("created"),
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

	private long externalParentId;
	private long parent;
	/**
	 * The note starts empty rather than null, so a goal that was never given a note can still be
	 * read as a string.
	 */
	private String note = "";
	private int level;
	private boolean archived;
	private int color;
	/**
	 * Visible starts true while archived and the numeric fields start at false or 0, so a freshly
	 * built goal reads as shown and not archived.
	 */
	private boolean visible = true;
	private long created;
	private long deleted;

	public long getExternalParentId() {
		return externalParentId;
	}

	public void setExternalParentId(long externalParentId) {
		this.externalParentId = externalParentId;
	}

	public long getParent() {
		return parent;
	}

	public void setParent(long parent) {
		this.parent = parent;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getDeleted() {
		return deleted;
	}

	public void setDeleted(long deleted) {
		this.deleted = deleted;
	}
}
