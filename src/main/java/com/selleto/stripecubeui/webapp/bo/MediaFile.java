/*
 * Handles uploaded media records. An upload keeps PDFs, videos and images: it stores the row, then
 * writes the bytes to a private media directory under privateFileName or else under the id and
 * lowercase extension. setup and copyTo serve that file inline. delete removes any Vimeo video and
 * the file before the row. Picture URLs point at an S3 bucket path built from the id and a size
 * label.
 */
package com.selleto.stripecubeui.webapp.bo;

import com.selleto.hub.BO;
import com.selleto.smart.SmartContext;
import com.selleto.stripecubeui.webapp.App;
import com.selleto.stripecubeui.webapp.CustomApp;
import com.selleto.tool.types.Datetime;
import com.selleto.utils.IOUtils;
import com.selleto.vimeo.Vimeo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

public class MediaFile extends BO {

	private String title;
	private String description;
	private String fileName;
	private String contentType;
	private String vimeo;
	private String videoUrl;
	private Number videoHeight;
	private String pictureUrl;
	private Number workflow;
	private Number folderId;
	private Datetime creationDate;
	private Datetime lastModified;
	private Number operatorId;
	private Number showInGallery;

	/**
	 * Holds the uploaded part from the request; it is transient, so Java serialization leaves it
	 * out.
	 */
	transient MultipartFile file;

	/**
	 * When set, replaces the id-based name of the stored file and the name given in the download
	 * header.
	 */
	private String privateFileName;

	public String getPrivateFileName() {
		return privateFileName;
	}

	public void setPrivateFileName(String privateFileName) {
		this.privateFileName = privateFileName;
	}

	public Number getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(Number videoHeight) {
		this.videoHeight = videoHeight;
	}

	public Number getFolderId() {
		return folderId;
	}

	public void setFolderId(Number folderId) {
		this.folderId = folderId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getVimeo() {
		return vimeo;
	}

	public void setVimeo(String vimeo) {
		this.vimeo = vimeo;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public Number getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Number workflow) {
		this.workflow = workflow;
	}

	public Datetime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Datetime creationDate) {
		this.creationDate = creationDate;
	}

	public Datetime getLastModified() {
		return lastModified;
	}

	public void setLastModified(Datetime lastModified) {
		this.lastModified = lastModified;
	}

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		this.file = file;
	}

	public void upload(SmartContext ctx) throws Exception {
		setFileName(file.getOriginalFilename());
		setContentType(file.getContentType());
		// Lowercasing lets "Report.PDF" match "pdf".
		String extension = FilenameUtils.getExtension(getFileName()).toLowerCase();
		// Files of any other type are dropped silently: nothing is created and no exception is
		// thrown.
		if (extension != null && (extension.equals("pdf") || getContentType().startsWith("video") || getContentType().startsWith("image"))) {
			setWorkflow(0);
			setOperatorId(ctx.getUserId());
			// The id-based file name needs the record's id, so the row is created before the bytes
			// are written.
			create();
			file.transferTo(getPrivateFile());
		}
	}

	public File getPrivateFile() throws IOException, Exception {
		if (privateFileName != null) {
			return new File(((App) getApp()).getPrivateMediaDir().getFile().getCanonicalFile() + "/" + privateFileName);
		}
		// With id 42 and file name "Clip.MOV", this resolves to the private media dir plus
		// "/42.mov".
		return new File(((App) getApp()).getPrivateMediaDir().getFile().getCanonicalFile() + "/" + getId() + "." + FilenameUtils.getExtension(getFileName()).toLowerCase());
	}

	public Number getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(Number operatorId) {
		this.operatorId = operatorId;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	@Override
	public Number delete() throws Exception {
		// The remote video and the local file are removed before the row, so if either step
		// throws, the row stays.
		if (getVimeo() != null) {
			Vimeo vimeo = new Vimeo(((App) getApp()).getPlatformInstance().getVimeoToken());
			vimeo.removeVideo(getVimeo());
		}
		if (getPrivateFile().exists()) {
			getPrivateFile().delete();
		}
		return super.delete();
	}

	public void setup(SmartContext ctx) throws Exception {
		// With privateFileName set, the header uses it directly without a read; otherwise read()
		// loads the stored file name first.
		if (privateFileName != null) {
			ctx.getResponse().addHeader("Content-Disposition", "inline; filename=" + privateFileName);
		} else {
			read();
			ctx.getResponse().addHeader("Content-Disposition", "inline; filename=" + getFileName());
		}
	}

	public void copyTo(OutputStream out) throws Exception {
		// The input stream closes even on failure; the caller owns out and must close it.
		try (InputStream in = new FileInputStream(getPrivateFile())) {
			IOUtils.copy(in, out);
		}
	}

	public Number getShowInGallery() {
		return showInGallery;
	}

	public void setShowInGallery(Number showInGallery) {
		this.showInGallery = showInGallery;
	}

	public String getUrl(String size) throws Exception {
		// Builds a scheme-relative URL ("//"), so it follows the page's http or https; the bucket
		// name comes from the app.
		return "//" + ((CustomApp) getApp()).getS3BucketName() + ".s3.amazonaws.com" + getUri(size);
	}

	public String getUri(String size) throws Exception {
		// For id 42 and size "thumb", this gives getDir() followed by "42_thumb.jpg".
		return getDir() + getId() + "_" + size + getExtension();
	}

	public String getExtension() {
		// Generated picture URLs always end in ".jpg", whatever type the uploaded file has.
		return ".jpg";
	}

	public String getDir() {
		return "/togocms/" + CustomApp.splitPath(getId(), 3);
	}

}
