/*
 * Drives Ui against a live Hessian server built with UiServiceTest's helpers: each test writes a
 * less and a js template into a fresh folder, starts Ui on the set skin:1, and waits for the
 * combined output files it writes. Ui runs in the background, so every check polls through await
 * instead of reading at once. The templates use ${this.name} and ${this.colors.bgcolor}, which Ui
 * fills from its own properties before the less is compiled.
 */
package com.selleto.stripecubeui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

public class UiTest {

	static App app;
	static String serverUrl;

	@BeforeClass
	public static void setUp() throws Exception {
		app = UiServiceTest.memoryApp("ui");
		UiServiceTest.defineSet(app, "skin", "test-ui/img/logo.png");
		serverUrl = UiServiceTest.serve(app);
	}

	private File start(boolean compression, String less, String js) throws Exception {
		// Ui polls its folder for good, so it is kept under target/ rather than removed.
		File dir = new File("target/ui-" + compression);
		// Deletes the output of an earlier run so await cannot pass on stale files.
		FileUtils.deleteDirectory(dir);
		FileUtils.writeStringToFile(new File(dir, "boffice.less"), less, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "boffice.js"), js, StandardCharsets.UTF_8);
		Ui ui = new Ui();
		ui.setName("boffice");
		ui.setUiSet("skin:1");
		ui.setUiDir(new FileSystemResource(dir));
		ui.setServerUrl(serverUrl);
		ui.setCompression(compression);
		// Exposed to the templates as ${this.colors.bgcolor}, which becomes #123456 in the
		// expected output.
		ui.setColors(Map.of("bgcolor", "#123456"));
		ui.init();
		return dir;
	}

	/** The file's text once it is what was expected, or what it is after 10 seconds. */
	private static String await(File file, String expected) throws Exception {
		// Up to 100 checks 100 ms apart, ending early once the file holds the expected text.
		for (int i = 0; i < 100 && !(file.exists() && expected.equals(Files.readString(file.toPath()))); i++)
			Thread.sleep(100);
		// Returns null when the file never appears, so the assertion shows that it is missing
		// rather than a partial text.
		return file.exists() ? Files.readString(file.toPath()) : null;
	}

	@Test
	public void writesBinariesInsideItsFolderAndCompilesTheTemplates() throws Exception {
		String less = "@import url(fonts.css);\n@bg: ${this.colors.bgcolor};\nbody { .box { color: @bg; } }\n";
		File dir = start(false, less, "var name = \"${this.name}\";\n");
		// The @import line stays at the top, followed by the set's css and then the compiled less,
		// which is not compressed because compression is off.
		assertEquals("@import url(fonts.css);\n\na{color:#fff}body .box {\n  color: #123456;\n}\n",
				await(new File(dir, "boffice/css/boffice-min.css"), "@import url(fonts.css);\n\na{color:#fff}body .box {\n  color: #123456;\n}\n"));
		String javascript = app.compressJavascript(FileUtils.readFileToString(new File("etc/jquery-ui-custom.js"), StandardCharsets.UTF_8));
		assertEquals(javascript + "var name = \"boffice\";\n", await(new File(dir, "boffice/js/boffice-min.js"), javascript + "var name = \"boffice\";\n"));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, FileUtils.readFileToByteArray(new File(dir, "boffice/test-ui/img/logo.png")));
		// Binaries go under dir/boffice, so ../outside.bin would land at dir/outside.bin; it must
		// not be written there.
		assertFalse(new File(dir, "outside.bin").exists());
	}

	@Test
	public void compressesAndRecompilesWhenATemplateChanges() throws Exception {
		File dir = start(true, "body { color: ${this.colors.bgcolor}; }\n", "function f(first) { return first; }\n");
		File css = new File(dir, "boffice/css/boffice-min.css");
		// With compression on, the compiled less is compressed as well, and the set's css follows
		// a leading newline.
		assertEquals("\na{color:#fff}body{color:#123456}", await(css, "\na{color:#fff}body{color:#123456}"));
		String javascript = app.compressJavascript(FileUtils.readFileToString(new File("etc/jquery-ui-custom.js"), StandardCharsets.UTF_8));
		assertEquals(javascript + "function f(a){return a;}", await(new File(dir, "boffice/js/boffice-min.js"), javascript + "function f(a){return a;}"));
		// Rewriting a template while Ui runs must lead to a new output file with the new rules.
		FileUtils.writeStringToFile(new File(dir, "boffice.less"), "p { margin: 0px; }\n", StandardCharsets.UTF_8);
		assertEquals("\na{color:#fff}p{margin:0}", await(css, "\na{color:#fff}p{margin:0}"));
	}
}
