package com.dg.gtd.common.model;

/**
 * A notebook page of the companion app; folderId is the local id of its folder.
 */
public class NotebookPage extends Model {

	/**
	 * Columns of the companion app's table; value() is the column name.
	 */
	public enum Column {
		ID("_id"),
		TITLE("title"),
		EXTERNAL_ID("external_id"),
		NOTE("note"),
		FOLDER_ID("folder_id"),
		PRIVATE("private"),
		COLOR("color"),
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

	private String note = "";
	private long folderId;
	private int privateNote;
	private int color;
	private long created;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public int getPrivateNote() {
		return privateNote;
	}

	public void setPrivateNote(int privateNote) {
		this.privateNote = privateNote;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
