/*
 * Holds and serializes a USL request: environment, type and, for type 900 only, a report name and
 * a category name. read and write use the same order after write's leading class name, so other
 * types such as 901 carry no body.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestUSLCM extends OZCPRequestAbstract
		implements OZFrameworkConst 
{
	protected static final OZLog logCat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkRequestUSL");

	protected String reportName;
	protected String categoryName;

	public FrameworkRequestUSLCM()
	{
		super();
		// Sets the class name to that of FrameworkRequestUSL, and write sends that name first.
		setClassName("oz.framework.cp.message.FrameworkRequestUSL");
	}

	public String getReportName()
	{
		return reportName;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
        	try 
		{
			env.read(in);
			setType(in.readInt());
			switch (type) 
			{
				// Other types leave reportName and categoryName as they were.
				case 900:
					reportName = in.readString();
					categoryName = in.readString();
					break;
			}
		} 
		catch (IOException e) 
		{
			logCat.error("Error occured during reading Message via network", e);
			throw e;
		}
    	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try 
		{
			out.writeString(getClassName());
			this.env.write(out);
			out.writeInt(getType());
			switch (type) {
			case 900 :			    
				out.writeString(reportName);
				out.writeString(categoryName);
				break;

			}
			out.flush();
		} 
		catch (IOException e)
		{
			logCat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
