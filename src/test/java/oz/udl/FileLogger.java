package oz.udl;

import com.forcs.log4oz.OZLog;

import java.io.FileWriter;
import java.io.IOException;

import oz.framework.db.OZConnection;

/** A customer's user defined logger for the tests: a line per UDS command in udl.txt of the working directory. */
public class FileLogger implements OZUserDefinedLogger {

	public String getOZDBAlias() {
		return "";
	}

	public void init(OZConnection conn, OZLog log) {
	}

	public void traceLog(OZUserDefinedLogTarget target, OZConnection conn, OZLog log) throws IOException {
		OZUDSLogTarget t = (OZUDSLogTarget) target;
		try (FileWriter out = new FileWriter("udl.txt", true)) {
			out.write(t.getODIName() + " " + t.getDataStoreName() + "." + t.getDataSetName() + " " + t.getCRUDFlagName() + " "
					+ t.getExecuteCommand() + " " + t.getCommandState() + " minid=" + t.getOZParam().get("minid") + "\n");
		}
	}
}
