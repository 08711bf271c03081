package webconsole;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import oz.server.TestHome;
import oz.webconsole.json.JsonObject;

/**
 * Test support: a bare HTTP server with the web console on (enable_webconsole in the home's
 * config/ozservice.properties), and the requests the console's pages send it.
 */
public class ConsoleClient {

	public final String base;
	public String token;
	public int status;
	public String contentType;

	/** starts the bare HTTP server in the home; repositoryProperties, when given, become config/repository.properties */
	public static ConsoleClient start(TestHome home, String repositoryProperties) throws Exception {
		Files.write(new File(home.dir, "config/ozservice.properties").toPath(), "enable_webconsole=true\n".getBytes());
		if (repositoryProperties != null) {
			Files.write(new File(home.dir, "config/repository.properties").toPath(), repositoryProperties.getBytes());
		}
		return new ConsoleClient("http://127.0.0.1:" + home.startBare("-DoBareHttpServer"));
	}

	public ConsoleClient(String base) {
		this.base = base;
	}

	/** makes the first administrator and logs in as him */
	public ConsoleClient admin(String id, String password) throws IOException {
		JsonObject made = call("POST", "/v1/repository/user/createadmin",
				"{\"uID\":\"" + id + "\",\"pwd\":\"" + password + "\",\"pwdConfirm\":\"" + password + "\"}");
		if (made.getInt("status") != 200) throw new IOException(made.toString());
		token = tokenRequest("grant_type=password&client_id=ozwebconsole&username=" + id + "&password=" + password).getString("access_token");
		return this;
	}

	/** POST /oauth/endpoints/token with a form body, as the console's log-in page sends it */
	public JsonObject tokenRequest(String form) throws IOException {
		return new JsonObject(new String(send("POST", "/oauth/endpoints/token", form, "application/x-www-form-urlencoded"), "UTF-8"));
	}

	/** a console request with a JSON body (or none) and the token; the JSON reply */
	public JsonObject call(String method, String path, String json) throws IOException {
		return new JsonObject(text(method, path, json));
	}

	public JsonObject get(String path, String q) throws IOException {
		return call("GET", path + "?q=" + URLEncoder.encode(q, "UTF-8"), null);
	}

	public String text(String method, String path, String json) throws IOException {
		return new String(send(method, path, json, "application/json; charset=utf-8"), "UTF-8");
	}

	/** a multipart/form-data POST of the JSON field q and one file, as the console's upload form sends it */
	public JsonObject upload(String path, String q, String fileName, String content) throws IOException {
		return upload(path, new String[] {"q", q}, fileName, content);
	}

	/** the same with the form fields given as name, value, name, value... */
	public JsonObject upload(String path, String[] fields, String fileName, String content) throws IOException {
		String boundary = "----console" + System.nanoTime();
		String body = "";
		for (int i = 0; i < fields.length; i += 2) {
			body += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		body += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return new JsonObject(new String(send("POST", path, body, "multipart/form-data; boundary=" + boundary), "UTF-8"));
	}

	public byte[] send(String method, String path, String body, String type) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		status = c.getResponseCode();
		contentType = c.getContentType();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
		c.disconnect();
		return bytes;
	}
}
