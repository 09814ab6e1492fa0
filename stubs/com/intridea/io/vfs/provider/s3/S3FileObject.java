/*
 * Stand-in for the S3 provider of commons-vfs2 (not served): an S3 object kept as a local file,
 * its ACL beside it in "<file>.acl".
 */
package com.intridea.io.vfs.provider.s3;

import com.intridea.io.vfs.operations.Acl;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.impl.DecoratedFileObject;

public class S3FileObject extends DecoratedFileObject {

	public S3FileObject(FileObject file) {
		super(file);
	}

	public void setAcl(Acl acl) throws Exception {
		FileUtils.writeStringToFile(new File(getPath() + ".acl"), acl.toString(), StandardCharsets.UTF_8);
	}

	/**
	 * The MD5 of what is stored, in hex.
	 */
	public String getMD5Hash() throws Exception {
		try (InputStream in = getContent().getInputStream()) {
			return DigestUtils.md5Hex(in);
		}
	}
}
