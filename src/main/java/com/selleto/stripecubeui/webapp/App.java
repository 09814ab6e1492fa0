/*
 * Extends the hub application with settings supplied through setters: a private media directory,
 * PDF script engine and resource directory, mailer, platform instance id, S3 credentials and
 * bucket, server URL and web sockets. init must run after the media directory and S3 keys are set,
 * since it creates the directory, runs the parent init, then builds the VFS manager that copy uses
 * to upload local files to the bucket. sync casts this object to CustomApp, so it works only on
 * that subclass; it advances Vimeo and image syncing, then broadcasts a sync message over the web
 * sockets.
 */
package com.selleto.stripecubeui.webapp;

import com.selleto.hub.BO;
import com.selleto.stripecubeui.webapp.bo.PlatformInstance;
import com.selleto.stripecubeui.webapp.export.PdfConf;
import com.selleto.stripecubeui.webapp.utils.ImageSync;
import com.selleto.stripecubeui.webapp.utils.VimeoSync;
import com.selleto.tool.script.ScriptEngine;
import com.intridea.io.vfs.operations.Acl;
import com.intridea.io.vfs.provider.s3.S3FileObject;
import com.intridea.io.vfs.support.FileSystemManagerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.Selectors;
import org.json.JSONObject;
import org.springframework.core.io.Resource;

public class App extends com.selleto.hub.App implements PdfConf {
	private Resource privateMediaDir;
	private ScriptEngine pdfScriptEngine;
	private String pdfResourcesDir;
	private Mailer mailer;
	private Integer platformInstanceId;

	private String s3AccessKey;
	private String s3SecretKey;
	private String s3BucketName;

	private String serverUrl;

	private FileSystemManager fsManager;

	private WebSockets webSockets;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public WebSockets getWebSockets() {
		return webSockets;
	}

	public void setWebSockets(WebSockets webSockets) {
		this.webSockets = webSockets;
	}

	@Override
	public void init() throws Exception {
		// The media directory is created before the parent init runs; mkdirs does nothing if it
		// already exists.
		getPrivateMediaDir().getFile().mkdirs();
		super.init();
		FileSystemManagerFactory factory = new FileSystemManagerFactory();
		factory.setAwsAccessKey(getS3AccessKey());
		factory.setAwsSecretKey(getS3SecretKey());
		// fsManager stays null until here, so copy fails if called before init unless setFsManager
		// supplied one.
		fsManager = factory.getObject();
	}

	public String getS3AccessKey() {
		return s3AccessKey;
	}

	public void setS3AccessKey(String s3AccessKey) {
		this.s3AccessKey = s3AccessKey;
	}

	public String getS3SecretKey() {
		return s3SecretKey;
	}

	public void setS3SecretKey(String s3SecretKey) {
		this.s3SecretKey = s3SecretKey;
	}

	public String getS3BucketName() {
		return s3BucketName;
	}

	public void setS3BucketName(String s3BucketName) {
		this.s3BucketName = s3BucketName;
	}

	/**
	 * Cuts the decimal form of id into chunks of maxSize characters, each followed by a slash; for
	 * example id 123456 with maxSize 4 gives "1234/56/". maxSize must be at least 1 for the loop
	 * to advance.
	 */
	public static String splitPath(Number id, int maxSize) {
		String sid = id.toString();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sid.length(); i += maxSize) {
			sb.append(sid.substring(i, Math.min(sid.length(), i + maxSize)));
			sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * uri is appended directly after the bucket name, so it needs a leading slash; the file is
	 * uploaded, made readable by everyone, and the MD5 hash reported for the S3 object is
	 * returned.
	 */
	public String copy(String uri, File tempFile) throws Exception {
		S3FileObject destFile = (S3FileObject) fsManager.resolveFile("s3://" + getS3BucketName() + uri);
		FileObject src = fsManager.resolveFile(tempFile.getAbsolutePath());
		destFile.copyFrom(src, Selectors.SELECT_SELF);
		Acl acl = new Acl();
		acl.allow(Acl.Group.EVERYONE, Acl.Permission.READ);
		destFile.setAcl(acl);
		return destFile.getMD5Hash();
	}

	public FileSystemManager getFsManager() {
		return fsManager;
	}

	public void setFsManager(FileSystemManager fsManager) {
		this.fsManager = fsManager;
	}

	public Integer getPlatformInstanceId() {
		// With no id configured, instance 1 is used and stored for later calls.
		if (platformInstanceId == null) {
			platformInstanceId = 1;
		}
		return platformInstanceId;
	}

	public void setPlatformInstanceId(Integer platformInstanceId) {
		this.platformInstanceId = platformInstanceId;
	}

	public Mailer getMailer() {
		return mailer;
	}

	public void setMailer(Mailer mailer) {
		this.mailer = mailer;
	}

	public Resource getPrivateMediaDir() {
		return privateMediaDir;
	}

	public void setPrivateMediaDir(Resource privateMediaDir) {
		this.privateMediaDir = privateMediaDir;
	}

	public PlatformInstance getPlatformInstance() throws Exception {
		// Uses getPlatformInstanceId, so this loads instance 1 when no id was set.
		return (PlatformInstance) getBO(PlatformInstance.class, getPlatformInstanceId());
	}

	public void sync() throws Exception {
		VimeoSync.nextVideo((CustomApp) this);
		ImageSync.nextImage((CustomApp) this);
		JSONObject message = new JSONObject();
		message.put("what", "sync");
		getWebSockets().broadcastMessage(message);

	}

	public BO getBO(String className, Number id) throws Exception {
		// className is a simple name resolved in the bo package; an unknown name throws
		// ClassNotFoundException.
		return getBO(Class.forName("com.selleto.stripecubeui.webapp.bo." + className), id);
	}

	@Override
	public ScriptEngine getPdfScriptEngine() throws Exception {
		return pdfScriptEngine;
	}

	@Override
	public String getPdfResourcesDir() throws Exception {
		return pdfResourcesDir;
	}

	public void setPdfScriptEngine(ScriptEngine pdfScriptEngine) {
		this.pdfScriptEngine = pdfScriptEngine;
	}

	public void setPdfResourcesDir(String pdfResourcesDir) {
		this.pdfResourcesDir = pdfResourcesDir;
	}

	/**
	 * Stores the canonical path of the resource's file; throws IOException when the resource is
	 * not backed by a file.
	 */
	public void setPdfResources(Resource resources) throws IOException {
		setPdfResourcesDir(resources.getFile().getCanonicalPath());
	}
}
