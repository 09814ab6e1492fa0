/*
 * Serializable holder that pairs a resource's relative path with its raw bytes, the form in which
 * the UI service returns decoded binaries.
 */
package com.selleto.stripecubeui.api;

import java.io.Serializable;

public class BinaryResource implements Serializable {

	private static final long serialVersionUID = 1L;
	private String path;
	private byte[] bytes;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
