/*
 * Generates a whole platform project from the sample project description and checks it: copied
 * files, bean and web configuration with the new name and colors, and no placeholders left. It
 * then compiles the generated Java sources against the test classpath, loads the results, calls a
 * few of their methods by reflection, and loads every class named in the generated configuration.
 * The generated project and the compiled classes are deleted afterwards, even when a check fails.
 */
package com.selleto.stripecubeui.webapp;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ProjectBuilderTest {

	static String read(File dir, String path) throws Exception {
		return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
	}

	@Test
	public void generatesAPlatformProjectThatCompiles() throws Exception {
		File project = new File("target/jtest-project.xml");
		// The name and four colors are swapped for values the checks below can find only if the
		// builder copied them through.
		FileUtils.writeStringToFile(project, read(new File("etc"), "sample-project.xml").replace("name=\"demo\"", "name=\"jtest\"")
				.replace("#ffffff", "#101010").replace("#333333", "#202020").replace("#0066cc", "#303030").replace("#cc3300", "#404040"),
				StandardCharsets.UTF_8);
		// The project is generated next to this one, in a folder named after the project plus
		// _platform.
		File out = new File("../jtest_platform");
		try {
			new ProjectBuilder(project).update();
			String pom = read(out, "pom.xml");
			assertTrue(pom.contains("<artifactId>jtest_platform</artifactId>") && pom.contains("<name>Demo Platform</name>")
					&& pom.contains("<version>1.0-SNAPSHOT</version>") && pom.contains("commons-lang3") && !pom.contains("xmlns=\"\""));
			File webInf = new File(out, "src/main/webapp/WEB-INF");
			assertTrue(new File(webInf, "lib/pd4ml.jar").exists() && new File(webInf, "lib/ss_css2.jar").exists());
			assertTrue(new File(out, "src/main/webapp/META-INF/context.xml").exists());
			assertTrue(read(webInf, "web.xml").contains("<param-value>etc/jtest_platform-env.properties</param-value>"));
			String beans = read(webInf, "conf/app-beans.xml") + read(webInf, "conf/webapp-beans.xml");
			for (String expected : new String[] { "com.selleto.jtest.CustomApp", "com.selleto.jtest.CustomMailer", "com.selleto.jtest.WebSockets",
					"com.selleto.jtest.JSONController", "\"com.selleto.jtest.bo.User\"", "name=\"name\" value=\"jtest\"", "#101010", "#202020",
					"#303030", "#404040" })
				assertTrue(expected, beans.contains(expected));
			for (File file : FileUtils.listFiles(new File(webInf, "smart-app"), null, true))
				assertFalse(file.getName(), read(file, "").matches("(?s).*\\[[A-Z_]+\\].*"));
			assertTrue(read(webInf, "smart-app/web.xml").contains("com.selleto.jtest.bo.CustomMediaFile"));
			assertTrue(read(webInf, "smart-app/qrcode.xml").contains("com.selleto.jtest.QRCode"));
			assertTrue(read(out, "src/main/webapp/ui/jtest.less").contains(".jtest {"));
			assertTrue(new File(out, "src/main/webapp/ui/resources/extends-bootstrap.less").exists());
			assertTrue(new File(out, "src/main/resources/com/selleto/jtest/bo/MediaFile.xml").exists());
			assertTrue(read(out, "etc/jtest_platform-env.properties").contains("jdbc:h2:./data/jtest_platform;"));
			assertTrue(read(out, "etc/jtest_platform.sql").contains("'demo-logo.png'"));
			// The generated sources are compiled with the same classpath as these tests, into a
			// folder under target.
			List<String> arguments = new ArrayList<>(List.of("-nowarn", "-d", "target/jtest-classes", "-cp", System.getProperty("java.class.path")));
			for (File source : FileUtils.listFiles(new File(out, "src/main/java"), new String[] { "java" }, true)) {
				// Each source must have been moved to the new package, with no reference to
				// stripecubeui left.
				assertFalse(read(source, "").contains("stripecubeui"));
				arguments.add(source.getPath());
			}
			// The system compiler returns 0 only when every source compiled.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
			try (URLClassLoader loader = new URLClassLoader(new URL[] { new File("target/jtest-classes/").toURI().toURL() })) {
				Object instance = loader.loadClass("com.selleto.jtest.bo.PlatformInstance").getDeclaredConstructor().newInstance();
				assertEquals(Boolean.TRUE, instance.getClass().getMethod("isAppLogin").invoke(instance));
				// The generated instance has two tabs, and its operator defaults to agenda.
				assertEquals(2, ((List<?>) instance.getClass().getMethod("getTabs").invoke(instance)).size());
				Object operator = loader.loadClass("com.selleto.jtest.bo.Operator").getDeclaredConstructor().newInstance();
				assertEquals("agenda", operator.getClass().getMethod("getDefaultTab").invoke(operator));
				for (String dir : new String[] { "smart-app", "conf" })
					for (File file : FileUtils.listFiles(new File(webInf, dir), null, true))
						for (Matcher named = Pattern.compile("\\b(?:com|org)\\.[\\w.]+\\.[A-Z]\\w*").matcher(read(file, "")); named.find();)
							loader.loadClass(named.group());
			}
		} finally {
			FileUtils.deleteDirectory(out);
			FileUtils.deleteDirectory(new File("target/jtest-classes"));
		}
	}
}
