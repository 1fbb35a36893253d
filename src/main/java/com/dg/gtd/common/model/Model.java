package com.dg.gtd.common.model;

/**
 * Base of the companion app's entities: a local row id and a title.
 */
public abstract class Model {

	private long id;

	private String title = "";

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
}
