/*
 * Tests the UI service end to end on an in-memory H2 database: memoryApp builds the schema,
 * defineSet imports css, javascript and binaries and links them into a named set, and serve
 * publishes the app over Hessian so the tests can call it through a client proxy. UiTest reuses
 * these three helpers, each test class under its own database name. Further tests cover the
 * compressors, the streamed sets, the stored Base64 form and the two main methods.
 */
package com.selleto.stripecubeui;

import static org.junit.Assert.*;

import com.caucho.hessian.client.HessianProxyFactory;
import com.selleto.stripecubeui.api.BinaryResource;
import com.selleto.stripecubeui.api.UiService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.remoting.caucho.SimpleHessianServiceExporter;

public class UiServiceTest {

	static App app;
	static UiService service;
	static Number setId;

	/** A UI service on an in-memory database, with its schema. */
	static App memoryApp(String db) throws Exception {
		App app = new App();
		app.setDriverClassName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
		// schema survives after the connection below closes.
		app.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		app.init();
		try (java.sql.Connection connection = app.getConnection()) {
			// Runs the bundled schema script so the ui_resource, ui_set and ui_set_resource tables
			// exist before anything is imported.
			ScriptUtils.executeSqlScript(connection, new ClassPathResource("com/selleto/stripecubeui/schema.sql"));
		}
		return app;
	}

	/** Serves the app over Hessian as the webapp does; returns the server's URL. */
	static String serve(App app) throws Exception {
		// Port 0 lets the system pick a free port, and the chosen port is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		SimpleHessianServiceExporter exporter = new SimpleHessianServiceExporter();
		exporter.setService(app);
		exporter.setServiceInterface(UiService.class);
		// prepare must run after the service and interface are set and before the exporter handles
		// its first request.
		exporter.prepare();
		server.createContext("/ui-service.app", exporter);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Imports a css, a javascript and two binaries, and defines the set "name:1" of them. */
	static Number defineSet(App app, String name, String binaryPath) throws Exception {
		// The css is written in its uncompressed form so the tests can see what the importer's
		// compression does to it.
		FileUtils.writeStringToFile(new File("target/" + name + ".css"), "a {\n  color: #ffffff;\n}", StandardCharsets.UTF_8);
		// The javascript and the binary are read from etc/, so the name ../target/ plus the set
		// name reaches the css file written just above.
		ResourceImporter.addCss(app, "../target/" + name, "1");
		ResourceImporter.addJavascript(app, "jquery-ui-custom", "1.11.4");
		File binary = new File("etc/" + binaryPath);
		// Four bytes that include 0 and 255, so a wrong Base64 or text round trip would show up in
		// the assertions.
		FileUtils.writeByteArrayToFile(binary, new byte[] { 0, 1, 2, (byte) 255 });
		try {
			ResourceImporter.addBinary(app, binaryPath);
		} finally {
			// Removes the first folder of binaryPath under etc/, for example test-images, even
			// when the import fails.
			FileUtils.deleteDirectory(new File("etc/" + binaryPath.split("/")[0]));
		}
		JdbcTemplate jdbc = new JdbcTemplate(app);
		// A binary row inserted directly, with a path that climbs out of the output folder; UiTest
		// checks that nothing is written there.
		jdbc.update("insert into ui_resource (type, path, content) values ('binary', '../outside.bin', 'AAE=')");
		jdbc.update("insert into ui_set (name, version) values (?, '1')", name);
		Number id = jdbc.queryForObject("select id from ui_set where name = ?", Long.class, name);
		// Links every resource row in this database to the set with position -id, so the row
		// inserted last, which has the highest id, comes first.
		jdbc.update("insert into ui_set_resource select ?, id, -id from ui_resource", id);
		return id;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		app = memoryApp("service");
		setId = defineSet(app, "theme", "test-images/img/logo.png");
		// Every later call on service goes through Hessian over HTTP, not straight to app.
		service = (UiService) new HessianProxyFactory().create(UiService.class, serve(app) + "/ui-service.app");
	}

	@Test
	public void compressesJavascriptCssAndLess() throws Exception {
		assertEquals("function add(c,a){var b=c+a;return b;}",
				app.compressJavascript("/*! kept? */\nfunction add(first, second) {\n  var total = first + second;\n  return total;\n}"));
		// #ffffff becomes #fff and 0px becomes 0.
		assertEquals("a{color:#fff;margin:0}", app.compressCss("/*! licence */\na {\n  color: #ffffff;\n  margin: 0px;\n}"));
		// compileLess only flattens the nested rules and resolves the variable; it does not
		// compress them.
		assertEquals(".box .inner {\n  color: #ff0000;\n}\n", app.compileLess("@c: #ff0000;\n.box { .inner { color: @c; } }"));
		// compressLess also shortens #ff0000 to red.
		assertEquals(".box .inner{color:red}", app.compressLess("@c: #ff0000;\n.box { .inner { color: @c; } }"));
	}

	@Test
	public void servesTheSetsCssAndJavascriptInOrder() throws Exception {
		assertEquals("a{color:#fff}", service.getCssSet("theme:1"));
		assertEquals(app.compressJavascript(FileUtils.readFileToString(new File("etc/jquery-ui-custom.js"), StandardCharsets.UTF_8)),
				service.getJavascriptSet("theme:1"));
		// A version the set does not have gives an empty string, not an error.
		assertEquals("", service.getCssSet("theme:2"));
	}

	@Test
	public void servesTheSetsBinariesDecoded() throws Exception {
		List<BinaryResource> binaries = service.getBinaryResources("theme:1");
		// Two binaries: the imported logo and the row inserted directly; the css and the
		// javascript are not included.
		assertEquals(2, binaries.size());
		assertEquals("../outside.bin", binaries.get(0).getPath()); // positions run backwards
		assertEquals("test-images/img/logo.png", binaries.get(1).getPath());
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, binaries.get(1).getBytes());
	}

