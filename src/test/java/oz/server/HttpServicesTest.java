package oz.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bare HTTP server's form services: server print and export through the report viewer (its stand-in),
 * ozreflect and ozreflect2, and the administrator's account and login form.
 */
public class HttpServicesTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		url = "http://127.0.0.1:" + home.startBare("-DoBareHttpServer") + "/";
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	/** a POST of the form fields "name", "value", ... (or of the body with its content type) */
	static HttpURLConnection post(String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setReadTimeout(60000);
		c.setRequestProperty("Content-Type", contentType);
		c.setRequestProperty("User-Agent", "test");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		return c;
	}

	static HttpURLConnection form(String... fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return post("application/x-www-form-urlencoded", sb.toString().getBytes("UTF-8"));
	}

	static String text(HttpURLConnection c) throws IOException {
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static String base64(String text) throws IOException {
		return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}

	@Test
	public void serverPrintHandsTheDocumentAndItsParametersToTheViewer() throws Exception {
		HttpURLConnection c = form("requestServerPrint", "true", "doc.cnt", "1", "ozd1", base64("the document"),
				"param1", "[\"export.filename\",\"out.pdf\",\"connection.pcount\",\"1\",\"connection.args1\",\"a=1\"]");
		assertEquals(200, c.getResponseCode());
		assertEquals("application/pdf", c.getContentType());
		assertEquals("inline; filename=out.pdf;", c.getHeaderField("Content-Disposition"));
		String pdf = text(c);
		assertTrue(pdf, pdf.contains("output=out.pdf\n") && pdf.contains("connection.args1=a=1\n"));
		String opened = pdf.substring(pdf.indexOf("report=") + 7, pdf.indexOf('\n', pdf.indexOf("report=")));
		assertEquals("the viewer opens the posted document", "the document", new String(Files.readAllBytes(new File(opened).toPath()), "UTF-8"));

		assertEquals("no doc.cnt", 500, form("requestServerPrint", "true", "ozd1", base64("x")).getResponseCode());
	}

	@Test
	public void serverExportAnswersTheFileOrAZipOfTheDocumentsFiles() throws Exception {
		String param1 = "[\"export.format\",\"csv\",\"export.filename\",\"out.csv\",\"connection.args1\",\"a=1\"]";
		HttpURLConnection one = form("requestServerExport", "true", "doc.cnt", "1", "ozd1", base64("doc"), "param1", param1);
		assertEquals("text/plain", one.getContentType());
		assertEquals("attachment; filename=out.csv;", one.getHeaderField("Content-Disposition"));
		assertTrue(text(one).contains("connection.args1=a=1\n"));

		HttpURLConnection two = form("requestServerExport", "true", "doc.cnt", "2", "ozd1", base64("doc"), "param1", param1,
				"ozd2", base64("child"), "param2", "[\"export.filename\",\"two.csv\",\"connection.args1\",\"b=2\"]");
		assertEquals("application/zip", two.getContentType());
		assertEquals("attachment; filename=out.zip;", two.getHeaderField("Content-Disposition"));
		TreeSet<String> names = new TreeSet<String>();
		ZipInputStream zip = new ZipInputStream(two.getInputStream());
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			names.add(e.getName());
			assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("child1.connection.args1=b=2\n"));
		}
		assertEquals("[out.csv, two.csv]", names.toString());

		assertEquals("ozserverexport needs USE-SERVERBIND, which the bare server has not", 500,
				form("ozserverexport", "true", "filename", "a.pdf").getResponseCode());
	}

	@Test
	public void reflectEchoesThePostedDataAsADownload() throws Exception {
		HttpURLConnection plain = form("ozreflect", "true", "data", base64("echo me"), "filename", "a.txt");
		assertEquals("attachment; filename=a.txt;", plain.getHeaderField("Content-Disposition"));
		assertEquals("application/octet-stream", plain.getContentType());
		assertEquals("echo me", text(plain));

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("compressed echo".getBytes("UTF-8"));
		}
		HttpURLConnection compressed = form("ozreflect", "true", "compress", "true", "filename", "b.txt", "OZ-Content-Type", "text/plain",
				"data", Base64.getEncoder().encodeToString(gz.toByteArray()));
		assertEquals("text/plain", compressed.getContentType());
		assertEquals("compressed echo", text(compressed));

		assertEquals("no data", 400, form("ozreflect", "true", "filename", "a.txt").getResponseCode());
		assertEquals("no file name", "echo me", text(form("ozreflect", "true", "data", base64("echo me"))));

		String boundary = "----ozboundary";
		String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded text\r\n--" + boundary + "--\r\n";
		HttpURLConnection upload = (HttpURLConnection) new URL(url + "?ozreflect2=true").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		upload.getOutputStream().write(multipart.getBytes("UTF-8"));
		assertEquals("attachment; filename=up.txt;", upload.getHeaderField("Content-Disposition"));
		assertEquals("uploaded text", text(upload));

		assertEquals("ozreflect2 without a multipart body", 500, form("ozreflect2", "true").getResponseCode());
	}

	@Test
	public void adminLoginFormLogsInTheRepositoryAdministrator() throws Exception {
		assertTrue(text(form("createaccount", "true", "oz_id", "admin", "oz_pass1", "secret")).contains("OZ Server Security"));
		assertTrue(text(form("createaccount", "true", "oz_id", "other", "oz_pass1", "secret")).contains("The administrator account already exists."));

		String status = text(form("ozadminlogin", "true", "oz_id", "admin", "oz_pass", "secret"));
		assertTrue(status, status.contains("OZ Server Security") && status.contains("Admin account password is not default"));
		for (String[] wrong : new String[][] { { "admin", "wrong" }, { "nobody", "secret" } }) {
			String page = text(form("ozadminlogin", "true", "oz_id", wrong[0], "oz_pass", wrong[1]));
			assertTrue(page, page.contains("name='ozadminlogin'") && !page.contains("OZ Server Security"));
		}
	}
}
