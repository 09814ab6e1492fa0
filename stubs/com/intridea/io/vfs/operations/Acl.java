/*
 * Stand-in for the S3 provider of commons-vfs2 (not served): who, beside the owner, may read or
 * write an object.
 */
package com.intridea.io.vfs.operations;

import java.util.Set;
import java.util.TreeSet;

public class Acl {

	public enum Group {
		EVERYONE
	}

	public enum Permission {
		READ
	}

	private final Set<String> rights = new TreeSet<>();

	/**
	 * Gives the group this right. The owner keeps every right.
	 */
	public void allow(Group group, Permission permission) {
		rights.add(group + " " + permission);
	}

	@Override
	public String toString() {
		return String.join("\n", rights);
	}
}
