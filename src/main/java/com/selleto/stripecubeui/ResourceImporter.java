/*
 * Imports files from etc/ into stored UiResource records through an App loaded from a Spring
 * context. Text files are minified with App's compressors first. Binary files are Base64-encoded
 * so they fit the text content field that App.getBinaryResources later decodes.
 */
package com.selleto.stripecubeui;

import com.selleto.stripecubeui.bo.UiResource;
import com.selleto.tool.types.Datetime;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ResourceImporter {

	public static void main(String[] args) throws Exception {
		// The context must define a bean named "app" of this package's App type, or the cast
		// fails.
		FileSystemXmlApplicationContext appCtx = new FileSystemXmlApplicationContext("etc/app-beans.xml");
		App app = (App) appCtx.getBean("app");
		addJavascript(app, "jquery-ui-custom", "1.11.4");
		appCtx.close();
	}

	public static void addJavascript(App app, String name, String version) throws Exception, IOException {
		// Reads etc/<name>.js and stores the compressed text, not the file as written.
		String content = app.compressJavascript(FileUtils.readFileToString(new File("etc/" + name + ".js")));
		UiResource uiResource = new UiResource();
		uiResource.setContent(content);
		// Size is the character length of the compressed text.
		uiResource.setContentSize(content.length());
		uiResource.setName(name);
		uiResource.setVersion(version);
		uiResource.setCreationTime(new Datetime());
		uiResource.setLastModified(uiResource.getCreationTime());
		// The type string decides which output a resource feeds.
		uiResource.setType("javascript");
		uiResource.setApp(app);
		uiResource.create();
	}

	public static void addCss(App app, String name, String version) throws Exception, IOException {
		String content = app.compressCss(FileUtils.readFileToString(new File("etc/" + name + ".css")));
		UiResource uiResource = new UiResource();
		uiResource.setContent(content);
		uiResource.setContentSize(content.length());
		uiResource.setName(name);
		uiResource.setVersion(version);
		uiResource.setCreationTime(new Datetime());
		uiResource.setLastModified(uiResource.getCreationTime());
		uiResource.setType("css");
		uiResource.setApp(app);
		uiResource.create();
	}

	public static void addBinary(App app, String path) throws Exception, IOException {
		// Encodes the raw file bytes as Base64 text. The recorded size is therefore the encoded
		// length, which is about 4/3 of the byte count.
		String content = new String(Base64.encodeBase64(FileUtils.readFileToByteArray(new File("etc/" + path))));
		UiResource uiResource = new UiResource();
		uiResource.setContent(content);
		uiResource.setContentSize(content.length());
		// Binary resources are keyed by relative path rather than name and version.
		uiResource.setPath(path);
		uiResource.setCreationTime(new Datetime());
		uiResource.setLastModified(uiResource.getCreationTime());
		// Must stay "binary" to match the filter in App.getBinaryResources.
		uiResource.setType("binary");
		uiResource.setApp(app);
		uiResource.create();
	}

}
