package oz.framework.cp.client;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZCPResponseAbstract;

/** Test support: the project's client sending any request, over TCP or as an HTTP POST to a URL */
public class TestClient extends OZFrameworkMainServiceAPI {

	public TestClient(int port, String user, String password) {
		super("127.0.0.1", port, user, password, false);
	}

	public TestClient(String url, String user, String password) {
		super(url, user, password, false);
	}

	/** sends the request and reads the answer into the response */
	public void send(OZCPRequestAbstract request, OZCPResponseAbstract response) throws OZCPException {
		super.send(request, response);
	}

	/** sends the request of the type and returns its answer after the Environment and the type */
	public OZDataInputStream ask(OZCPRequestAbstract request, int type) throws OZCPException, IOException {
		request.setType(type);
		OZDataInputStream in = sendRaw(request);
		new Environment().read(in);
		assertEquals(type, in.readInt());
		return in;
	}
}
