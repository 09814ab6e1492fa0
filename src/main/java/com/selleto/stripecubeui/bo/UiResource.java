/*
 * Persistent record of one UI asset: its name and version, the type that decides which output it
 * joins, the relative path binaries are written under, its stored text and size, and two
 * timestamps.
 */
package com.selleto.stripecubeui.bo;

import com.selleto.hub.BO;
import com.selleto.tool.types.Datetime;

/**
 * A javascript, css or binary resource; binary content is kept as Base64 text.
 */
public class UiResource extends BO {

	private String name;
	private String version;
	private String type;
	/**
	 * For binaries this is relative to the folder they are written into; the tests check that a
	 * row holding ../outside.bin produces no file above that folder.
	 */
	private String path;
	private String content;
	/**
	 * For the css imported in the tests this is 13, the length of its compressed text
	 * a{color:#fff}.
	 */
	private Number contentSize;
	private Datetime creationTime;
	private Datetime lastModified;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Number getContentSize() {
		return contentSize;
	}

	public void setContentSize(Number contentSize) {
		this.contentSize = contentSize;
	}

	public Datetime getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Datetime creationTime) {
		this.creationTime = creationTime;
	}

	public Datetime getLastModified() {
		return lastModified;
	}

	public void setLastModified(Datetime lastModified) {
		this.lastModified = lastModified;
	}
}
