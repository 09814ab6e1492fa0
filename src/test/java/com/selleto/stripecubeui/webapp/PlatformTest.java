/*
 * Boots the platform's two Spring bean files in a mock servlet setting, with in-memory H2 and
 * folders under target/platform taking the place of the database, storage and video service, and
 * then exercises the assembled app. Shared static state (the context, the DispatcherServlet, the
 * app and one JdbcTemplate) is created once; the tests share one database and one websocket
 * registry, so each test uses its own browser ids. The Socket proxy records what each websocket
 * session is sent, call issues GET requests through the servlet and parses the JSON reply, and
 * upload and media create and reload media files.
 */
package com.selleto.stripecubeui.webapp;

import static org.junit.Assert.*;

import com.selleto.smart.SmartContext;
import com.selleto.stripecubeui.webapp.bo.Browser;
import com.selleto.stripecubeui.webapp.bo.CustomMediaFile;
import com.selleto.stripecubeui.webapp.bo.CustomOperator;
import com.selleto.stripecubeui.webapp.bo.PlatformInstance;
import com.selleto.stripecubeui.webapp.export.PdfExporter;
import com.selleto.tool.types.Datetime;
import com.selleto.vimeo.Vimeo;
import com.itextpdf.text.pdf.PdfReader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/** The platform template as its conf/app-beans.xml and conf/webapp-beans.xml join it. */
public class PlatformTest {

	/**
	 * Every file the platform writes during the tests goes under this folder, which setUp empties
	 * first.
	 */
	static final File WORK = new File("target/platform");
	static XmlWebApplicationContext context;
	static DispatcherServlet servlet;
	static CustomApp app;
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() throws Exception {
		FileUtils.deleteDirectory(WORK);
		// The pdf template and ui folders exist before the context starts, as the configured paths
		// point at them.
		new File(WORK, "pdf").mkdirs();
		new File(WORK, "ui").mkdirs();
		// System properties that the bean files resolve: an in-memory database and local folders
		// in place of media, pdf, ui, storage and video settings.
		System.setProperty("env", "src/main/webapp/boffice_1.0/env.properties");
		System.setProperty("db.url", "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1");
		System.setProperty("media.dir", WORK + "/media");
		System.setProperty("pdf.templates", WORK + "/pdf");
		System.setProperty("pdf.fonts", WORK + "/pdf");
		System.setProperty("ui.dir", WORK + "/ui");
		System.setProperty("s3.bucket", "media");
		System.setProperty("s3.dir", WORK + "/s3");
		System.setProperty("vimeo.dir", WORK + "/vimeo");
		context = new XmlWebApplicationContext();
		context.setServletContext(new MockServletContext());
		context.setConfigLocations("file:src/main/webapp/boffice_1.0/conf/app-beans.xml", "file:src/main/webapp/boffice_1.0/conf/webapp-beans.xml");
		// refresh loads and wires both bean files; scheduling and websockets come from them as
		// well.
		context.refresh();
		servlet = new DispatcherServlet(context);
		servlet.init(new MockServletConfig());
		app = (CustomApp) context.getBean("app");
		String sql = FileUtils.readFileToString(new File("src/main/webapp/boffice_1.0/db.sql"), StandardCharsets.UTF_8);
		try (java.sql.Connection connection = app.getConnection()) {
			// The [CLIENT_LOGO] placeholder in db.sql is replaced with logo.png before the script
			// runs; platformInstanceModules checks this value.
			ScriptUtils.executeSqlScript(connection, new ByteArrayResource(sql.replaceAll("\\[CLIENT_LOGO\\]", "logo.png").getBytes()));
		}
		jdbc = new JdbcTemplate(app);
	}

	/** A browser's websocket session that keeps what it is sent. */
	static class Socket {
		final List<String> received = new ArrayList<>();
		boolean open = true;
		final WebSocketSession session;
		/**
		 * Called after each recorded message, so a test can act in the middle of a broadcast.
		 */
		Callable<Object> onSend;

