package oz.scheduler.cp.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.main.TestScheduler;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.main.PropertiesManager;
import oz.server.TestHome;

/**
 * The HTML5 viewer messages (OZSCHDRequestSVGViewer) as the server's SVG viewer service sends them over
 * SCHDTCPChannel to a scheduler run behind its licence check in this JVM; its viewer is the stand-in child process.
 */
public class Html5ViewerMessagesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestHome home;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(tmp.getRoot());
		TestScheduler scheduler = new TestScheduler(home);
		scheduler.start();
		port = scheduler.port;
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	static OZSCHDRequestSVGViewer message(int type, String token, String json) {
		OZSCHDRequestSVGViewer m = new OZSCHDRequestSVGViewer();
		m.setType(type);
		m.setToken(token);
		m.setJsonString(json);
		m.setProcessorID("p1");
		m.setPriority("");
		m.setServerURL("");
		m.setAlias("a");
		return m;
	}

	/** the answer's JSON (the messages that answer JSON) */
	static JSONObject json(OZSCHDRequestSVGViewer m) throws Exception {
		SCHDTCPChannel channel = new SCHDTCPChannel("127.0.0.1", port);
		Socket socket = channel.connect();
		channel.sendMessage(socket, m);
		return new JSONObject(((OZSCHDResponseSVGViewer) channel.receiveMessage(socket)).getJsonString());
	}

	/** the answer that carries a file: result, name or error, and the file's bytes (unzipped when gzip; none on failure) */
	static String[] file(OZSCHDRequestSVGViewer m) throws Exception {
		SCHDTCPChannel channel = new SCHDTCPChannel("127.0.0.1", port);
		Socket socket = channel.connect();
		try {
			channel.sendMessage(socket, m);
			OZSCHDResponseSVGViewer r = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			String name = r.getErrMsg() != null ? r.getErrMsg() : r.getExportFileName();
			if (!r.getResult().equals("true")) return new String[] { r.getResult(), name, "" };
			r.getInputStream().readInt();
			byte[] bytes = r.getInputStream().readAllBytes();
			if (bytes.length > 1 && bytes[0] == 0x1f && (bytes[1] & 0xff) == 0x8b) bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
			return new String[] { r.getResult(), name, new String(bytes, "UTF-8") };
		} finally {
			socket.close();
		}
	}

	/** polls a check message until it answers complete */
	static JSONObject complete(OZSCHDRequestSVGViewer check) throws Exception {
		JSONObject answer = json(check);
		for (long end = System.currentTimeMillis() + 60000; !answer.optBoolean("complete") && !answer.optBoolean("total_complete")
				&& answer.getInt("errcode") == 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
			answer = json(check);
		}
		return answer;
	}

	static String newFrame() throws Exception {
		JSONObject frame = json(message(110, null, "{\"param\":[\"connection.reportname\",\"/demo/a.ozr\",\"viewer.childcount\",\"1\",\"child1.connection.reportname\",\"/demo/b.ozr\"]}"));
		assertEquals(frame.toString(), 0, frame.getInt("errcode"));
		String token = frame.getString("token");
		assertTrue(token, token.endsWith("@SEP@a"));
		return token.substring(0, token.indexOf("@SEP@"));
	}

	/** a new frame, its status, its pages as SVG, MHT, image and PDF */
	@Test
	public void frameAndPages() throws Exception {
		String key = newFrame();
		JSONObject status = complete(message(111, key, "{\"docinfo\":[{\"index\":0,\"init\":false,\"complete\":false},{\"index\":1,\"init\":false,\"complete\":false}]}"));
		assertTrue(status.toString(), status.getBoolean("total_complete"));
		assertEquals("/demo/b.ozr", status.getJSONArray("docinfo").getJSONObject(1).getJSONObject("doc_init").getString("reportname"));
		assertEquals(1, status.getJSONArray("docinfo").getJSONObject(0).getInt("pagecnt"));

		String page = "{\"docindex\":1,\"pagenum\":1}";
		String[] svg = file(message(112, key, page));
		assertEquals("true", svg[0]);
		assertTrue(svg[2], svg[2].startsWith("<svg") && svg[2].contains("/demo/b.ozr"));
		OZSCHDRequestSVGViewer mht = message(128, key, page);
		mht.setRequestURI("http://host/oz");
		assertTrue(file(mht)[2].contains("output=1-1.mht"));
		assertTrue(file(message(130, key, page))[2].contains("output=1-1.pdf"));
		String[] missing = file(message(112, key, "{\"docindex\":0,\"pagenum\":9}"));
		assertEquals("false", missing[0]);
		assertEquals(20705010, new JSONObject(missing[1]).getInt("errcode"));

		File images = new File(PropertiesManager.getSVGViewerRepositoryPath(), key + "/svgs/0-1/images");
		images.mkdirs();
		Files.write(new File(images, "i1.png").toPath(), "png".getBytes());
		OZSCHDRequestSVGViewer image = message(129, key, null);
		image.setHtmlStatus("svgs");
		image.setDocindex("0");
		image.setPagenum("1");
		image.setFileName("i1.png");
		assertArrayEquals(new String[] { "true", "i1.png", "png" }, file(image));
	}
	/** export (one file, or several as a zip) and print of a frame: request, check, get */
	@Test
	public void exportAndPrint() throws Exception {
		String key = newFrame();
		complete(message(111, key, "{\"docinfo\":[{\"index\":0,\"init\":false,\"complete\":false}]}"));
		String[][] kinds = { { "113", "114", "115", "{\"export.format\":\"csv\"}", "a.csv" }, { "113", "114", "115", "{\"export.format\":\"pdf,csv\"}", "noname.zip" },
				{ "116", "117", "118", "{}", "a.pdf" } };
		for (String[] k : kinds) {
			JSONObject started = json(message(Integer.parseInt(k[0]), key, k[3]));
			assertEquals(started.toString(), 0, started.getInt("errcode"));
			String export = started.getString("token");
			assertTrue(complete(message(Integer.parseInt(k[1]), key, "{\"token\":\"" + export + "\"}")).getBoolean("complete"));
			OZSCHDRequestSVGViewer get = message(Integer.parseInt(k[2]), key, null);
			get.setExportToken(export);
			get.setCharSet("");
			String[] got = file(get);
			assertEquals("true", got[0]);
			assertEquals(k[4], got[1]);
			assertTrue(got[2], got[2].startsWith("PK") || got[2].contains("report=/demo/a.ozr"));
		}
	}

	/** the scheduler's own PDF print and export of documents sent along, and storing an uploaded file */
	@Test
	public void schedulerPrintExportAndUpload() throws Exception {
		String ozd = Base64.getEncoder().encodeToString("ozd".getBytes());
		String[][] kinds = { { "122", "123", "124", "[\"export.format\",\"pdf\"]", "report.pdf" }, { "125", "126", "127", "[\"export.format\",\"xls\"]", "report.xls" } };
		for (String[] k : kinds) {
			OZSCHDRequestSVGViewer start = message(Integer.parseInt(k[0]), null, null);
			start.setDocCnt(1);
			start.setOZDS(new String[] { ozd });
			start.setParmas(new String[] { k[3] });
			String token = json(start).getString("token");
			String key = token.substring(0, token.indexOf("@SEP@"));
			assertTrue(complete(message(Integer.parseInt(k[1]), key, null)).getBoolean("complete"));
			String[] got = file(message(Integer.parseInt(k[2]), key, null));
			assertEquals(k[4], got[1]);
			assertTrue(got[2], got[2].contains("output=" + k[4]));
		}

		OZSCHDRequestSVGViewer upload = message(133, null, null);
		upload.setFileName("up.pdf");
		upload.setPDFContent(Base64.getEncoder().encodeToString("uploaded".getBytes()));
		String token = json(upload).getString("token");
		String key = token.substring(0, token.indexOf("@SEP@"));
		assertTrue(json(message(134, key, null)).getBoolean("complete"));
		assertArrayEquals(new String[] { "true", "up.pdf", "uploaded" }, file(message(135, key, null)));
	}

	/** a key the scheduler does not know answers each kind of message's error */
	@Test
	public void unknownKey() throws Exception {
		JSONObject status = json(message(111, "none", "{\"docinfo\":[]}"));
		assertEquals(20705002, status.getInt("errcode"));
		assertEquals("Directory not found", status.getString("errmsg"));
		assertEquals(20705011, new JSONObject(file(message(112, "none", "{}"))[1]).getInt("errcode"));
		assertEquals(27000008, json(message(113, "none", "{}")).getInt("errcode"));
		assertEquals(20705011, json(message(114, "none", "{\"token\":\"x\"}")).getInt("errcode"));
		assertEquals(20705011, json(message(123, "none", null)).getInt("errcode"));
		assertEquals("false", file(message(124, "none", null))[0]);
	}
}
