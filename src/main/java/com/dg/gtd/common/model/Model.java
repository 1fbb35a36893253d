package com.dg.gtd.common.model;

/**
 * Base of the companion app's entities: a local row id, a title, the server's id (0 until the item
 * is on the server) and the time of the last change.
 */
public abstract class Model {

	private long id;

	private String title = "";

	private long externalId;

	private long modified;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getExternalId() {
		return externalId;
	}

	public void setExternalId(long externalId) {
		this.externalId = externalId;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}
}
