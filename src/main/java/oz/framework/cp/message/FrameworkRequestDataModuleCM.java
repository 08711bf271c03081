/*
 * Holds the fields of a data module request and serializes them for sending. write() emits the
 * class name, the environment and the type, then a field layout chosen by the type (380, 381, 382,
 * 383 or 389). Some fields are added or compressed only when env.getCPYourVersion() reaches a
 * given value. read() is not supported and always throws, so this side only sends. Callers set the
 * needed fields through the setters before calling write().
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestDataModuleCM extends OZCPRequestAbstract implements OZFrameworkConst {
	protected static final OZLog logCat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestDataModule");

    protected String itemName;


	/**
	 * Left at -1 unless set, and write() sends that -1 as it stands.
	 */
	protected int itemType = -1;


    protected int categoryId = -1;


    protected Parameter[] params;

	protected boolean forceRefresh;
	protected boolean doCompress;

    protected String strLoaclCacheKey;
    public String getLoaclCacheKey(){ return strLoaclCacheKey; }
    public void setLoaclCacheKey(String loaclCacheKey){ strLoaclCacheKey = loaclCacheKey; }


	protected String categoryName;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	protected int dmType = -1;

	public int getDmType() {
		return dmType;
	}

	public void setDmType(int dmType) {
		this.dmType = dmType;
	}

	protected int fetchMode = -1;

	public int getFetchMode() {
		return fetchMode;
	}

	public void setFetchMode(int fetchMode) {
		this.fetchMode = fetchMode;
	}

	protected String[] invalidDataSet;

	public String[] getInvalidDataSetList() {
		return invalidDataSet;
	}

	public void setInvalidDataSetList(String[] invalidDataSet) {
		this.invalidDataSet = invalidDataSet;
	}

	/**
	 * Starts as an empty array, so write() sends a count of 0 when it was never set;
	 * invalidDataSet has no such default and must be set before writing type 380.
	 */
	protected MaxRowsOfSet[] maxRows = new MaxRowsOfSet[0];

	public MaxRowsOfSet[] getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(MaxRowsOfSet[] maxRows) {
		this.maxRows = maxRows;
	}


    protected int cachedDMType;
    public void setCachedDMType(int cachedType) { cachedDMType = cachedType; }
    public int getCachedDMType() { return cachedDMType; }

    protected String dataSetName = null;

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    protected int dataSetNo = -1;
    public int getDataSetNo() {
        return dataSetNo;
    }

    public void setDataSetNo(int dataSetNo) {
        this.dataSetNo = dataSetNo;
    }

    protected MasterParamList[] mpl = null;
    public MasterParamList[] getMasterParamList() { return mpl; }
    public void setMasterParamList(MasterParamList[] newMPL) { mpl = newMPL; }


	public FrameworkRequestDataModuleCM() {
		super();
		// write() sends this name as its first field, so it names the class without the CM suffix.
		setClassName("oz.framework.cp.message.FrameworkRequestDataModule");
	}

    /**
     * forceRefresh시, 그 값을 true
     *
     * @param forceRefresh boolean
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public boolean getForceRefresh() {
        return forceRefresh;
    }

	/**
	 * The stream argument is ignored; this returns whatever array setParameters last stored, or
	 * null.
	 */
	public Parameter[] getParameters(InputStream in) {
		return params;
	}

	public void setParameters(Parameter[] p) {
        // Every entry must have a non-null name and value, or an IllegalArgumentException names
        // its index, for example "2th. parameter value is null". The array is stored only after
        // all checks pass, so a failed call keeps the earlier array.
        int len = p.length;
        for(int i = 0; i < len; i++) {
            if (p[i].name == null)
                throw new IllegalArgumentException(i + "th. parameter name is null");
            if (p[i].value == null)
                throw new IllegalArgumentException(i + "th. parameter value is null");
        }
        params = p;
	}

    /**
     * 압축. 기본값: false. 압출여부를 true로 설정할 경우 압축 옵션을 지원하는 버전부터 가능
     *
     * @param compress boolean
     */
    public void setCompress(boolean compress) {
        doCompress = compress;
    }

    public boolean getCompress() {
        return doCompress;
    }


    public String getItemName() {
        return itemName;
    }

    public void setItemName(String dsName) {
        itemName = dsName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getItemType() {
        return itemType;
    }

    /**
     * Data Set 형태를 지정한다.
     *
     * @param itemType int
     */
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

	public void read(OZDataInputStream in) throws IOException, OZCPException {
		// Always throws, because this class only writes the message.
		throw new IOException("fatal interal error: FrameworkRequestDataModuleCM.read(...);");
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName()); // Class Name
			env.write(out);
			out.writeInt(getType()); // Type
			// Switches on the inherited type field, which getType() also reports; a type with no
			// case writes only the class name, environment and type.
			switch(type) {
			case 380:
                out.writeString(getItemName());
				out.writeInt(getItemType());
				out.writeString(getCategoryName());
				out.writeBoolean(forceRefresh);
				out.writeBoolean(doCompress);

				// Peers at 20140527 or later expect an extra empty string right after the compress
				// flag.
				if(env.getCPYourVersion() >= 20140527) {
					out.writeString("");
				}

				// Compression needs both doCompress and a peer at 20110224 or later. For example,
				// a peer at 20100101 with doCompress true still gets the plain count and
				// name/value pairs, even though the true flag was already written.
				if(env.getCPYourVersion() >= 20110224 && doCompress) {
					// 새로운 압축 방식 적용
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					OZDataOutputStream zos = new OZDataOutputStream(baos);
					int len = params.length;
					zos.writeInt(len); // Parameter 개수
					for (int i = 0; i < len; i++) {
						zos.writeString(params[i].name); // Parameter Name
						zos.writeString(params[i].value); // Parameter Value
					}
					// Flushed so the buffer holds every parameter byte before toByteArray copies
					// it for compression.
					zos.flush();

					ByteArrayInputStream bais = new ByteArrayInputStream(baos.
							toByteArray());
					// Only the parameter block is compressed; the fields after it go to out
					// uncompressed.
					StreamUtil.writeCompressed(out, bais);
					bais.close();
				} else {
					// 기존 방식 적용
					int len = params.length;
					out.writeInt(len); // Parameter 개수
					for (int i = 0; i < len; i++) {
						out.writeString(params[i].name); // Parameter Name
						out.writeString(params[i].value); // Parameter Value
					}
				}
				out.writeInt(getDmType());
                out.writeInt(getCachedDMType());
				out.writeInt(getFetchMode());
				// invalidDataSet is dereferenced here, so type 380 fails if it was never set.
				out.writeInt(invalidDataSet.length);
				for(int i = 0; i < invalidDataSet.length; i++) {
					out.writeString(invalidDataSet[i]);
				}
				out.writeInt(maxRows.length);
				for(int i = 0; i < maxRows.length; i++) {
					maxRows[i].Write(out);
				}
				break;

			case 381:
                out.writeString(getItemName());
				out.writeInt(getItemType());
				out.writeInt(getCategoryId());
				break;

			case 382:
                out.writeString(getItemName());
				out.writeInt(getItemType());
				out.writeString(getCategoryName());

				// Peers older than 20050126 get no compress flag for type 382.
				if(env.getCPYourVersion() >= 20050126) {
					out.writeBoolean(doCompress);
				}

				break;

			case 383:
				out.writeString(getItemName());
				out.writeInt(getItemType());
				out.writeString(getCategoryName());
				out.writeBoolean(forceRefresh);
				out.writeBoolean(doCompress);

				// Same parameter encoding as type 380, but type 383 writes no extra empty string
				// before it.
				if(env.getCPYourVersion() >= 20110224 && doCompress) {
					// 새로운 압축 방식 적용
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					OZDataOutputStream zos = new OZDataOutputStream(baos);
					int len = params.length;
					zos.writeInt(len); // Parameter 개수
					for (int i = 0; i < len; i++) {
						zos.writeString(params[i].name); // Parameter Name
						zos.writeString(params[i].value); // Parameter Value
					}
					zos.flush();

					ByteArrayInputStream bais = new ByteArrayInputStream(baos.
							toByteArray());
					StreamUtil.writeCompressed(out, bais);
					bais.close();
				} else {
					// 기존 방식 적용
					int len = params.length;
					out.writeInt(len); // Parameter 개수
					for (int i = 0; i < len; i++) {
						out.writeString(params[i].name); // Parameter Name
						out.writeString(params[i].value); // Parameter Value
					}
				}
				out.writeInt(getDmType());
                out.writeInt(getCachedDMType());
				out.writeInt(getFetchMode());
				// for Master Patch
				out.writeString(getDataSetName());
				out.writeInt(getDataSetNo());
				// A null list and an empty list are both sent as a count of 0.
				if (mpl == null) out.writeInt(0);
				else {
					out.writeInt(mpl.length);
					for (int i = 0; i < mpl.length; i++)
						mpl[i].write(out);
				}

				out.writeInt(maxRows.length);
				for(int i = 0; i < maxRows.length; i++) {
					maxRows[i].Write(out);
				}

				break;
			case 389:
			    out.writeString(getItemName());
                out.writeString(getCategoryName());
                break;
			}
			// Flushed for every type, including those that wrote only the header.
			out.flush();
		} catch(IOException e) {
			logCat.error("Error occured in writing Message on network", e);
			// Rethrown after logging, so the caller still sees the failure.
			throw e;
		}
	}

	/**
	 * Reports only the two flags and leaves out the item, the category and the parameters.
	 */
	public String toString(){
        StringBuffer sb = new StringBuffer("<Framework Request DataModule>");
        sb.append("[ForceRefresh:"  ).append(forceRefresh  ).append("]");
        sb.append("[Compressed:"   ).append(doCompress      ).append("]");
        return sb.toString();
	}

	/**
	 * Joins the parameters as name=value pairs, each followed by ";", for example "a=1;b=2;". The
	 * parameters must have been set first.
	 */
	public String getParametersString() {
	    StringBuffer param = new StringBuffer();
		int len = params.length;
		for(int i = 0; i < len; i++) {
		    param.append(params[i].name);
		    param.append("=");
		    param.append(params[i].value);
		    param.append(";");
		}

		return param.toString();
	}

	public void _print(PrintStream out) {
        out.println("Framework Request DataModule");
        out.println("  ForceRefresh   :" + forceRefresh);
        out.println("  Parameters     :" + getParametersString());
        out.flush();
	}
}
