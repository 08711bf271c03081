package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.dm.Parameter;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer of FrameworkRequestParameter: class name, Environment, int type, int count, then each
 * parameter's String name and String value; for the framework URLs (390, 391) also its String FX item
 * name, String framework URL and String charset.
 */
public class FrameworkResponseParameter extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseParameter");

	protected Parameter[] parameters = new Parameter[0];

	public FrameworkResponseParameter() {
		setClassName("oz.framework.cp.message.FrameworkResponseParameter");
	}

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			parameters = readParameters(in, isFrameworkURL(type));
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			writeParameters(out, parameters, isFrameworkURL(type));
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	private static boolean isFrameworkURL(int type) {
		return type == GET_FX_FRAMEWORKURL || type == GET_FX_FRAMEWORKURL_NONE;
	}

	/** int count, then name and value of each (and with fx its FX item name, framework URL and charset) */
	static void writeParameters(OZDataOutputStream out, Parameter[] params, boolean fx) throws IOException {
		out.writeInt(params == null ? 0 : params.length);
		for (int i = 0; params != null && i < params.length; i++) {
			out.writeString(params[i].name);
			out.writeString(params[i].value);
			if (fx) {
				out.writeString(params[i].fxItemName);
				out.writeString(params[i].frameworkURL);
				out.writeString(params[i].paramcharSet);
			}
		}
	}

	static Parameter[] readParameters(OZDataInputStream in, boolean fx) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Negative count of OZ parameter");
		}
		Parameter[] params = new Parameter[count];
		for (int i = 0; i < count; i++) {
			params[i] = new Parameter(in.readString(), in.readString());
			if (fx) {
				params[i].isFxParameter = true;
				params[i].fxItemName = in.readString();
				params[i].frameworkURL = in.readString();
				params[i].paramcharSet = in.readString();
			}
		}
		return params;
	}
}
