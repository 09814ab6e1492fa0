/*
 * Stand-in for the S3 provider of commons-vfs2 (not served): "s3://bucket/key" is kept under a
 * local folder, the system property "s3.dir" (by default "s3" in the temporary folder); other
 * names are local files.
 */
package com.intridea.io.vfs.support;

import com.intridea.io.vfs.provider.s3.S3FileObject;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.local.DefaultLocalFileProvider;

public class FileSystemManagerFactory {

	private String awsAccessKey;
	private String awsSecretKey;

	public void setAwsAccessKey(String awsAccessKey) {
		this.awsAccessKey = awsAccessKey;
	}

	public void setAwsSecretKey(String awsSecretKey) {
		this.awsSecretKey = awsSecretKey;
	}

	public FileSystemManager getObject() throws FileSystemException {
		File dir = new File(System.getProperty("s3.dir", System.getProperty("java.io.tmpdir") + "/s3"));
		DefaultFileSystemManager manager = new DefaultFileSystemManager() {
			@Override
			public FileObject resolveFile(String uri) throws FileSystemException {
				if (uri.startsWith("s3://"))
					return new S3FileObject(super.resolveFile(new File(dir, uri.substring(5)).getAbsolutePath()));
				return super.resolveFile(uri);
			}
		};
		manager.addProvider("file", new DefaultLocalFileProvider());
		manager.init();
		return manager;
	}
}
