/*
 * Keeps a local UI directory in step with a remote UiService reached over Hessian. init starts
 * FreeMarker engines for .js and .less templates, a loader thread that fetches the set's binary
 * files plus its shared CSS and JS text, and a thread that polls every 100 ms. Once uiReady is
 * true, each poll renders <name>.less and <name>.js. When the rendered text's hash changes, it
 * compiles or compresses that text through the service and writes the -min files under
 * uiDir/<name>. The hash fields, set texts, uiReady and uiService are shared between these
 * threads.
 */
package com.selleto.stripecubeui;

import com.caucho.hessian.client.HessianProxyFactory;
import com.selleto.stripecubeui.api.BinaryResource;
import com.selleto.stripecubeui.api.UiService;
import com.selleto.tool.script.FreemarkerScriptEngine;
import com.selleto.utils.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.util.StringUtils;
import org.springframework.core.io.Resource;

public class Ui {

	private String name;
	/**
	 * The "name:version" key sent to every service call.
	 */
	private String uiSet;
	private UiService uiService;
	private Resource uiDir;
	/**
	 * CSS of the whole set, written ahead of the compiled template output.
	 */
	private String cssSet;
	private String javascriptSet;
	/**
	 * String.hashCode of the last rendered LESS text that was written; zeroed after the set loads
	 * to force a rewrite.
	 */
	private int cssHashCode;
	private int javascriptHashCode;
	/**
	 * Gates sync; set true only after the first full compile succeeds.
	 */
	private Boolean uiReady;

	public Map<String, String> getColors() {
		return colors;
	}

	public void setColors(Map<String, String> colors) {
		this.colors = colors;
	}

	/**
	 * When false, LESS is only compiled and JavaScript is written as rendered.
	 */
	private Boolean compression = false;
	private String serverUrl;
	private FreemarkerScriptEngine fmJsEngine;
	private FreemarkerScriptEngine fmLessEngine;
	private Map<String, String> colors;
	private com.selleto.hub.App app;

	public com.selleto.hub.App getApp() {
		return app;
	}

	public void setApp(com.selleto.hub.App app) {
		this.app = app;
	}

	/**
	 * Returns the decimal text of cssHashCode, which changes whenever new CSS is written.
	 */
	public String getCssMd5() {
		return Integer.toString(cssHashCode);
	}

	public String getJavascriptMd5() {
		return Integer.toString(javascriptHashCode);
	}

	public Boolean getCompression() {
		return compression;
	}

	public void setCompression(Boolean compression) {
		this.compression = compression;
	}

	public void initEngine() throws Exception {
		fmJsEngine = new FreemarkerScriptEngine();
		fmJsEngine.setExtension(".js");
		fmJsEngine.setTemplateDir(getUiDir());
		fmJsEngine.setUpdateDelay(0);
		fmJsEngine.start();
		fmLessEngine = new FreemarkerScriptEngine();
		fmLessEngine.setExtension(".less");
		fmLessEngine.setTemplateDir(getUiDir());
		fmLessEngine.setUpdateDelay(0);
		fmLessEngine.start();
		// Loading runs on its own thread, so this returns before the set is fetched.
		initBinaryResources();
	}

	public void sync() throws Exception {
		// Polls do nothing until the loader thread finishes.
		if (uiReady)
			compileUi();
	}

	public void init() throws Exception {
		initEngine();
		// polls the templates and recompiles them when they change
		new Thread(new Runnable() {
			public void run() {
				while (true)
					try {
						Thread.sleep(100);
						sync();
					} catch (Exception e) {
					}
			}
		}).start();
	}

	public static void main(String[] args) throws IOException, Exception {
		long start = System.currentTimeMillis();
		// Times one md5 over pom.xml read twice and joined.
		SecurityUtils.md5(FileUtils.readFileToString(new File("pom.xml")) + FileUtils.readFileToString(new File("pom.xml")));
		System.out.println(System.currentTimeMillis() - start + " millis");
	}

