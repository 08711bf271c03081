package oz.server;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * The response channel under the user security logic's output stream (USL30,
 * protocol 10003): the plain binary header (10001) goes out just before the
 * first byte the security logic writes, so that the handler can still send
 * a plain exception message as long as nothing has been written.
 */
public class ResponseOutputStream extends FilterOutputStream {

	private final DataOutputStream response;

	private boolean headerDumped = false;

	public ResponseOutputStream(MessageHandler handler, DataOutputStream out) {
		super(out);
		this.response = out;
	}

	private void dumpHeader() throws IOException {
		if (!headerDumped) {
			headerDumped = true;
			response.writeInt(10001); // 바이너리 헤더
		}
	}

	public void write(int b) throws IOException {
		dumpHeader();
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		dumpHeader();
		out.write(b, off, len);
	}
}
