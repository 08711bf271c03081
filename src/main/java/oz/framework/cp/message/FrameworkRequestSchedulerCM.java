package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.dm.Parameter;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of FrameworkRequestScheduler: class name, Environment, int type; for 603 (SET_USDM)
 * String category name, String report (ODI) name, int parameter count, String name / String value
 * per parameter, String result file name ("" leaves the module where the scheduled data manager puts it).
 */
public class FrameworkRequestSchedulerCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestScheduler");

	protected String categoryName = "";
	protected String reportName = "";
	protected Parameter[] params = new Parameter[0];
	protected String userResultFileName = "";

	public FrameworkRequestSchedulerCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestScheduler");
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void setParameters(Parameter[] params) {
		this.params = params;
	}

	public void setUserResultFileName(String userResultFileName) {
		this.userResultFileName = userResultFileName;
	}

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case SET_USDM:
					categoryName = in.readString();
					reportName = in.readString();
					int count = in.readInt();
					if (count < 0) {
						throw new IOException("Negative count of OZ parameter");
					}
					params = new Parameter[count];
					for (int i = 0; i < count; i++) {
						params[i] = new Parameter(in.readString(), in.readString());
						serviceParameter.append(params[i].name).append("=").append(params[i].value).append(";");
					}
					userResultFileName = in.readString();
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(final OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName()); // Class Name
			env.write(out);
			out.writeInt(getType()); // Type
			switch (type) {
				case SET_USDM:
					out.writeString(categoryName);
					out.writeString(reportName);
					out.writeInt(params.length);
					for (int i = 0; i < params.length; i++) {
						out.writeString(params[i].name);
						out.writeString(params[i].value);
					}
					out.writeString(userResultFileName == null ? "" : userResultFileName);
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