	@Test
	public void importerKeepsSizesAndBase64() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(app);
		// The size is 13, the length of the compressed css, not of the original text written to
		// the file.
		assertEquals("13", jdbc.queryForObject("select content_size from ui_resource where type = 'css'", String.class));
		assertEquals(Base64.encodeBase64String(new byte[] { 0, 1, 2, (byte) 255 }),
				jdbc.queryForObject("select content from ui_resource where path = 'test-images/img/logo.png'", String.class));
	}

	@Test
	public void setsStreamByIdWithTheirContentType() throws Exception {
		CssSet css = new CssSet();
		css.setApp(app);
		css.setId(setId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		css.copyTo(out);
		assertEquals("text/css", css.getContentType());
		assertEquals("a{color:#fff}", out.toString("UTF-8"));
		JavascriptSet javascript = new JavascriptSet();
		javascript.setApp(app);
		javascript.setId(setId);
		out.reset();
		javascript.copyTo(out);
		assertEquals("application/javascript", javascript.getContentType());
		// The set's javascript is the compressed script, whose renamed parameter b shows that it
		// went through the compressor.
		assertTrue(out.toString("UTF-8").startsWith("(function(b){"));
	}

	@Test
	public void resourceImporterStoresTheCompressedScript() throws Exception {
		// main imports into the file database under ./data, not into this test's in-memory
		// database.
		ResourceImporter.main(new String[0]);
		App stored = new App();
		// AUTO_SERVER=TRUE lets this second connection open the file database while another
		// connection may still hold it.
		stored.setUrl("jdbc:h2:./data/stripecubeui;AUTO_SERVER=TRUE");
		stored.setUsername("sa");
		String content = new JdbcTemplate(stored).queryForObject(
				"select content from ui_resource where name = 'jquery-ui-custom' order by id desc limit 1", String.class);
		assertEquals(app.compressJavascript(FileUtils.readFileToString(new File("etc/jquery-ui-custom.js"), StandardCharsets.UTF_8)), content);
	}

	@Test
	public void uiMainPrintsItsMillis() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so that the single line main prints can be checked.
		System.setOut(new PrintStream(printed));
		try {
			Ui.main(new String[0]);
		} finally {
			// Restored in finally so later tests print normally even if main throws.
			System.setOut(out);
		}
		// Expects a number of milliseconds followed by the word millis and nothing else but
		// whitespace.
		assertTrue(printed.toString().matches("\\d+ millis\\s*"));
	}
}