	@SuppressWarnings("unchecked")
	private void compileUi() throws IOException {
		try {
			Map ctx = new HashMap();
			ctx.put("this", this);
			File dir = new File(getUiDir().getFile().getCanonicalPath());
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					// Only top-level files named exactly <name>.less or <name>.js trigger work;
					// the template is evaluated by name.
					if (file.getName().equals(getName() + ".less")) {
						String content = (String) fmLessEngine.eval(ctx, getName());
						int hashCode = content.hashCode();
						// Skips compiling and writing when the rendered text is unchanged since
						// the last write.
						if (hashCode != cssHashCode) {
							// Lines with "@import url" go first, because CSS ignores @import after
							// other rules. The file is imports, a newline, the set CSS, then the
							// compiled CSS.
							String imports = extractImports(content, true);
							content = extractImports(content, false);
							long start = System.currentTimeMillis();
							if (getCompression()) {
								content = uiService.compressLess(content);
								System.out.println("less compiled and compressed in " + (System.currentTimeMillis() - start) + " millis");
							} else {
								content = uiService.compileLess(content);
								System.out.println("less compiled in " + (System.currentTimeMillis() - start) + " millis");
							}
							// The hash is stored only after compiling succeeds; a failure reaches
							// the catch and is retried on the next poll.
							cssHashCode = hashCode;
							File css = new File(getUiDir().getFile().getCanonicalPath() + "/" + getName() + "/css/" + getName() + "-min.css");
							FileUtils.writeStringToFile(css, imports + '\n' + cssSet + content);
						}
					}
					if (file.getName().equals(getName() + ".js")) {
						String content = (String) fmJsEngine.eval(ctx, getName());
						int hashCode = content.hashCode();
						if (hashCode != javascriptHashCode) {
							long start = System.currentTimeMillis();
							if (getCompression()) {
								content = uiService.compressJavascript(content);
								System.out.println("javascript compressed in " + (System.currentTimeMillis() - start) + " millis");
							}
							javascriptHashCode = hashCode;
							File js = new File(getUiDir().getFile().getCanonicalPath() + "/" + getName() + "/js/" + getName() + "-min.js");
							// The set JavaScript precedes the rendered, possibly compressed,
							// template.
							FileUtils.writeStringToFile(js, javascriptSet + content);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUiSet() {
		return uiSet;
	}

	public void setUiSet(String uiSet) {
		this.uiSet = uiSet;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Resource getUiDir() {
		return uiDir;
	}

	public void setUiDir(Resource uiDir) {
		this.uiDir = uiDir;
	}

	private void initBinaryResources() {
		new Thread(new Runnable() {
			public void run() {
				try {
					uiReady = false;
					// Retries proxy creation once a second until it succeeds.
					while (uiService == null) {
						try {
							Thread.sleep(1000);
							uiService = (UiService) new HessianProxyFactory().create(UiService.class, getServerUrl() + "/ui-service.app");
						} catch (Exception e) {
							uiService = null;
						}
					}
					File dir = new File(getUiDir().getFile().getCanonicalPath() + "/" + getName());
					dir.mkdirs();
					String baseDir = dir.getCanonicalPath();
					for (BinaryResource resource : uiService.getBinaryResources(getUiSet())) {
						File file = new File(baseDir + "/" + resource.getPath());
						// Skips any path whose canonical form leaves baseDir, such as "../x.png".
						if (!file.getCanonicalPath().startsWith(baseDir + File.separator))
							continue;
						FileUtils.writeByteArrayToFile(file, resource.getBytes());
					}
					cssSet = uiService.getCssSet(getUiSet());
					javascriptSet = uiService.getJavascriptSet(getUiSet());
					// Zeroing both hashes forces compileUi to rewrite both files with the freshly
					// fetched set text.
					cssHashCode = 0;
					javascriptHashCode = 0;
					compileUi();
					// If any step throws, uiReady stays false and sync never compiles.
					uiReady = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static String extractImports(String code, boolean returnImports) {
		List<String> lines = StringUtils.lineSplit(code);
		StringBuffer codeImports = new StringBuffer();
		StringBuffer codeBody = new StringBuffer();
		for (String line : lines) {
			if (line.contains("@import url")) {
				codeImports.append(line);
				codeImports.append('\n');
				continue;
			}
			codeBody.append(line);
			codeBody.append('\n');
		}
		if (returnImports) {
			return codeImports.toString();
		} else {
			return codeBody.toString();
		}
	}

}
