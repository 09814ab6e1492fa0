/*
 * Generates or refreshes a separate web-application project from an XML project description. The
 * constructor loads the description into a dom4j Document. update() then copies the root's name,
 * webapp and version attributes into fields and runs a fixed series of steps. Those steps copy and
 * patch templates from a template directory (src/main/webapp/<webapp>_<version>) and from this
 * project's own sources into the sibling output directory ../<name>_platform. Every path is built
 * from those fields, so update() must set them before any step runs. Some outputs are rewritten on
 * each run; others are written only when absent, so edits to them survive later runs.
 */
package com.selleto.stripecubeui.webapp;

import com.selleto.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ProjectBuilder {

	/**
	 * Null until update() copies them from the description's root attributes; getWorkDir and
	 * getOutDir are built from them.
	 */
	private String version;
	private String template;
	private String name;
	/**
	 * Parsed project description, shared by all steps; updatePom also takes its dependency
	 * elements out of this tree.
	 */
	private Document doc;

	/**
	 * Runs one build of etc/sample-project.xml on a background thread; because loop is false the
	 * do-while body executes once, and on an exception the stack trace is printed and the thread
	 * sleeps two seconds.
	 */
	public static void main(String[] args) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				boolean loop = false;
				do {
					try {
						// The path is relative to the process working directory, as are the
						// template and source paths used later, so the process must start in this
						// project's root.
						ProjectBuilder builder = new ProjectBuilder("etc/sample-project.xml");
						builder.update();
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
						}
					}
				} while (loop);
			}
		}).start();

	}

	public ProjectBuilder(String file) throws Exception {
		this(new File(file));
	}

	/**
	 * The description is loaded once here; every later update() reads the same Document.
	 */
	public ProjectBuilder(File file) throws Exception {
		doc = XMLUtils.copyFrom(file);
	}

	/**
	 * No step catches failures from the next one, so an exception in any step stops the remaining
	 * steps and leaves earlier outputs already written.
	 */
	public void update() throws Exception {
		this.name = doc.getRootElement().attributeValue("name");
		this.template = doc.getRootElement().attributeValue("webapp");
		this.version = doc.getRootElement().attributeValue("version");
		updatePom();
		updateLibs();
		updateWebapp();
		updateConf();
		updateSmartapp();
		updateUi();
		updateSrc();
		updateEtc();
		updateSql();
	}

	/**
	 * Example: name="shop" and version="2" give artifactId shop_platform and version 2-SNAPSHOT;
	 * the pom's name comes from the description's <name> child element, not the name attribute.
	 */
	private void updatePom() throws Exception {
		Document pom = XMLUtils.copyFrom(getWorkDir().getCanonicalPath() + "/pom.xml");
		pom.getRootElement().element("artifactId").setText(name + "_platform");
		pom.getRootElement().element("name").setText(doc.getRootElement().elementText("name"));
		pom.getRootElement().element("version").setText(version + "-SNAPSHOT");
		try {
			// element() returns null when the description has no dependencies element; the
			// resulting exception is swallowed and the template's dependencies stay unchanged.
			List<Element> dependencies = doc.getRootElement().element("dependencies").elements("dependency");
			for (Element dependency : dependencies) {
				// Detaching moves each dependency out of the description into the pom, so the
				// description no longer holds them after this step.
				dependency.detach();
				pom.getRootElement().element("dependencies").add(dependency);
			}
		} catch (Exception e) {
		}
		// Written on every run, replacing any earlier pom; empty default-namespace declarations
		// are stripped from the serialized text first.
		FileUtils.writeStringToFile(new File(getOutDir().getCanonicalPath() + "/pom.xml"), pom.asXML().replace(" xmlns=\"\"", ""));
	}

	/**
	 * Both jars are copied into WEB-INF/lib on every run.
	 */
	private void updateLibs() throws Exception {
		File destDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/lib");
		destDir.mkdirs();
		FileUtils.copyFileToDirectory(new File(getWorkDir() + "/pd4ml.jar"), destDir);
		FileUtils.copyFileToDirectory(new File(getWorkDir() + "/ss_css2.jar"), destDir);
	}

	private void updateWebapp() throws Exception {
		Document web = XMLUtils.copyFrom(getWorkDir().getCanonicalPath() + "/web.xml");
		File destDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF");
		destDir.mkdirs();
		// Points the first servlet's first init-param at etc/<name>_platform-env.properties, the
		// file updateEtc creates.
		web.getRootElement().elements("servlet").get(0).element("init-param").element("param-value").setText("etc/" + name + "_platform-env.properties");
		XMLUtils.copyTo(web, new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/web.xml"));
		// context.xml is copied to META-INF without changes.
		Document context = XMLUtils.copyFrom(getWorkDir().getCanonicalPath() + "/context.xml");
		File metaInfDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/META-INF");
		metaInfDir.mkdirs();
		XMLUtils.copyTo(context, new File(getOutDir().getCanonicalPath() + "/src/main/webapp/META-INF/context.xml"));
		File resourcesDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/resources");
		resourcesDir.mkdirs();
	}

	/**
	 * The conf files are copied only when absent, but updateBeans then edits the output copies in
	 * place, so its bean values are reapplied on every run.
	 */
	private void updateConf() throws Exception {
		File srcDir = new File(getWorkDir().getCanonicalPath() + "/conf");
		File destDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/conf");
		destDir.mkdirs();
		copyFile(srcDir, destDir, "jdbc.properties", false);
		copyFile(srcDir, destDir, "message.properties", false);
		copyFile(srcDir, destDir, "smart-app.xml", false);
		copyFile(srcDir, destDir, "smart-app.properties", false);
		copyFile(srcDir, destDir, "app-beans.xml", false);
		copyFile(srcDir, destDir, "webapp-beans.xml", false);
		updateBeans("app");
		updateBeans("webapp");
	}

	/**
	 * Copies srcDir/fileName to destDir/fileName unless the target exists and overwrite is false;
	 * for example an existing jdbc.properties with overwrite=false is left untouched.
	 */
	private void copyFile(File srcDir, File destDir, String fileName, boolean overwrite) throws Exception {
		File srcFile = new File(srcDir.getCanonicalPath() + "/" + fileName);
		File destFile = new File(destDir.getCanonicalPath() + "/" + fileName);
		if (overwrite || !destFile.exists()) {
			FileUtils.copyFile(srcFile, destFile);
		}
	}

	/**
	 * Finds beans by id in the output copy of <fileName>-beans.xml and rewrites values in place;
	 * addAttribute replaces a value that is already there. Positions are fixed: the ui bean needs
	 * at least seven property elements, otherwise get(6) throws and the failure propagates.
	 */
	private void updateBeans(String fileName) throws IOException, DocumentException, MalformedURLException, UnsupportedEncodingException {
		File beansFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/conf/" + fileName + "-beans.xml");
		Document beans = XMLUtils.copyFrom(beansFile);
		for (Element bean : beans.getRootElement().elements("bean")) {
			if ("ui".equals(bean.attributeValue("id"))) {
				bean.elements("property").get(0).addAttribute("value", name);
				// The seventh property's map, when present, receives four colours in entry order:
				// bgcolor, fgcolor, color, emcolor.
				Element map = bean.elements("property").get(6).element("map");
				if (map != null) {
					map.elements("entry").get(0).addAttribute("value", doc.getRootElement().attributeValue("bgcolor"));
					map.elements("entry").get(1).addAttribute("value", doc.getRootElement().attributeValue("fgcolor"));
					map.elements("entry").get(2).addAttribute("value", doc.getRootElement().attributeValue("color"));
					map.elements("entry").get(3).addAttribute("value", doc.getRootElement().attributeValue("emcolor"));
				}
			}
			if ("smartAuthenticator".equals(bean.attributeValue("id"))) {
				// Example: name="shop" gives com.selleto.shop.bo.User, the package updateSrc
				// writes the generated classes into.
				bean.elements("property").get(0).addAttribute("value", "com.selleto." + name + ".bo.User");
			}
			if ("websockets".equals(bean.attributeValue("id"))) {
				bean.addAttribute("class", "com.selleto." + name + ".WebSockets");
			}
			if ("app".equals(bean.attributeValue("id"))) {
				bean.addAttribute("class", "com.selleto." + name + ".CustomApp");
			}
			if ("mailer".equals(bean.attributeValue("id"))) {
				bean.addAttribute("class", "com.selleto." + name + ".CustomMailer");
			}
			if ("jsonController".equals(bean.attributeValue("id"))) {
				bean.addAttribute("class", "com.selleto." + name + ".JSONController");
			}
		}
		// Writes the edited document back over the same output file.
		XMLUtils.copyTo(beans, beansFile);
	}

	/**
	 * Each Custom-prefixed class is passed false, so it is created once and then kept; every other
	 * class is regenerated on each run.
	 */
	private void updateSrc() throws Exception {
		updateClass("WebSockets", true);
		updateClass("WorkSession", true);
		updateClass("CustomWorkSession", false);
		updateClass("App", true);
		updateClass("Mailer", true);
		updateClass("QRCode", true);
		updateClass("CustomMailer", false);
		updateClass("JSONController", true);
		updateClass("bo/User", true);
		updateClass("bo/Operator", true);
		updateClass("bo/PlatformInstance", true);
		updateClass("bo/MediaFile", true);
		updateClass("bo/CustomOperator", false);
		updateClass("bo/CustomMediaFile", false);
		updateClass("bo/Browser", true);
		updateClass("CustomApp", false);
		updateClass("utils/VimeoSync", true);
		updateClass("utils/ImageSync", true);
		updateClass("export/AbstractExporter", true);
		updateClass("export/Exporter", true);
		updateClass("export/PdfConf", true);
		updateClass("export/PdfPageCount", true);
		updateClass("export/PdfExporter", true);
		updateClass("export/CustomPdfExporter", false);
	}

	private void updateClass(String className, boolean overwrite) throws IOException {
		// Template sources are read from this project's own package, relative to the working
		// directory.
		File inFile = new File("src/main/java/com/selleto/stripecubeui/webapp/" + className + ".java");
		File destFile = new File(getOutDir().getCanonicalPath() + "/src/main/java/com/selleto/" + name + "/" + className + ".java");
		if (!destFile.exists() || overwrite) {
			destFile.getParentFile().mkdirs();
			String content = FileUtils.readFileToString(inFile);
			// replaceAll treats the pattern as a regex, so the dot matches any character; the
			// package com.selleto.stripecubeui.webapp becomes com.selleto.<name>. Because name is
			// also used as a regex replacement, it must not contain $ or a backslash.
			content = content.replaceAll("stripecubeui.webapp", name);
			String tabs = "\n";
			try {
				// the first non-home tab becomes the default tab
				int i = 0;
				// Example: tabs Home, Orders (code ORD) and Stats give [DEFAULT_TAB] = "ord" and
				// one tabs.add line each for Orders and Stats. A missing tabs element or a tab
				// without a label throws; this is swallowed and the lines gathered so far are
				// kept.
				for (Element tab : doc.getRootElement().element("tabs").elements("tab")) {
					if (!"home".equals(tab.attributeValue("label").toLowerCase())) {
						if (i == 0)
							content = content.replaceAll("\\[DEFAULT_TAB\\]", tab.attributeValue("code").toLowerCase());
						tabs += "\t\ttabs.add(new PlatformTab(\"" + tab.attributeValue("icon") + "\", \"" + tab.attributeValue("code").toLowerCase() + "\", \"" + tab.attributeValue("label") + "\"));\n";
						i++;
					}
				}
			} catch (Exception e) {
			}
			// With no non-home tabs, "// tabs" becomes a bare newline and [DEFAULT_TAB] stays in
			// the output.
			content = content.replaceAll("// tabs", tabs);
			// Only login="app" on the root turns on appLogin; any other value or none leaves the
			// marker comment in place.
			if ("app".equals(doc.getRootElement().attributeValue("login")))
				content = content.replaceAll("// appLogin", "appLogin = true;");
			FileUtils.writeStringToFile(destFile, content);
			// A class with no matching resource XML makes the read throw; that is ignored, so only
			// classes that have a resource get one copied.
			try {
				updateResource(className);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs only for a class updateClass has just written; it copies the class's resource XML with
	 * [DB_PREFIX] replaced by name.
	 */
	private void updateResource(String className) throws IOException {
		File inFile = new File("src/main/resources/com/selleto/stripecubeui/webapp/" + className + ".xml");
		File destFile = new File(getOutDir().getCanonicalPath() + "/src/main/resources/com/selleto/" + name + "/" + className + ".xml");
		destFile.getParentFile().mkdirs();
		String content = FileUtils.readFileToString(inFile);
		content = content.replaceAll("\\[DB_PREFIX\\]", name);
		FileUtils.writeStringToFile(destFile, content);
	}

	/**
	 * Rewritten on every run as etc/<name>_platform.sql, with [DB_PREFIX] and the client-logo
	 * element's text filled in.
	 */
	private void updateSql() throws IOException {
		File inFile = new File(getWorkDir().getCanonicalPath() + "/db.sql");
		File destFile = new File(getOutDir().getCanonicalPath() + "/etc/" + name + "_platform.sql");
		destFile.getParentFile().mkdirs();
		String sql = FileUtils.readFileToString(inFile);
		sql = sql.replaceAll("\\[DB_PREFIX\\]", name);
		sql = sql.replaceAll("\\[CLIENT_LOGO\\]", doc.getRootElement().elementText("client-logo"));
		FileUtils.writeStringToFile(destFile, sql);
	}

	/**
	 * copyDirectory copies the whole smart-app template over the output on each run, so the
	 * placeholder and binding edits below always start from fresh template files.
	 */
	private void updateSmartapp() throws Exception {
		File srcDir = new File(getWorkDir().getCanonicalPath() + "/smart-app");
		File destDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app");
		destDir.mkdirs();
		FileUtils.copyDirectory(srcDir, destDir);
		replaceInFile("login/bg-area.ftl");
		replaceInFile("login/bg-area.ftl");
		replaceInFile("login/form-area.ftl");
		replaceInFile("web.ftl");
		File svgFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/svg.ftl");
		String html = FileUtils.readFileToString(svgFile);
		html = html.replaceAll("\\[LOGO\\]", doc.getRootElement().elementText("logo"));
		try {
			// An absent splash element gives null; if replaceAll then throws, [SPLASH] is left in
			// the file.
			html = html.replaceAll("\\[SPLASH\\]", doc.getRootElement().elementText("splash"));
		} catch (Exception e) {
		}
		FileUtils.writeStringToFile(svgFile, html);
		File webXmlFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/web.xml");
		Document webDoc = XMLUtils.copyFrom(webXmlFile);
		// Rebinds classes by position: the first action and the second and fourth method elements
		// must exist in the template web.xml, or get() throws.
		webDoc.getRootElement().elements("action").get(0).element("bind").addAttribute("class", "com.selleto." + name + ".CustomWorkSession");
		webDoc.getRootElement().elements("method").get(1).element("bind").addAttribute("class", "com.selleto." + name + ".bo.CustomMediaFile");
		webDoc.getRootElement().elements("method").get(3).element("bind").addAttribute("class", "com.selleto." + name + ".bo.User");
		XMLUtils.copyTo(webDoc, webXmlFile);
		File uploadSupportFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/upload-support.xml");
		Document uploadSupportDoc = XMLUtils.copyFrom(uploadSupportFile);
		uploadSupportDoc.getRootElement().elements("action").get(0).element("bind").addAttribute("class", "com.selleto." + name + ".bo.CustomMediaFile");
		XMLUtils.copyTo(uploadSupportDoc, uploadSupportFile);
		File mediaFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/media.xml");
		Document mediaDoc = XMLUtils.copyFrom(mediaFile);
		mediaDoc.getRootElement().elements("action").get(0).element("bind").addAttribute("class", "com.selleto." + name + ".bo.CustomMediaFile");
		XMLUtils.copyTo(mediaDoc, mediaFile);
		File pdfFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/pdf.xml");
		Document pdfDoc = XMLUtils.copyFrom(pdfFile);
		pdfDoc.getRootElement().elements("action").get(0).element("bind").addAttribute("class", "com.selleto." + name + ".export.CustomPdfExporter");
		XMLUtils.copyTo(pdfDoc, pdfFile);
		File qrcodeFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/qrcode.xml");
		Document qrcodeDoc = XMLUtils.copyFrom(qrcodeFile);
		qrcodeDoc.getRootElement().elements("action").get(0).element("bind").addAttribute("class", "com.selleto." + name + ".CustomWorkSession");
		qrcodeDoc.getRootElement().elements("action").get(1).element("bind").addAttribute("class", "com.selleto." + name + ".QRCode");
		XMLUtils.copyTo(qrcodeDoc, qrcodeFile);
		File appFile = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/app.xml");
		// app.xml is created only once, as an empty smart-controller root, so its later content is
		// kept.
		if (!appFile.exists()) {
			Document appDoc = DocumentHelper.createDocument();
			appDoc.addElement("smart-controller");
			XMLUtils.copyTo(appDoc, appFile);
		}
	}

	/**
	 * Fills placeholders in one copied smart-app file from the description: TITLE from the name
	 * element, NAME from the name attribute, the rest from root attributes.
	 */
	private void replaceInFile(String file) throws IOException {
		File f = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/WEB-INF/smart-app/" + file);
		String html = FileUtils.readFileToString(f);
		html = html.replaceAll("\\[TITLE\\]", doc.getRootElement().elementText("name"));
		html = html.replaceAll("\\[BG_START\\]", doc.getRootElement().attributeValue("bg-start"));
		html = html.replaceAll("\\[BG_END\\]", doc.getRootElement().attributeValue("bg-end"));
		html = html.replaceAll("\\[NAME\\]", name);
		html = html.replaceAll("\\[VERSION\\]", doc.getRootElement().attributeValue("platform-version"));
		html = html.replaceAll("\\[CLIENT\\]", doc.getRootElement().attributeValue("client"));
		html = html.replaceAll("\\[YEAR\\]", doc.getRootElement().attributeValue("year"));
		try {
			// If a missing skin attribute makes replaceAll throw, [SKIN] is replaced with an empty
			// string instead.
			html = html.replaceAll("\\[SKIN\\]", doc.getRootElement().attributeValue("skin"));
		} catch (Exception e) {
			html = html.replaceAll("\\[SKIN\\]", "");
		}
		FileUtils.writeStringToFile(f, html);
	}

	/**
	 * Written only when absent; example: name="shop" gives etc/shop_platform-env.properties with
	 * [DB] set to shop_platform.
	 */
	private void updateEtc() throws Exception {
		File inFile = new File(getWorkDir().getCanonicalPath() + "/env.properties");
		File destFile = new File(getOutDir().getCanonicalPath() + "/etc/" + name + "_platform-env.properties");
		if (!destFile.exists()) {
			destFile.getParentFile().mkdirs();
			String text = FileUtils.readFileToString(inFile);
			text = text.replaceAll("\\[DB\\]", name + "_platform");
			FileUtils.writeStringToFile(destFile, text);
		}
	}

	/**
	 * index.html and the shared resources are copied on every run, while <name>.js and <name>.less
	 * are generated once from ui.js and ui.less with [PLATFORM] set to name.
	 */
	private void updateUi() throws Exception {
		File destDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/");
		destDir.mkdirs();
		FileUtils.copyFileToDirectory(new File(getWorkDir() + "/index.html"), destDir);
		File uiDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/ui");
		uiDir.mkdirs();

		// Example: name="shop" gives ui/shop.js and, below, ui/shop.less.
		File jsFile = new File(uiDir.getCanonicalPath() + "/" + name + ".js");
		if (!jsFile.exists()) {
			String text = FileUtils.readFileToString(new File(getWorkDir() + "/ui.js"));
			text = text.replaceAll("\\[PLATFORM\\]", name);
			FileUtils.writeStringToFile(jsFile, text);
		}
		File lessFile = new File(uiDir.getCanonicalPath() + "/" + name + ".less");
		if (!lessFile.exists()) {
			String text = FileUtils.readFileToString(new File(getWorkDir() + "/ui.less"));
			text = text.replaceAll("\\[PLATFORM\\]", name);
			FileUtils.writeStringToFile(lessFile, text);
		}

		File resourcesDir = new File(getOutDir().getCanonicalPath() + "/src/main/webapp/ui/resources");
		resourcesDir.mkdirs();
		// Shared UI resources come from this project's own webapp directory, not from the template
		// directory.
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/boffice.less"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/boffice.js"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/boffice.js"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/siriwave.js"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/extends-slick.less"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/extends-tipped.less"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/extends-bootstrap.less"), resourcesDir);
		FileUtils.copyFileToDirectory(new File("src/main/webapp/ui/resources/elements.less"), resourcesDir);
	}

	/**
	 * Example: webapp="base" and version="3" give src/main/webapp/base_3, relative to the working
	 * directory.
	 */
	private File getWorkDir() {
		return new File("src/main/webapp/" + template + "_" + this.version);
	}

	/**
	 * A sibling of the working directory, created on each call so callers can write into it at
	 * once.
	 */
	private File getOutDir() {
		File f = new File("../" + name + "_platform");
		f.mkdirs();
		return f;
	}
}
