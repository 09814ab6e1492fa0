/*
 * Serves UI resource sets to clients through UiService. It minifies JavaScript and CSS with the
 * YUI compressor and compiles LESS with less4j. It also turns a "name:version" key into a loaded
 * UiSet. Each set getter builds that UiSet fresh, then either decodes its Base64 binary resources
 * or streams its css or javascript part as UTF-8 text.
 */
package com.selleto.stripecubeui;

import com.selleto.stripecubeui.api.BinaryResource;
import com.selleto.stripecubeui.api.UiService;
import com.selleto.stripecubeui.bo.UiResource;
import com.selleto.stripecubeui.bo.UiSet;
import com.github.sommeri.less4j.LessCompiler;
import com.github.sommeri.less4j.core.DefaultLessCompiler;
import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.springframework.core.io.Resource;

public class App extends com.selleto.hub.App implements UiService {

	private Resource resourcesDir;

	public Resource getResourcesDir() {
		return resourcesDir;
	}

	public void setResourcesDir(Resource resourcesDir) {
		this.resourcesDir = resourcesDir;
	}

	public String compressJavascript(String js) throws Exception {
		js = js.replace("/*!", "/*");
		StringReader sr = new StringReader(js);
		JavaScriptCompressor compressor = new JavaScriptCompressor(sr, null);
		StringWriter sw = new StringWriter();
		// After the writer come the YUI options: line-break column 999, munging on, verbose off,
		// semicolons preserved and micro-optimizations disabled.
		compressor.compress(sw, 999, true, false, true, true);
		return sw.toString();
	}

	public String compressCss(String css) throws Exception {
		css = css.replace("/*!", "/*");
		StringReader sr = new StringReader(css);
		CssCompressor compressor = new CssCompressor(sr);
		StringWriter sw = new StringWriter();
		compressor.compress(sw, 999);
		return sw.toString();
	}

	public String compressLess(String less) throws Exception {
		// LESS must become plain CSS before the CSS compressor can handle it.
		return compressCss(compileLess(less));
	}
	
	/**
	 * One compiler instance is shared by every compileLess call.
	 */
	LessCompiler compiler = new DefaultLessCompiler();
	
	public String compileLess(String less) throws Exception {
		return compiler.compile(less).getCss();
	}

	@SuppressWarnings("unchecked")
	public List<BinaryResource> getBinaryResources(String name) throws Exception {
		UiSet set = getUiSet(name);
		List<BinaryResource> resources = new ArrayList<BinaryResource>();
		for (UiResource resource : (List<UiResource>) set.getResources()) {
			if ("binary".equals(resource.getType())) {
				BinaryResource binaryResource = new BinaryResource();
				binaryResource.setPath(resource.getPath());
				// Content is held as Base64 text, as ResourceImporter.addBinary stores it, so it
				// is decoded back to raw bytes here; resources of any other type are skipped.
				binaryResource.setBytes(Base64.decodeBase64(resource.getContent().getBytes()));
				resources.add(binaryResource);
			}
		}
		return resources;
	}

	public String getCssSet(String name) throws Exception {
		UiSet set = getUiSet(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		set.copyTo(out, "css");
		return out.toString("UTF-8");
	}

	public String getJavascriptSet(String name) throws Exception {
		UiSet set = getUiSet(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		set.copyTo(out, "javascript");
		return out.toString("UTF-8");
	}

	/**
	 * Splits at the first colon, so "theme:2.0" gives name "theme" and version "2.0". A key with
	 * no colon makes substring(0, -1) throw. Both read calls run before the set is returned.
	 */
	private UiSet getUiSet(String name) throws Exception {
		UiSet set = new UiSet();
		int colon = name.indexOf(":");
		set.setName(name.substring(0, colon));
		set.setVersion(name.substring(colon + 1));
		set.setApp(this);
		set.read("set");
		set.read();
		return set;
	}

}
