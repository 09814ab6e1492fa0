/*
 * Stand-in for the S3 provider of commons-vfs2 (not served): who may read and write an object.
 */
package com.intridea.io.vfs.operations;

public class Acl {

	private boolean everyone;

	/**
	 * Every right to everyone: a public object.
	 */
	public void allowAll() {
		everyone = true;
	}

	@Override
	public String toString() {
		return everyone ? "public" : "private";
	}
}