		Socket(int browserId) throws Exception {
			String id = "session" + browserId;
			// Dynamic proxy: sendMessage records the text payload, getId returns session plus the
			// browser id, isOpen returns the open flag, and every other method returns null.
			session = (WebSocketSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebSocketSession.class },
					(proxy, method, args) -> {
						if (method.getName().equals("sendMessage")) {
							received.add(((TextMessage) args[0]).getPayload());
							if (onSend != null)
								onSend.call();
						}
						return method.getName().equals("getId") ? id : method.getName().equals("isOpen") ? (Object) open : null;
					});
			// Registers the session under its browser id through the same JSON action a browser
			// sends.
			app.getWebSockets().handleMessage(session, new TextMessage("{\"action\":\"register\",\"browserId\":" + browserId + "}"));
			// Clears anything sent during registration so each test sees only the messages that
			// come after it.
			received.clear();
		}
	}

	static JSONObject call(String path, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		// parameters are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// when the last name has no value.
		for (int i = 0; i < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// Every endpoint used here is expected to answer with a JSON object; any other body makes
		// the JSONObject constructor throw.
		return new JSONObject(response.getContentAsString());
	}

	static CustomMediaFile upload(String name, String type, byte[] bytes, Number operatorId) throws Exception {
		CustomMediaFile media = new CustomMediaFile();
		media.setApp(app);
		media.setFile(new MockMultipartFile("file", name, type, bytes));
		// Uploads with no request or response and the given operator id as the acting user.
		media.upload(new SmartContext(app, null, null, operatorId));
		return media;
	}

	static CustomMediaFile media(Number id) throws Exception {
		// Returns null once the record is deleted, as mediaFilesUploadDownloadListAndDelete relies
		// on.
		return (CustomMediaFile) app.getBO(CustomMediaFile.class, id);
	}

	@Test
	public void copiesToS3ReadableByEveryone() throws Exception {
		assertTrue(new File(WORK, "media").isDirectory());
		File file = new File(WORK, "copy.txt");
		FileUtils.writeStringToFile(file, "hello", StandardCharsets.UTF_8);
		// copy returns the MD5 hex of the content it stored.
		assertEquals(DigestUtils.md5Hex("hello"), app.copy("/a/copy.txt", file));
		assertEquals("hello", FileUtils.readFileToString(new File(WORK, "s3/media/a/copy.txt"), StandardCharsets.UTF_8));
		// The local storage folder keeps an .acl file beside each copy; its text shows the copy is
		// readable by everyone.
		assertEquals("EVERYONE READ", FileUtils.readFileToString(new File(WORK, "s3/media/a/copy.txt.acl"), StandardCharsets.UTF_8));
	}

	@Test
	public void syncsVideosAndImagesThenTellsEveryBrowser() throws Exception {
		// Registered first so it receives the notices that both sync runs broadcast.
		Socket socket = new Socket(100);
		// 1900 by 1000 pixels, larger than the stored sizes checked below.
		BufferedImage image = new BufferedImage(1900, 1000, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		CustomMediaFile picture = upload("wide.jpg", "image/jpeg", jpeg.toByteArray(), 1);
		byte[] mp4 = new byte[100];
		// A minimal mp4: the tkhd marker at offsets 4 to 7 and the height 1080 as a big-endian
		// 16-bit value at 88 and 89, that is 1080 >> 8 = 4 and 1080 & 255 = 56.
		System.arraycopy("tkhd".getBytes(), 0, mp4, 4, 4);
		mp4[88] = 1080 >> 8;
		mp4[89] = (byte) 1080;
		CustomMediaFile video = upload("clip.mp4", "video/mp4", mp4, 1);
		CustomMediaFile lost = upload("lost.mp4", "video/mp4", mp4, 1);
		// Puts this file in workflow 1 with a video id that does not exist, so sync moves it to
		// workflow 3.
		jdbc.update("update media_file set workflow = 1, vimeo = 'unknown' where id = ?", lost.getId());
		// The first sync finishes the image (workflow 2), leaves the video pending at 1 and fails
		// the unknown one at 3.
		app.sync();
		assertEquals(2, media(picture.getId()).getWorkflow().intValue());
		BufferedImage stored = ImageIO.read(new File(WORK, "s3/media" + picture.getUri("default")));
		// Both stored images are 16:9; 240 × 16 / 9 = 426.67, which gives a 427-pixel-wide
		// thumbnail.
		assertEquals(1600 + "x" + 900, stored.getWidth() + "x" + stored.getHeight());
		BufferedImage thumb = ImageIO.read(new File(WORK, "s3/media" + picture.getUri("thumb")));
		assertEquals(427 + "x" + 240, thumb.getWidth() + "x" + thumb.getHeight());
		// The private upload is removed once the image is published.
		assertFalse(picture.getPrivateFile().exists());
		assertEquals(1, media(video.getId()).getWorkflow().intValue());
		assertEquals(3, media(lost.getId()).getWorkflow().intValue());
		// The second sync completes the video and reads its height, 1080, from the tkhd bytes.
		app.sync();
		video = media(video.getId());
		assertEquals(2, video.getWorkflow().intValue());
		assertEquals(1080, video.getVideoHeight().intValue());
		assertTrue(video.getVideoUrl().endsWith(video.getVimeo() + ".mp4"));
		// One sync notice per sync run, so two in all.
		assertEquals("[{\"what\":\"sync\"}, {\"what\":\"sync\"}]", socket.received.toString());
		ScheduledTaskHolder schedule = context.getBean(ScheduledTaskHolder.class);
		// The first scheduled task must be sync on the same app bean, so the schedule drives this
		// code path.
		ScheduledMethodRunnable task = (ScheduledMethodRunnable) schedule.getScheduledTasks().iterator().next().getTask().getRunnable();
		assertSame(app, task.getTarget());
		assertEquals("sync", task.getMethod().getName());
	}

	@Test
	public void websocketsSendToOneBrowserOrAllAndDropClosedSessions() throws Exception {
		Socket first = new Socket(1), second = new Socket(2);
		// Sent only to browser 2, so the first socket gets only the broadcast.
		app.getWebSockets().sendMessage(new JSONObject().put("to", "one"), "2");
		app.getWebSockets().broadcastMessage(new JSONObject().put("to", "all"));
		assertEquals("[{\"to\":\"all\"}]", first.received.toString());
		assertEquals("[{\"to\":\"one\"}, {\"to\":\"all\"}]", second.received.toString());
		second.open = false;
		// While second reports closed, the broadcast drops it from the registry.
		app.getWebSockets().broadcastMessage(new JSONObject().put("to", "all"));
		second.open = true;
		app.getWebSockets().sendMessage(new JSONObject().put("to", "one"), "2");
		// Still 2 after reopening, so the message to browser 2 went nowhere because the session
		// was dropped, not just skipped.
		assertEquals(2, second.received.size());
		Socket fourth = new Socket(4), fifth = new Socket(5);
		// Each send during this broadcast registers a new browser, which changes the registry
		// while it is being walked.
		fourth.onSend = fifth.onSend = () -> new Socket(3);
		app.getWebSockets().broadcastMessage(new JSONObject().put("to", "all"));
		// Each existing socket still gets exactly one message despite those registrations.
		assertEquals("[{\"to\":\"all\"}][{\"to\":\"all\"}]", fourth.received + "" + fifth.received);
	}

	@Test
	public void appUserGivesAUserCodeOnceAndLoginUserTellsThatBrowser() throws Exception {
		JSONObject user = call("/appuser.app");
		// Three letter and digit pairs; the letters leave out I, O and Z, and the digits run from
		// 2 to 9.
		assertTrue(user.getString("userCode").matches("([A-HJ-NP-Y][2-9]){3}"));
		// Asking again with the id returns the same code rather than a new one.
		assertEquals(user.getString("userCode"), call("/appuser.app", "id", user.get("id").toString()).getString("userCode"));
		Socket browser = new Socket(7), other = new Socket(8);
		// The first login comes while the operator is untrusted, so browser 7 is told untrusted.
		call("/loginuser.app", "id", user.get("id").toString(), "browserId", "7");
		jdbc.update("update operator set trusted = 1 where id = ?", user.getLong("id"));
		// After trusted is set, the same login sends trusted with the operator id.
		call("/loginuser.app", "id", user.get("id").toString(), "browserId", "7");
		assertEquals("[{\"what\":\"untrusted\"}, {\"what\":\"trusted\",\"id\":\"" + user.get("id") + "\"}]", browser.received.toString());
		// Only the browser named in the login hears about it.
		assertTrue(other.received.isEmpty());
	}

	@Test
	public void workSessionTracksTheBrowserThatTheQRCodeShows() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("User-Agent", "TestAgent/1.0");
		request.setRemoteAddr("127.0.0.2");
		MockHttpServletResponse response = new MockHttpServletResponse();
		CustomWorkSession session = new CustomWorkSession();
		SmartContext ctx = new SmartContext(app, request, response, null);
		// setCtx must come before qrcode.setup, as it is setCtx that puts browserId into the
		// client data the QR code reads.
		session.setCtx(ctx);
		QRCode qrcode = new QRCode();
		qrcode.setup(ctx);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		qrcode.copyTo(png);
		assertEquals("image/png", qrcode.getContentType());
		BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(png.toByteArray()));
		// Decodes the PNG back to text to prove that the code holds the session's browser id.
		assertEquals(session.getBrowserId().toString(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText());
		Browser browser = (Browser) session.getBO("Browser", session.getBrowserId());
		// The Browser record keeps the request's User-Agent header and remote address.
		assertEquals("TestAgent/1.0 127.0.0.2", browser.getUserAgent() + " " + browser.getUserIp());
		assertEquals(session.getBrowserId().toString(), response.getCookie("browserId").getValue());
		MockHttpServletRequest later = new MockHttpServletRequest();
		// A later request that carries the browserId cookie must map to the same id and not create
		// a new browser.
		later.setCookies(new Cookie("browserId", session.getBrowserId().toString()));
		CustomWorkSession next = new CustomWorkSession();
		next.setCtx(new SmartContext(app, later, new MockHttpServletResponse(), null));
		assertEquals(session.getBrowserId(), next.getBrowserId());
		assertEquals(app.getBO("Browser", next.getBrowserId()).getId(), next.getBrowserId());
	}

	@Test
	public void workSessionKeepsOperatorTabsPreviewAndAgendaDays() throws Exception {
		// Enables only the agenda and Media modules for instance 1.
		jdbc.update("update platform_instance set modules = 'agenda, Media' where id = 1");
		Number ids[] = new Number[2];
		for (int i = 0; i < 2; i++) {
			CustomOperator operator = new CustomOperator();
			operator.setApp(app);
			// The first operator's default tab is media, an enabled module; the second's is video,
			// which is not.
			operator.setDefaultTab(i == 0 ? "media" : "video");
			ids[i] = operator.create();
		}
		CustomWorkSession session = new CustomWorkSession();
		session.setCtx(new SmartContext(app, new MockHttpServletRequest(), null, ids[0]));
		assertEquals(ids[0], session.getOperator().getId());
		assertEquals("media", session.getTab());
		CustomWorkSession other = new CustomWorkSession();
		other.setCtx(new SmartContext(app, new MockHttpServletRequest(), null, ids[1]));
		other.getOperator();
		// video is not an enabled module, so the session falls back to agenda.
		assertEquals("agenda", other.getTab());
		session.setSubTab("photos");
		session.setTab("agenda");
		// Sub-tabs are kept per tab: photos belongs to media, agenda has none, and switching back
		// to media restores photos.
		assertNull(session.getSubTab());
		session.setTab("media");
		assertEquals("photos", session.getSubTab());
		session.setPreview("media");
		session.setForm("edit");
		// Setting a form clears the preview to an empty string.
		assertEquals("", session.getPreview());
		Datetime wednesday = new Datetime();
		wednesday.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-16 10:00").getTime());
		// The day is a Wednesday: getMonday gives the Monday two days earlier, and getMonthMonday
		// the Monday on or before the first of its month, here a Tuesday, so one day before it.
		session.setDay(wednesday);
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
		assertEquals("2026-12-14", day.format(session.getMonday()));
		assertEquals("2026-11-30", day.format(session.getMonthMonday()));
		assertEquals("2026-12-16", day.format(session.getDay()));
	}

	@Test
	public void mediaFilesUploadDownloadListAndDelete() throws Exception {
		CustomOperator operator = new CustomOperator();
		operator.setApp(app);
		operator.create();
		CustomMediaFile pdf = upload("report.pdf", "application/pdf", "%PDF".getBytes(), operator.getId());
		upload("clip.mov", "video/quicktime", new byte[] { 1 }, operator.getId());
		upload("photo.png", "image/png", new byte[] { 2 }, operator.getId());
		upload("notes.txt", "text/plain", new byte[] { 3 }, operator.getId());
		// Four uploads, but only three are listed for the operator.
		assertEquals(3, operator.getMediaFiles().size());
		CustomMediaFile download = new CustomMediaFile();
		download.setApp(app);
		download.setId(pdf.getId());
		MockHttpServletResponse response = new MockHttpServletResponse();
		download.setup(new SmartContext(app, null, response, null));
		// setup names the file inline, so a browser shows the pdf instead of saving it.
		assertEquals("inline; filename=report.pdf", response.getHeader("Content-Disposition"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		download.copyTo(out);
		assertEquals("%PDF", out.toString());
		File video = new File(WORK, "video.mp4");
		FileUtils.writeByteArrayToFile(video, new byte[] { 1 });
		// Attaches a video to the file so the test can check that delete removes it too.
		pdf.setVimeo(new Vimeo("").addVideo(video, true));
		pdf.delete();
		// Asking the video service about the deleted video now gives an error.
		assertTrue(new Vimeo("").getVideoInfo(pdf.getVimeo()).getJson().has("error"));
		assertFalse(pdf.getPrivateFile().exists());
		assertNull(media(pdf.getId()));
		assertEquals(2, operator.getMediaFiles().size());
		pdf.setId(1234);
		// setId only feeds the URL here: id 1234 gives the folders 123 and 4 (the id without its
		// last digit, then that digit) and the name 1234_thumb.jpg.
		assertEquals("//media.s3.amazonaws.com/togocms/123/4/1234_thumb.jpg", pdf.getUrl("thumb"));
	}

	@Test
	public void platformInstanceModules() throws Exception {
		PlatformInstance instance = new PlatformInstance();
		// An instance with no modules set accepts any module.
		assertTrue(instance.hasModule("anything"));
		instance.setModules("agenda, Media");
		// The keys are split on the comma only, so the second keeps its leading space.
		assertEquals(List.of("agenda", " Media"), instance.getModulesKeys());
		// Still matched despite the different case and the leading space.
		assertTrue(instance.hasModule("MEDIA"));
		assertFalse(instance.hasModule("video"));
		assertEquals("logo.png", app.getPlatformInstance().getClientLogo());
	}

	static PdfExporter pdf(String template, String html) throws Exception {
		// Writes the FreeMarker template into the configured pdf template folder under the given
		// name.
		FileUtils.writeStringToFile(new File(WORK, "pdf/" + template + ".ftl"), html, StandardCharsets.UTF_8);
		PdfExporter exporter = new PdfExporter();
		exporter.setApp(app);
		exporter.setTemplateName(template);
		return exporter;
	}

	static PdfReader render(PdfExporter exporter) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// setup needs a response, then copyTo writes the whole pdf; PdfReader parses it for the
		// checks.
		exporter.setup(new SmartContext(app, null, response, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.copyTo(out);
		return new PdfReader(out.toByteArray());
	}

	@Test
	public void pdfExporterRendersPagesLandscapeFooterAndErrors() throws Exception {
		PdfExporter one = pdf("one", "<html><body><p>Hello ${page.pdfName}</p></body></html>");
		one.setPdfName("report");
		// $[page] in the footer becomes the page number, here 1.
		one.setFooterHtmlTemplate("page $[page]");
		PdfReader reader = render(one);
		assertEquals(1, reader.getNumberOfPages());
		// 595 points is the width of an A4 page in portrait.
		assertEquals(595, (int) reader.getPageSize(1).getWidth());
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).matches("(?s)Hello report.*page 1.*"));
		// On the first page the template sets the count to 2, so pages 0, 1 and 2 are rendered,
		// three in all.
		PdfExporter pages = pdf("pages", "<#if pageCount.pageIndex == 0>${pageCount.setPageCount(2)}</#if><p>page ${pageCount.pageIndex}</p>");
		pages.setLandscape(1);
		reader = render(pages);
		assertEquals(3, reader.getNumberOfPages());
		assertEquals("page 2", PdfTextExtractor.getTextFromPage(reader, 3));
		// With landscape set, the width is 842 points, the long side of A4.
		assertEquals(842, (int) reader.getPageSize(3).getWidth());
		// A template error does not throw; the page text names the missing variable instead.
		assertTrue(PdfTextExtractor.getTextFromPage(render(pdf("bad", "${missing}")), 1).contains("missing"));
	}
}
