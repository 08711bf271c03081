/*
 * Carries a log request as the class name, the environment, the type and then a payload that
 * depends on the type. read() and write() use the same layout: 408 sends the property string, 410
 * sends the priority, and 1928 sends the report name and then the viewer debug parameter. Other
 * types carry nothing after the type. The Properties field is not part of either layout. read()
 * begins at the environment, so the class name must already have been taken off the stream.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestLogCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestLogCM");

	public FrameworkRequestLogCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestLog");
	}

	protected Properties prop = null;

	public void setProperty(final Properties prop) {
		this.prop = prop;
	}

	public Properties getProperty() {
		return prop;
	}


	/**
	 * Starts as an empty string, so an unset priority is sent as empty rather than null; the other
	 * string fields follow the same rule.
	 */
	protected String priority = "";

	public void setPriority(String priority){
		this.priority = priority;
	}

	public String getPriority(){
		return priority;
	}


	protected String strProp = "";
	/**
	 * Properties를 String화한 값으로 세팅한다.
	 * @param strProp
	 */
	public void setPropertyString(String strProp){
		this.strProp = strProp;
	}
	
	/**
	 * Properties를 String화한 값을 리턴한다.
	 * @return String
	 */
	public String getPropertyString(){
		return this.strProp;
	}
	
    protected String viewerDebugParameter = "";
    public void setViewerDebugParameter(String s) { viewerDebugParameter = s; }
    public String getViewerDebugParameter() { return viewerDebugParameter; }
    

    protected String reportName = "";
    public void setReportName(String filePath) { reportName = filePath; }
    public String getReportName() { return reportName; }    


	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 408:
	            	strProp = in.readString();
			        // Only a label goes into serviceParameter, not the property text itself.
			        serviceParameter.append("Log property String;");
					break;
				case 410:
					setPriority(in.readString());
					break;

                case 1928 :
			        // The report name must come before the debug parameter, matching the order in
			        // write().
			        setReportName(in.readString());
                    setViewerDebugParameter(in.readString());
					break;
				default:
					break;
			}	
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(final OZDataOutputStream out) throws IOException {
		try {
			// The class name is written here, but read() does not read it back.
			out.writeString(getClassName()); // Class Name
			env.write(out);
			out.writeInt(getType()); // Type
			 
			switch (type) {
				case 408:
					out.writeString(strProp);
					break;

				case 410:
					out.writeString(getPriority());
					break;
					
                case 1928 :
                    out.writeString(getReportName());
                    out.writeString(getViewerDebugParameter());
                    break;				
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
