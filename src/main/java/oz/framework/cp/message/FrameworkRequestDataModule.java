/*
 * Answers data-module requests from the client protocol in two steps: read() decodes a request
 * body by its type code into item, category, parameters, fetch mode and row limits, and
 * fetchMessage() then serves it. Report (380) and application (383) requests share a cache keyed
 * by getCacheKey(). A binding-state handshake and a per-key semaphore make concurrent requests for
 * one key take turns, so a later request can reuse the entry the first one stored. Fetch mode 17
 * fills the module in memory and writes it through responseDataModule at the end, while fetch mode
 * 16 streams rows straight to the output and returns early. A static map records each key's
 * backing file, so the old file is deleted when that key is rebuilt.
 */
package oz.framework.cp.message;

import com.forcs.file.OZCommonFileHeader;
import com.forcs.log4oz.OZLog;
import com.forcs.util.OZSemaphore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.dm.Address;
import oz.dm.DMConst;
import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.Sleeper;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.dm.intermediate.IFileDataModule;
import oz.dm.meta.DBConnectionManager;
import oz.dm.meta.DataModuleLoader;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.dm.meta.UserParameterLoader;
import oz.dm.meta.UserParameterLoaderFactory;
import oz.framework.cache.CacheFrameworkException;
import oz.framework.cache.CacheFrameworkManager;
import oz.framework.cp.Crypto;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.ChunkedOutputStream;
import oz.framework.cp.io.CompressedOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.databind.DataBindInfo;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.scheduled.ScheduledDataException;
import oz.framework.scheduled.ScheduledDataManager;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.OZServer;
import oz.server.OZServlet;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.OZAttributeList;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;


public class FrameworkRequestDataModule extends FrameworkRequestDataModuleCM {
    /**
     * Shared by every instance: maps a cache key to the backing file registered for it by
     * registerCacheFile, so deleteCacheFile can remove the previous file when the same key is
     * bound again. Hashtable's own methods are synchronized, so single get/put calls do not
     * corrupt the table.
     */
    private static Hashtable cacheFileNames = new Hashtable();
    /**
     * Client-side cache length sent with type 384 requests; trySDMResponse echoes it back, or
     * sends 0 when the client's timestamp no longer matches the scheduled file.
     */
    protected int nLoaclCacheLength = 0;
    /**
     * Modification time the client recorded for its local copy, compared in trySDMResponse against
     * the scheduled file's last-modified time.
     */
    protected long LoaclCacheModifiedTime = 0;
    /**
     * Logger that fetchMessage swaps into cat when the request carries a force-debug value, so one
     * request can log at debug level without changing the normal logger.
     */
    protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER
            .getLogVer() + OZThreadLocal.FORCEDEBUG + "FrameworkRequestDataModule");
    /**
     * Logger used by every method here; fetchMessage resets it on each call to either forceDebug
     * or the inherited logCat.
     */
    protected OZLog cat = logCat;
    /**
     * Collects the answer: module, types, parameters or data-set info. In fetch mode 17 it is
     * serialized at the end of fetchMessage; in fetch mode 16 only its common header is written
     * before rows are streamed.
     */
    FrameworkResponseDataModule responseDataModule = new FrameworkResponseDataModule();

    /**
     * Target stream for the whole response, assigned at the start of fetchMessage before any fill,
     * stream or cache method runs.
     */
    private OZDataOutputStream outputStream = null;
    /**
     * Becomes true as soon as a fill or stream method starts writing; sendCachedData then does
     * nothing, and the error handlers write an inline error message instead of throwing when mode
     * 16 output has begun.
     */
    private boolean outputStarted = false;
    /**
     * Reset to true at the start of each fetchMessage and cleared by acquireCacheBinding when the
     * key's state is -1; when false no semaphore is taken, no cache lookup happens and cacheModule
     * stores nothing.
     */
    private boolean useCache = true;
    /**
     * Key of the current request, set by acquireCacheBinding and used by registerCacheFile to
     * index cacheFileNames.
     */
    private String cacheKey = null;
    private ResourceManager resourceManager = ResourceManager.getInstance();
    /**
     * Milliseconds since the epoch parsed from the client's modified-since text, or 0 when absent
     * or unparseable; passed to the repository when a type 380 item is loaded.
     */
    private long modifiedSince = 0;
    /**
     * Pattern includes milliseconds because read() appends ".999" to the second-precision text the
     * client sends.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Serialized cache entry built by cacheModule (header plus module data); null until a module
     * has been cached on this request object.
     */
    protected byte[] dmContent;

    @Override
    public String getCacheKey() {
        StringBuffer key = new StringBuffer();
        if (type == 380) {
            key.append("datamodule.report.[");
            key.append(getCategoryName());
            key.append("].[");
            key.append(getItemName());
            key.append("].[");
            // Web-service requests share one fixed segment instead of a fetch-mode name, so they
            // never collide with viewer requests for the same item.
            if ("XML".equals(getServiceType())) {
                key.append("WEBSERVICE");
            } else {
                // Fetch modes are numbered from 16, so mode 16 maps to index 0 and mode 17 to
                // index 1 of the name table.
                key.append(DMConst.fetch_type_name[getFetchMode() - 16]);
            }
            key.append("]");
            // Parameters are appended in arrival order, so the same values sent in a different
            // order produce a different key and a separate cache entry.
            for (int i = 0; i < params.length; i++) {
                key.append(".[");
                key.append(params[i].name);
                key.append("=");
                key.append(params[i].value);
                key.append("]");
            }
            // Row limits are part of the key because a module capped at fewer rows must not be
            // served to a request asking for more.
            for (int i = 0; i < maxRows.length; i++) {
                key.append(".[");
                key.append(maxRows[i].GetSetName());
                key.append("=");
                key.append(maxRows[i].GetMaxRow());
                key.append("]");
            }
            // Invalid data-set names are appended without brackets, one ".name" segment per entry.
            for (int i = 0; i < invalidDataSet.length; i++) {
                key.append(".");
                key.append(invalidDataSet[i]);
            }

        } else if (type == 383) {
            key.append("datamodule.application.[");
            key.append(getCategoryName());
            key.append("].[");
            key.append(getItemName());
            key.append("].[");
            key.append(dataSetName);
            key.append("].[");
            key.append(dataSetNo);
            key.append("].[");
            if ("XML".equals(getServiceType())) {
                key.append("WEBSERVICE");
            } else {
                key.append(DMConst.fetch_type_name[getFetchMode() - 16]);
            }
            key.append("]");
            for (int i = 0; i < params.length; i++) {
                key.append(".[");
                key.append(params[i].name);
                key.append("=");
                key.append(params[i].value);
                key.append("]");
            }
            for (int i = 0; i < maxRows.length; i++) {
                key.append(".[");
                key.append(maxRows[i].GetSetName());
                key.append("=");
                key.append(maxRows[i].GetMaxRow());
                key.append("]");
            }
            // Each master parameter list contributes its toString() form, so its content decides
            // whether two requests share an entry.
            for (int i = 0; i < mpl.length; i++) {
                key.append(".");
                key.append(mpl[i].toString());
            }
        }
        return key.toString();
    }

    @Override
    public byte[] getCacheObject() {
        // Returns the entry cacheModule serialized; null if no module has been cached yet on this
        // object.
        return dmContent;
    }

    /**
     * Session ids reported by the last module served, refreshed by each fill, stream, cached and
     * scheduled path.
     */
    Vector dbSessionIds = null;

    @Override
    public String getDBSessionIDList() {
        String strDBSessionIDList = "";
        if (dbSessionIds != null) {
            int listSize = dbSessionIds.size();
            if (listSize > 0) {
                strDBSessionIDList = "" + (String) dbSessionIds.elementAt(0);
                for (int i = 1; i < listSize; i++) {
                    strDBSessionIDList += "," + (String) dbSessionIds.elementAt(i);
                }
            }
        }
        return strDBSessionIDList;
    }

    /**
     * Closes and cleans up any module still held by the response before a fresh one is loaded, so
     * its resources are not kept alive.
     */
    private void closeDataModule() throws IOException {
        IDataModule dm = responseDataModule.getDataModule();
        if (dm != null) {
            dm.Close();
            dm.CleanUp();
        }
    }

    @Override
    protected void sendCachedData(byte[] data) throws OZCPException {
        if (outputStarted) {
            return;
        }
        IDataModule dm = null;
        try {
            int cachedType;
            OZDataInputStream dis = new OZDataInputStream(new ByteArrayInputStream(data));
            cachedType = dis.readInt();
            int fetchModelTemp = dis.readInt();
            String strTempFileName = dis.readUTF2();

            if (forceRefresh) {
                if (!strTempFileName.equals("")) {
                }
            }

            // Types are copied into the response before any write so the common header written
            // below carries the current request's values.
            responseDataModule.setDmType(getDmType());
            responseDataModule.setFetchMode(getFetchMode());

            // A mode 17 entry is rebuilt into an in-memory module, and responseDataModule.write
            // sends it later; every other mode copies the cached rows directly onto the output
            // after the common header.
            if (fetchModelTemp == 17) {
                dm = IDataModuleFactory.GetInstance(cachedType, strTempFileName);
                // On a forced refresh the module object is created from the entry but not
                // populated from it.
                if (!forceRefresh) {
                    dm.ReadCachedData(dis, cachedType);
                }
            } else {
                dm = IDataModuleFactory.GetInstance(cachedType, strTempFileName);

                if (!outputStarted && !forceRefresh) {
                    initResponse();
                    responseDataModule.WriteDMCommon(this.outputStream);

                    OZDataInputStream innerDis = null;
                    // An empty file name means the module data follows in the entry itself;
                    // otherwise it is read from the backing file recorded in the header.
                    if (StringUtil2.isEmpty(strTempFileName)) {
                        dm.SetCachedDataStream(dis);
                    } else {
                        innerDis = new OZDataInputStream(new FileInputStream(strTempFileName));
                        dm.SetCachedDataStream(innerDis);
                    }
                    OZDataOutputStream oStream = this.outputStream;

                    // If the compressing wrapper cannot be built, the error is only logged and the
                    // cached rows go out uncompressed on the raw stream.
                    if (getCompress()) {
                        try {
                            oStream = new OZDataOutputStream(new CompressedOutputStream(this.outputStream));
                        } catch (IOException e) {
                            cat.error("can not create ZIP Stream", e);
                        }
                    }
                    dm.WriteCachedDataToOutputStream(oStream);
                    // The file stream is closed right after the copy so the backing file is not
                    // kept open.
                    if (null != innerDis) {
                        innerDis.close();
                        innerDis = null;
                    }
                }
            }
            dis.close();
            dis = null;
            // Flushing pushes whatever was copied to the client before the module is stored in the
            // response.
            this.outputStream.flush();
        } catch (IOException ex) {
            cat.error("Error occured during loading cached DataModule", ex);
            throw new OZCPException(ex.getMessage());
        }
        // The module is kept in the response even when its rows were already streamed, so
        // closeDataModule can release it on a later request.
        responseDataModule.setDataModule(dm);

        dbSessionIds = dm.getDBSessionIDList();
    }

    /**
     * Serves a type 382 or 384 request from a scheduled-module file. The one-element array works
     * as an out parameter through which readDataModule returns the file's last-modified time. It
     * always returns true; a ManagerException becomes ScheduledDataException 15001003.
     */
    protected boolean trySDMResponse(String strFilePath) throws ScheduledDataException {

        try {
            ScheduledDataManager sdm = null;
            sdm = ScheduledDataManager.getInstance();

            long lastModifiedTime[] = {0};
            IDataModule dm = sdm.readDataModule(strFilePath, lastModifiedTime);

            responseDataModule.setDataModule(dm);
            responseDataModule.setModifiedTime(lastModifiedTime[0]);
            responseDataModule.setLoaclCacheKey(getLoaclCacheKey());
            responseDataModule.setLoaclCacheLength(nLoaclCacheLength);

            // The client's cached length is echoed only when its recorded time equals the file's
            // time. Example: length 500 and time T with file time T keeps 500; any other file time
            // sends 0, telling the client its copy is stale.
            if (nLoaclCacheLength != 0) {
                if (lastModifiedTime[0] != LoaclCacheModifiedTime) {
                    responseDataModule.setLoaclCacheLength(0);
                }
            }

            // The read can return null, so session ids are taken only from a real module.
            if (dm != null) {
                dbSessionIds = dm.getDBSessionIDList();
            }

            cat.debug("Hit ScheduledDataModule");
            return true;
        } catch (ManagerException e) {
            String msg = "can't get srmgnr.properties info.";
            cat.error(msg);
            throw new ScheduledDataException(15001003, msg);
        }
    }

    /**
     * Looks up a scheduled module by category, item and parameters; returns false when none
     * matches. A ScheduledDataException is logged and rethrown as is, and any other exception is
     * wrapped with code 15001000.
     */
    protected boolean trySDMResponse(String strCategory, String strItem, Parameter[] params)
            throws ScheduledDataException {
        boolean ret = false;
        try {
            IDataModule dm =
                    ScheduledDataManager.getInstance().findDataModule(strCategory, strItem, params);
            if (dm != null) {
                responseDataModule.setDataModule(dm);
                dbSessionIds = dm.getDBSessionIDList();
                ret = true;
            }
        } catch (ManagerException e) {
            String msg = "can't get srmgnr.properties info.";
            cat.error(msg);
            throw new ScheduledDataException(15001003, msg);
        } catch (ScheduledDataException sdmEx) {
            cat.error(sdmEx.getMessage());
            throw sdmEx;
        } catch (Exception e) {
            cat.error(e.getMessage());
            throw new ScheduledDataException(15001000,
                    "Unknown Error occured : " + e.getMessage());
        }
        return ret;
    }

    @Override
    public void read(OZDataInputStream isource) throws IOException, OZCPException {
        try {
            OZDataInputStream stream = isource;

            // The environment is read first because the client version it carries decides which
            // optional fields follow.
            env.read(stream);

            setType(stream.readInt());


            switch (type) {
                case 380:
                    setItemName(stream.readString());
                    setItemType(stream.readInt());
                    setCategoryName(stream.readString());
                    forceRefresh = stream.readBoolean();
                    doCompress = stream.readBoolean();
                    // Only newer clients send the modified-since text. The ".999" suffix lets the
                    // millisecond pattern parse second-precision text and places the value at the
                    // last millisecond of that second; empty or unparseable text gives 0.
                    if (env.getCPYourVersion() >= 20140527) {
                        String temp = stream.readString();
                        if (StringUtil2.isEmpty(temp)) {
                            modifiedSince = 0;
                        } else {
                            try {
                                modifiedSince = dateFormat.parse(temp + ".999").getTime();
                            } catch (ParseException e) {
                                modifiedSince = 0;
                            }
                        }
                    } else {
                        modifiedSince = 0;
                    }
                    int count;
                    OZDataInputStream inner = null;

                    // When the client is new enough and asked for compression, only the parameter
                    // block is compressed; the fields after it are read from the outer stream
                    // again.
                    if (env.getCPYourVersion() >= 20110224 && doCompress) {
                        inner = new OZDataInputStream(StreamUtil.decompress(stream));
                        count = inner.readInt();
                        // A negative count is rejected before the array is allocated, turning a
                        // malformed body into an IOException.
                        if (count < 0) {
                            throw new IOException("Negative count of OZ parameter");
                        }
                        String tempValue = null;
                        params = new Parameter[count];
                        for (int i = 0; i < count; i++) {
                            params[i] = new Parameter();
                            params[i].name = inner.readString();
                            tempValue = inner.readString();
                            // The prefix test is case-insensitive. A value starting with
                            // "[encryptedforserver].[utf-8]." has the rest decrypted with
                            // decryptUtf8, one with only "[encryptedforserver]." uses decrypt, and
                            // every other value is kept as sent. Example:
                            // "[EncryptedForServer].abc" is replaced by decrypt("abc").
                            if (tempValue.toLowerCase().startsWith("[encryptedforserver].")) {
                                if (tempValue.toLowerCase().startsWith(
                                        "[encryptedforserver].[utf-8].")) {
                                    tempValue =
                                            Crypto.decryptUtf8(
                                                    tempValue.substring("[encryptedforserver].[utf-8].".length()),
                                                    true);
                                } else {
                                    tempValue =
                                            Crypto.decrypt(tempValue.substring("[encryptedforserver]."
                                                    .length()));
                                }
                            }
                            params[i].value = tempValue;
                        }
                    } else {
                        // Uncompressed or older-client variant of the same parameter loop, reading
                        // straight from the outer stream.
                        count = stream.readInt();
                        if (count < 0) {
                            throw new IOException("Negative count of OZ parameter");
                        }
                        String tempValue = null;
                        params = new Parameter[count];
                        for (int i = 0; i < count; i++) {
                            params[i] = new Parameter();
                            params[i].name = stream.readString();
                            tempValue = stream.readString();
                            if (tempValue.toLowerCase().startsWith("[encryptedforserver].")) {
                                if (tempValue.toLowerCase().startsWith(
                                        "[encryptedforserver].[utf-8].")) {
                                    tempValue =
                                            Crypto.decryptUtf8(
                                                    tempValue.substring("[encryptedforserver].[utf-8].".length()),
                                                    true);
                                } else {
                                    tempValue =
                                            Crypto.decrypt(tempValue.substring("[encryptedforserver]."
                                                    .length()));
                                }
                            }
                            params[i].value = tempValue;
                        }
                    }
                    // After the parameters come the client module type, the server cache type, the
                    // fetch mode, the invalid data-set names and the per-set row limits, in that
                    // order.
                    setDmType(stream.readInt());
                    setCachedDMType(stream.readInt());
                    setFetchMode(stream.readInt());
                    invalidDataSet = new String[stream.readInt()];
                    for (int i = 0; i < invalidDataSet.length; i++) {
                        invalidDataSet[i] = stream.readString();
                    }
                    // Each row-limit entry reads its own fields, so the count prefix alone tells
                    // how many entries follow.
                    maxRows = new MaxRowsOfSet[stream.readInt()];
                    for (int i = 0; i < maxRows.length; i++) {
                        maxRows[i] = new MaxRowsOfSet();
                        maxRows[i].Read(stream);
                    }
                    // Builds a readable summary of the request in "label;value" pairs separated by
                    // commas, with parameters as [name=value].
                    serviceParameter.append("item name;");
                    serviceParameter.append(itemName);
                    serviceParameter.append(",item type;");
                    serviceParameter.append(itemType);
                    serviceParameter.append(",category name;");
                    serviceParameter.append(categoryName);
                    serviceParameter.append(",force refresh;");
                    serviceParameter.append(forceRefresh);
                    serviceParameter.append(",Compress;");
                    serviceParameter.append(doCompress);
                    serviceParameter.append(",data module type;");
                    serviceParameter.append(dmType);
                    serviceParameter.append(",fetch mode;");
                    serviceParameter.append(fetchMode);

                    serviceParameter.append(",invalid DataSet;");
                    serviceParameter.append("String::" + invalidDataSet.length);
                    serviceParameter.append(",OZParam;");
                    // The loop uses count rather than params.length; both are equal because params
                    // was allocated with count entries.
                    for (int i = 0; i < count; i++) {
                        serviceParameter.append("[" + params[i].name + "=");
                        serviceParameter.append(params[i].value + "]");
                    }
                    break;

                // Default-parameter requests send a numeric category id instead of a name; the
                // category name appended to the summary is whatever was set before, because
                // fetchMessage resolves the name from the id only later.
                case 381:
                    setItemName(stream.readString());
                    setItemType(stream.readInt());
                    setCategoryId(stream.readInt());

                    serviceParameter.append("item name;");
                    serviceParameter.append(itemName);
                    serviceParameter.append(",item type;");
                    serviceParameter.append(itemType);
                    serviceParameter.append(",category name;");
                    serviceParameter.append(categoryName);
                    break;

                case 382:
                    setItemName(stream.readString());
                    setItemType(stream.readInt());
                    setCategoryName(stream.readString());

                    // The compression flag is present only from clients at or above this version;
                    // older clients leave doCompress unchanged.
                    if (env.getCPYourVersion() >= 20050126) {
                        doCompress = stream.readBoolean();
                    }

                    serviceParameter.append("item name;");
                    serviceParameter.append(itemName);
                    serviceParameter.append(",item type;");
                    serviceParameter.append(itemType);
                    serviceParameter.append(",category name;");
                    serviceParameter.append(categoryName);
                    break;

                // Application data-set requests follow the report layout without modified-since
                // and invalid sets, and add the data-set name, data-set number and master
                // parameter lists.
                case 383:
                    setItemName(stream.readString());
                    setItemType(stream.readInt());
                    setCategoryName(stream.readString());
                    forceRefresh = stream.readBoolean();
                    doCompress = stream.readBoolean();
                    int countApp;
                    OZDataInputStream inner_app = null;

                    // Same conditional compression of the parameter block as in the report case.
                    if (env.getCPYourVersion() >= 20110224 && doCompress) {
                        inner_app = new OZDataInputStream(StreamUtil.decompress(stream));
                        countApp = inner_app.readInt();
                        if (countApp < 0) {
                            throw new IOException("Negative count of OZ parameter");
                        }
                        String tempValue = null;
                        params = new Parameter[countApp];
                        for (int i = 0; i < countApp; i++) {
                            params[i] = new Parameter();
                            params[i].name = inner_app.readString();
                            tempValue = inner_app.readString();
                            if (tempValue.toLowerCase().startsWith("[encryptedforserver].")) {
                                if (tempValue.toLowerCase().startsWith(
                                        "[encryptedforserver].[utf-8].")) {
                                    tempValue =
                                            Crypto.decryptUtf8(
                                                    tempValue.substring("[encryptedforserver].[utf-8].".length()),
                                                    true);
                                } else {
                                    tempValue =
                                            Crypto.decrypt(tempValue.substring("[encryptedforserver]."
                                                    .length()));
                                }
                            }
                            params[i].value = tempValue;
                        }
                    } else {
                        countApp = stream.readInt();
                        if (countApp < 0) {
                            throw new IOException("Negative count of OZ parameter");
                        }
                        String tempValue = null;
                        params = new Parameter[countApp];
                        for (int i = 0; i < countApp; i++) {
                            params[i] = new Parameter();
                            params[i].name = stream.readString();
                            tempValue = stream.readString();
                            if (tempValue.toLowerCase().startsWith("[encryptedforserver].")) {
                                if (tempValue.toLowerCase().startsWith(
                                        "[encryptedforserver].[utf-8].")) {
                                    tempValue =
                                            Crypto.decryptUtf8(
                                                    tempValue.substring("[encryptedforserver].[utf-8].".length()),
                                                    true);
                                } else {
                                    tempValue =
                                            Crypto.decrypt(tempValue.substring("[encryptedforserver]."
                                                    .length()));
                                }
                            }
                            params[i].value = tempValue;
                        }
                    }
                    // Fields after the parameters, read from the outer stream.
                    setDmType(stream.readInt());
                    setCachedDMType(stream.readInt());
                    setFetchMode(stream.readInt());
                    setDataSetName(stream.readString());
                    setDataSetNo(stream.readInt());
                    int mplCnt = stream.readInt();
                    // The master parameter lists are read one by one, each through its own read
                    // method.
                    mpl = new MasterParamList[mplCnt];
                    if (mplCnt > 0) {
                        for (int index = 0; index < mplCnt; index++) {
                            mpl[index] = new MasterParamList();
                            mpl[index].read(stream);
                        }
                    }
                    // Row limits come last for this type, after the master parameter lists.
                    maxRows = new MaxRowsOfSet[stream.readInt()];
                    for (int i = 0; i < maxRows.length; i++) {
                        maxRows[i] = new MaxRowsOfSet();
                        maxRows[i].Read(stream);
                    }

                    serviceParameter.append("item name;");
                    serviceParameter.append(itemName);
                    serviceParameter.append(",item type;");
                    serviceParameter.append(itemType);
                    serviceParameter.append(",category name;");
                    serviceParameter.append(categoryName);
                    serviceParameter.append(",force refresh;");
                    serviceParameter.append(forceRefresh);
                    serviceParameter.append(",Compress;");
                    serviceParameter.append(doCompress);
                    serviceParameter.append(",data module type;");
                    serviceParameter.append(dmType);
                    serviceParameter.append(",fetch mode;");
                    serviceParameter.append(fetchMode);

                    serviceParameter.append(",invalid DataSet;");
                    // Type 383 never reads invalidDataSet, so it may still be null here and is
                    // reported as a count of 0.
                    if (invalidDataSet == null) {
                        serviceParameter.append("String::" + 0);
                    } else {
                        serviceParameter.append("String::" + invalidDataSet.length);
                    }
                    serviceParameter.append(",OZParam;");
                    for (int i = 0; i < countApp; i++) {
                        serviceParameter.append("[" + params[i].name + "=");
                        serviceParameter.append(params[i].value + "]");
                    }
                    serviceParameter.append(",dataset name;");
                    serviceParameter.append(dataSetName);
                    serviceParameter.append(",dataset number;");
                    serviceParameter.append(dataSetNo);
                    serviceParameter.append(",master parameter;");
                    for (int index = 0; index < mplCnt; index++) {
                        serviceParameter.append(mpl[index].toString());
                    }
                    break;

                // Scheduled-module request that also carries the client's local cache key, length
                // and modification time, later compared in trySDMResponse.
                case 384:
                    setItemName(stream.readString());
                    setItemType(stream.readInt());
                    setCategoryName(stream.readString());

                    doCompress = stream.readBoolean();

                    setLoaclCacheKey(stream.readString());
                    nLoaclCacheLength = stream.readInt();
                    LoaclCacheModifiedTime = stream.readLong();

                    serviceParameter.append("item name;");
                    serviceParameter.append(itemName);
                    serviceParameter.append(",item type;");
                    serviceParameter.append(itemType);
                    serviceParameter.append(",category name;");
                    serviceParameter.append(categoryName);
                    break;

                // Data-set info requests carry only item and category; refresh is forced on and
                // compression off without reading flags from the stream.
                case 389:
                    setItemName(stream.readString());
                    setCategoryName(stream.readString());
                    forceRefresh = true;
                    doCompress = false;
                    serviceParameter.append("item name;");
                    serviceParameter.append(itemName);
                    serviceParameter.append(",category name;");
                    serviceParameter.append(categoryName);
                    break;

                // Unknown types consume nothing further; fetchMessage rejects them with code
                // 10903000.
                default:
            }

        } catch (IOException ioe) {
            // IO failures are logged here and rethrown unchanged to the caller.
            cat.error("Error occured during reading Message via network", ioe);
            throw ioe;
        }

    }

    /**
     * Stores a freshly built module in the shared cache. Hidden sets are cleaned first so they are
     * never serialized. With caching off it only releases or flags the module and returns;
     * otherwise it records the backing file, serializes the entry and hands it on through
     * registerResponseToCacheAndSend.
     */
    private void cacheModule(IDataModule dm) throws OZBindException {
        dm.CleanUpHiddenSet();
        try {
            if (useCache == false) {
                // A streamed file module is closed and cleaned up at once since it will not be
                // reused; any other module is kept but the response is marked as not to be cached.
                if (fetchMode == 16 && dm instanceof IFileDataModule) {
                    IFileDataModule pdm = (IFileDataModule) dm;
                    pdm.Close();
                    pdm.CleanUp();
                } else {
                    responseDataModule.SetInvalidCaching(true);
                }
                return;
            }
        } catch (Exception e) {
            cat.error("error: ", e);
        }
        // Registering the file first deletes the previous file under this key, so a rebuilt key
        // never leaves its old file behind.
        registerCacheFile(dm);

        if (!useCache) {
            return;
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OZDataOutputStream dos = new OZDataOutputStream(bos);

            // cache entry header: module kind, fetch mode, backing file name
            if (cachedDMType == 32) {
                dos.writeInt(1);
            } else
            {
                dos.writeInt(3);
            }
            dos.writeInt(fetchMode);
            // Cache type 32 stores no file name, so a reader takes its data from the entry itself;
            // other types are cast to a file module and record the file the rows live in.
            if (cachedDMType == 32) {
                dos.writeUTF2("");
            } else {
                IFileDataModule filedm = (IFileDataModule) dm;
                // Mode 17 records the module's file name and every other mode the run-time file
                // name, matching what registerCacheFile stores in cacheFileNames.
                dos.writeUTF2(17 == fetchMode ? filedm.GetFileName() : filedm
                        .GetRTFileName());
            }
            dm.WriteCachedData(dos, fetchMode);
            dos.flush();
            dmContent = bos.toByteArray();
            registerResponseToCacheAndSend();
            return;
        } catch (Exception ce) {
            // Any failure while serializing or registering, including a failed file-module cast,
            // is turned into a protocol exception.
            throw CPExceptionFactory.create(ce.getMessage());
        }

    }

    private void initResponse() {
        // Copies the environment and request flags into the response and clears its module, so a
        // module from an earlier use of this object is not written again.
        translateEnv(responseDataModule.getEnvironment());
        responseDataModule.setCompress(getCompress());
        responseDataModule.setDmType(getDmType());
        responseDataModule.setFetchMode(getFetchMode());
        responseDataModule.setDataModule(null);
    }

    /**
     * Mode 17 path: the module is filled entirely in memory and kept in the response for the final
     * write, then cached. Outside bare stand-alone mode the pool is wrapped in a StoredPoolManager
     * whose connections are all released in finally, even when binding fails.
     */
    private void fillDataModule(OZDataModule dm, OZDataOutputStream stream)
            throws OZBindException, OZRepositoryException {
        IDataModule cacheDm = null;
        outputStarted = true;
        dm.SetMaxRows(this.maxRows);
        DBConnectionManager pm = null;

        if (OZServer.isBareStandAlone == true) {
            pm = PoolManager.getInstance(null, null);
        } else {
            pm = new StoredPoolManager(PoolManager.getInstance(null, null));
        }

        try {
            // Builds the bound module from the request parameters, excluding the invalid data sets
            // the client named.
            cacheDm = dm.getBCDataModule(pm, getParameters(null), getInvalidDataSetList());
            // The module is given a fixed address under which it is filled and later serialized.
            cacheDm.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
            cacheDm.FillUp();
            cat.info("Making DataModule is successfully completed: [" + getItemName() + "]");

            responseDataModule.setDmType(getDmType());
            responseDataModule.setFetchMode(getFetchMode());
            responseDataModule.setDataModule(cacheDm);
            dbSessionIds = cacheDm.getDBSessionIDList();
            // Caching runs only after the response holds the module, so a caching failure still
            // leaves the module in the response.
            cacheModule(cacheDm);
        } finally {
            if (pm != null && OZServer.isBareStandAlone == false) {
                ((StoredPoolManager) pm).releaseAll();
            }
        }
    }

    /**
     * Mode 16 path: writes the response header, then lets getBCDataModule push rows to the client
     * while it fetches them, and caches the result afterwards.
     */
    private void streamDataModule(OZDataModule dm, OZDataOutputStream stream) throws OZBindException,
            OZRepositoryException {
        IDataModule cacheDm = null;
        outputStarted = true;

        try {
            responseDataModule.WriteDMCommon(stream);
        } catch (IOException e) {
            cat.error("Exception occured during fetching", e);
            throw CPExceptionFactory.createWithDetail(10101014, null, e.getMessage());
        }

        // Buffer size for the chunked or compressed stream: 0 means the global DataBindInfo
        // default, and a value under 256 is raised to 256. Examples: 100 becomes 256, 4096 stays
        // 4096.
        int writeBufferLength = dm.getConcurrentFetchSize();
        if (0 == writeBufferLength) {
            writeBufferLength = DataBindInfo.getConcurrentFetchSize();
        } else if (writeBufferLength < 256) {
            writeBufferLength = 256;
        }
        cat.debug("CONCURRENT_FETCH_SIZE :" + writeBufferLength);

        OZDataOutputStream oStream = null;
        if (getCompress()) {
            try {
                oStream = new OZDataOutputStream(new CompressedOutputStream(stream, writeBufferLength));
            } catch (IOException e) {
                cat.error("can not create ZIP Stream", e);
            }
        } else {
            // Without compression the rows are framed by a chunked stream of the same buffer size.
            oStream = new OZDataOutputStream(new ChunkedOutputStream(stream, writeBufferLength));
        }

        // Row limits must be set before binding, since binding is what fetches and writes the
        // rows.
        dm.SetMaxRows(this.maxRows);

        try {
            // With caching off the module is told not to keep its run-time data for reuse.
            if (useCache == false) {
                dm.SetRTNotCaching(true);
            }
        } catch (Exception e) {
            cat.error("error: ", e);
        }
        DBConnectionManager pm = null;

        if (OZServer.isBareStandAlone == true) {
            pm = PoolManager.getInstance(null, null);
        } else {
            pm = new StoredPoolManager(PoolManager.getInstance(null, null));
        }

        try {

            // Passing the output stream makes binding write rows as they are fetched, so the
            // client receives data before the module is complete.
            cacheDm = dm.getBCDataModule(pm, getParameters(null), getInvalidDataSetList(), oStream);

            try {
                dbSessionIds = cacheDm.getDBSessionIDList();
                // The flush pushes the last partly filled buffer; failure is reported with code
                // 10101002.
                oStream.flush();
            } catch (IOException e) {
                cat.error("Exception occured during fetching", e);
                throw CPExceptionFactory.createWithDetail(10101002, null, e.getMessage());
            }

            try {
                // The module is closed after the final flush and before caching; a close failure
                // is raised as a protocol exception.
                cacheDm.Close();
            } catch (IOException e) {
                cat.error("Exception occured during fetching", e);
                throw CPExceptionFactory.create(e.getMessage());
            }

            cat.info("Making DataModule is successfully completed [" + getItemName() + "]");

            cacheModule(cacheDm);
        } finally {
            if (pm != null && OZServer.isBareStandAlone == false) {
                ((StoredPoolManager) pm).releaseAll();
            }
        }
    }

    /**
     * Mode 17 path for application requests: binds a single named data set with its number, master
     * parameter lists and the given parameters, then keeps it in the response and caches it.
     */
    private void fillDataModuleWithParams(OZDataModule dm, OZDataOutputStream stream,
            Parameter[] params) throws OZBindException, OZRepositoryException {
        IDataModule cacheDm = null;
        outputStarted = true;
        dm.SetMaxRows(this.maxRows);
        DBConnectionManager pm = null;

        if (OZServer.isBareStandAlone == true) {
            pm = PoolManager.getInstance(null, null);
        } else {
            pm = new StoredPoolManager(PoolManager.getInstance(null, null));
        }

        try {
            cacheDm =
                    dm.getBCDataModule(pm, getDataSetName(), getDataSetNo(), getMasterParamList(),
                            params);
            cacheDm.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
            cacheDm.FillUp();
            cat.info("Making DataModule is successfully completed: [" + getDataSetName() + "]");

            responseDataModule.setDmType(getDmType());
            responseDataModule.setFetchMode(getFetchMode());
            responseDataModule.setDataModule(cacheDm);
            dbSessionIds = cacheDm.getDBSessionIDList();
            cacheModule(cacheDm);
        } finally {
            if (pm != null && OZServer.isBareStandAlone == false) {
                ((StoredPoolManager) pm).releaseAll();
            }
        }
    }

    /**
     * Mode 16 path for application requests, streaming the rows of one named data set.
     */
    private void streamDataModuleWithParams(OZDataModule dm, OZDataOutputStream stream,
            Parameter[] params) throws OZBindException, OZRepositoryException {
        IDataModule cacheDm = null;
        outputStarted = true;

        try {
            responseDataModule.WriteDMCommon(stream);
        } catch (IOException e) {
            cat.error("Exception occured during fetching", e);
            throw CPExceptionFactory.createWithDetail(10101014, null, e.getMessage());
        }

        // The fetch size comes from the requested data set rather than the whole module, with the
        // same 0 and 256 rules as streamDataModule.
        int writeBufferLength = dm.getDataSet(getDataSetName()).getConcurrentFetchSize();
        if (0 == writeBufferLength) {
            writeBufferLength = DataBindInfo.getConcurrentFetchSize();
        } else if (writeBufferLength < 256) {
            writeBufferLength = 256;
        }
        cat.debug("CONCURRENT_FETCH_SIZE :" + writeBufferLength);

        OZDataOutputStream oStream = null;

        if (getCompress()) {
            try {
                oStream = new OZDataOutputStream(new CompressedOutputStream(stream, writeBufferLength));
            } catch (IOException e) {
                cat.error("can not create ZIP Stream", e);
            }
        } else {
            oStream = new OZDataOutputStream(new ChunkedOutputStream(stream, writeBufferLength));
        }

        dm.SetMaxRows(this.maxRows);

        try {
            if (useCache == false) {
                dm.SetRTNotCaching(true);
            }
        } catch (Exception e) {
            cat.error("error: ", e);
        }
        DBConnectionManager pm = null;

        if (OZServer.isBareStandAlone == true) {
            pm = PoolManager.getInstance(null, null);
        } else {
            pm = new StoredPoolManager(PoolManager.getInstance(null, null));
        }

        try {
            cacheDm =
                    dm.getBCDataModule(pm, getDataSetName(), getDataSetNo(), getMasterParamList(),
                            params, oStream);
            try {
                dbSessionIds = cacheDm.getDBSessionIDList();
                oStream.flush();
            } catch (IOException e) {
                cat.error("Exception occured during fetching", e);
                throw CPExceptionFactory.createWithDetail(10101002, null, e.getMessage());
            }

            // Unlike streamDataModule, a close failure here is only logged and the method goes on
            // to caching.
            try {
                cacheDm.Close();
            } catch (IOException e) {
                cat.error("Exception occured during fetching", e);
            }

            cat.info("Making DataModule is successfully completed: [" + getDataSetName() + "]");
            cacheModule(cacheDm);
        } finally {
            if (pm != null && OZServer.isBareStandAlone == false) {
                ((StoredPoolManager) pm).releaseAll();
            }
        }
    }

    /**
     * Deletes the file previously recorded for the current key, then records the new module's
     * file: the run-time file in mode 16, the regular file in every other mode. Modules that are
     * not file modules are not recorded.
     */
    private synchronized void registerCacheFile(IDataModule dm) {
        deleteCacheFile(cacheKey);
        if (dm instanceof IFileDataModule) {
            String cacheFileName = "";
            if (getFetchMode() == 16) {
                cacheFileName = ((IFileDataModule) dm).GetRTFileName();
            } else {
                cacheFileName = ((IFileDataModule) dm).GetFileName();
            }
            cacheFileNames.put(cacheKey, cacheFileName);
            // In mode 16 the regular file is cleaned up right away because only the run-time file
            // is recorded; failures of that cleanup are ignored.
            if (getFetchMode() == 16) {
                try {
                    ((IFileDataModule) dm).CleanUp(((IFileDataModule) dm).GetFileName());
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Removes the file recorded for a key; cache type 32 keeps no files, so it returns at once. A
     * missing entry or file does nothing, and a failed delete is only logged.
     */
    private synchronized void deleteCacheFile(String key) {
        try {
            if (getCachedDMType() == 32) {
                return;
            }

            String cacheFileName = (String) cacheFileNames.get(key);
            if (cacheFileName == null) {
                return;
            }
            File cacheFile = new File(cacheFileName);
            if (cacheFile.exists()) {
                if (!cacheFile.delete()) {
                    cat.debug("[warn]: Fail to delete " + cacheFileName);
                } else {
                    cat.debug(cacheFileName + " is deleted");
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Sets up caching for this request from the key's state: -1 turns caching off, 0 marks this
     * request as binding the key, and any other value means an entry may exist.
     */
    private String acquireCacheBinding() throws OZCPException {
        cacheKey = getCacheKey();
        int cacheState = hasValidCacheKey(cacheKey);
        if (cacheState == -1) {
            useCache = false;
        } else if (cacheState == 0) {
            cat.debug("cache key:[" + cacheKey + "]");
            insertCacheBindingState(cacheKey, 0);
        } else {
            cat.debug("cache key:[" + cacheKey + "]");
            // A forced refresh rebinds the key even when an entry exists.
            if (forceRefresh) {
                insertCacheBindingState(cacheKey, 0);
            } else {
                // another request is binding the same key: wait until it finishes or fails
                if (getCacheBindingState(cacheKey) == 0) {
                    // The loop has no limit: it polls until the state leaves 0, so the binding
                    // request must end by reaching state 1 or -1.
                    Sleeper sleeper = new Sleeper();
                    while (true) {
                        int state = getCacheBindingState(cacheKey);
                        if (state == 1
                                || state == -1) {
                            break;
                        }
                        sleeper.Sleep();
                    }
                }
            }
        }
        return cacheKey;
    }

    /**
     * Sends an error inside an already started mode 16 response, where the client is reading the
     * data stream and a thrown exception would no longer reach it as a normal error reply. It
     * writes a marker byte, an int and the message class name, then the error code and text, and
     * closes the stream.
     */
    private void writeExceptionMessage(OZCPException ce, OZDataOutputStream output) {
        OZDataOutputStream ds = output;
        if (getCompress()) {
            try {
                // A compressed response needs the error compressed too; if the wrapper fails the
                // error goes out on the plain stream.
                ds = new OZDataOutputStream(new CompressedOutputStream(output));
            } catch (IOException e) {
                cat.error("can not create ZIP Stream");
            }
        }

        try {
            ds.writeByte(26);
            ds.writeInt(10001);
            ds.writeUTF2("oz.framework.cp.message.OZCPExceptionMessage");

            OZCPExceptionMessage om = new OZCPExceptionMessage(ce.getErrorCode(), ce.getMessage());

            int errorCode = om.getCode();
            String message = om.getMessage();
            ds.writeInt(errorCode);
            ds.writeUTF2(message);

            ds.flush();
        } catch (Exception e1) {
            cat.error("Exception Occured in Message Fetching[3]");
        }
        try {
            ds.close();
            ds = null;
        } catch (IOException e1) {
            cat.error("Exception Occured in Message Fetching[3]");
        }
    }

    /**
     * Wraps the item stream in the file-header reader for the given kind ("OZR" or "ODI") and
     * returns the stream that FetchHeader produces; any failure becomes an OZCPException carrying
     * the kind and the cause message.
     */
    private InputStream fetchFileHeader(InputStream is, String filePath) throws OZCPException {
        InputStream inputStream = null;
        try {
            OZCommonFileHeader commonFileHeader = new OZCommonFileHeader(filePath);
            inputStream = commonFileHeader.FetchHeader(is);
        } catch (Exception e) {
            throw new OZCPException("Error occured during file header fatching " + filePath + " :: "
                    + e.getMessage());
        }
        return inputStream;
    }

    @Override
    public void fetchMessage(OZDataOutputStream ostream, OZHttpServer server,
            OZHttpServletRequest req) throws OZCPException {
        responseDataModule.setServiceType(getServiceType());
        InputStream is = null;
        // A non-empty force-debug value is bound to the thread and switches this request to the
        // debug logger; finally unbinds it.
        if (!StringUtil2.isEmpty(getForceDebug())) {
            OZThreadLocal.set(getForceDebug());
            forceDebug.setPriority("FORCEDEBUG");
            cat = forceDebug;
        } else {
            cat = logCat;
        }
        // Local copy of the key so finally can delete the binding state even when the failure
        // happens later in this method.
        String cacheKey = null;

        try {
            cat.debug("Reading Message is successfully completed");
            this.outputStream = ostream;
            outputStarted = false;
            // State left by a previous use of this object is reset before a new request is served.
            useCache = true;

            cat.info("fetch DataModule start: [" + getItemName() + ", " + getDataSetName() + "]");
            cacheKey = acquireCacheBinding();
            OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();
            manager.getOZRepository().updateSesssionState(sID, 2);
            initResponse();

            OZSemaphore semaphore = null;
            // One semaphore per cache key, taken only when caching is on; the report and
            // application branches lock it around lookup and build.
            if (true == useCache) {
                semaphore = OZSemaphore.getInstance(cacheKey);
            }

            responseDataModule.setType(getType());
            switch (getType()) {

                case 382:

                    cat.debug("Function Type [ GET_USDM ]");

                    // Scheduled modules are served only when the scheduled-data manager is
                    // enabled; a missing file raises 15001004 and a disabled manager 15001003.
                    if (ScheduledDataManager.getInstance().isEnabled()) {
                        String itemPath = getCategoryName() + "/" + getItemName();
                        String sdmFilePath =
                                PathNormalizer.normalize(ScheduledDataManager.getInstance()
                                        .getSdmPath()
                                        + "/" + itemPath);
                        File f = new File(sdmFilePath);
                        if (!f.exists()) {
                            String msg = "SDM File not exist ::'" + itemPath + "'";
                            throw new ScheduledDataException(15001004, msg);
                        }
                        // The result of trySDMResponse is not checked because that overload always
                        // returns true or throws.
                        trySDMResponse(itemPath);
                    } else {
                        throw new ScheduledDataException(15001003,
                                "can't be supported because of the property of the srmngr.properties");
                    }
                    break;
                case 384:

                    cat.debug("Function Type [ GET_USDM ]");

                    // Same file check as type 382; trySDMResponse also applies the local-cache
                    // length and time read for this type.
                    if (ScheduledDataManager.getInstance().isEnabled()) {
                        String itemPath = getCategoryName() + "/" + getItemName();
                        String sdmFilePath =
                                PathNormalizer.normalize(ScheduledDataManager.getInstance()
                                        .getSdmPath()
                                        + "/" + itemPath);
                        File f = new File(sdmFilePath);
                        if (!f.exists()) {
                            String msg = "SDM File not exist ::'" + sdmFilePath + "'";
                            throw new ScheduledDataException(15001004, msg);
                        }
                        trySDMResponse(itemPath);
                    } else {
                        throw new ScheduledDataException(15001003,
                                "can't be supported because of the property of the srmngr.properties");
                    }
                    break;
                case 383:
                    cat.debug("Function Type [ GET_APPLICATION_DM ]");
                    OZDataModule tempAppds = null;

                    // Application data-set requests need the application license; without it they
                    // fail with 13001004.
                    if (false == resourceManager.m_isAPPLICATION) {
                        throw new OZCPException(13001004,
                                "Not allowed license type");
                    }

                    // The semaphore is held from lookup until the module is built or the cached
                    // entry is chosen, so a second request for the same key waits and then finds
                    // the first one's entry.
                    if (useCache) {
                        cat.debug("Waiting to lock semaphore");
                        semaphore.lock();
                        cat.debug("Locked semaphore");
                        cacheResult = CacheFrameworkManager.getInstance().lookup(this);
                    }
                    boolean useCachedApp = false;
                    try {
                        // With caching off the condition stops at useCache, so cacheResult is
                        // never dereferenced here.
                        if (useCache && !forceRefresh && cacheResult.isValid())
                        {
                            useCachedApp = true;
                        } else {
                            if (forceRefresh) {
                                cat.debug("Client wants fresh data module");
                            }
                            // The invalid-entry message needs a null check because cacheResult is
                            // not looked up when caching is off.
                            if (null != cacheResult && false == cacheResult.isValid()) {
                                cat.debug("Cached data module is invalid or absent");
                            }

                            closeDataModule();

                            DataModuleLoader loader = DataModuleLoaderFactory.getLoader(sID);
                            is =
                                    manager.getItem(sID, getCategoryName() + "/" + getItemName(),
                                            env.getViewerType());

                            tempAppds = loader.getDataModule(is, false);

                            if (req != null) {
                                tempAppds.setUseSession(true);

                                tempAppds.setSession(req.getSession(false));
                            }

                            tempAppds.setClientIP(getClientIP());
                            tempAppds.setUserID(getEnvironment().getUser());
                            tempAppds.setFetchType(getFetchMode());
                            tempAppds.setFetchUnit(getType());
                            tempAppds.setServerDMType(getCachedDMType());
                            tempAppds.setClientDMType(getDmType());
                            tempAppds.setCompress(getCompress());
                            tempAppds.setUseCache(useCache);

                            tempAppds.setServiceType(getServiceType());

                            tempAppds.setCacheType(getCachedDMType());
                            ((OZDataModuleImpl) tempAppds).ozHttpServer = server;
                            ((OZDataModuleImpl) tempAppds).ozHttpServletRequest = req;

                            Parameter[] appParams = getParameters(null);
                            tempAppds.setODIFilename(PathNormalizer.normalize(getCategoryName() + "/"
                                    + getItemName()));

                            // Mode 17 fills in memory and continues to the final write; every
                            // other mode streams rows straight to the output and returns, so the
                            // final write is skipped, though the finally blocks still run.
                            if (fetchMode == 17)
                            {
                                fillDataModuleWithParams(tempAppds, outputStream,
                                        appParams);
                            } else {
                                streamDataModuleWithParams(tempAppds, outputStream,
                                        appParams);
                                setServiceOK();
                                return;
                            }
                        }
                    } finally {
                        if (useCache) {
                            semaphore.unlock();
                            cat.debug("Unlocked semaphore");
                        }
                        // Runs even on failure; tempAppds stays null when the cached entry was
                        // used or loading failed before assignment.
                        setDBConns(tempAppds);
                    }
                    // Cached data is sent after the semaphore is released. In mode 16 the rows
                    // were copied directly onto the output, so the method returns; in mode 17 the
                    // rebuilt module goes out through the final write.
                    if (useCachedApp) {
                        sendCachedData(cacheResult.getData());
                        cat.debug("Success to try cached response");
                        if (getFetchMode() == 16) {
                            setServiceOK();
                            return;
                        }
                    }

                    break;

                case 380:
                    cat.debug(getTaskID() + "Function Type [ GET_DATAMODULE ]");

                    // viewer types 0x10 and 0x100000 need the application license, 1 and 0x10000 the report license
                    if (ResourceManager.m_isAPPLICATION == false
                            || ResourceManager.m_isREPORT == false) {
                        if ((env.getViewerType() & 0x10) == 0x10
                                || (env.getViewerType() & 0x100000) == 0x100000) {
                            if (!ResourceManager.m_isAPPLICATION) {
                                throw new OZCPException(13001004,
                                        "Not allowed license type");
                            }
                        } else if ((env.getViewerType() & 1) == 1
                                || (env.getViewerType() & 0x10000) == 0x10000) {
                            if (!ResourceManager.m_isREPORT)
                            {
                                throw new OZCPException(13001004,
                                        "Not allowed license type");
                            }
                        } else {
                            if (!(ResourceManager.m_isREPORT || ResourceManager.m_isAPPLICATION)) {
                                throw new OZCPException(13001004,
                                        "Not allowed license type");
                            }
                        }
                    }

                    // The HTTP request is given to the response only when the servlet parameter
                    // ozds.enable is present and non-empty.
                    if (req != null
                            && !StringUtil2.isEmpty(OZServlet.getServletParameter(req, "ozds.enable"))) {
                        responseDataModule.setHttpRequest(req);
                    }

                    boolean isExistInSDM = false;
                    // Scheduled modules are tried only in mode 17; a match skips the cache and the
                    // module build entirely.
                    boolean bHitSDM =
                            ScheduledDataManager.getInstance().isEnabled()
                                    && (fetchMode == 17);
                    if (bHitSDM) {
                        isExistInSDM =
                                trySDMResponse(getCategoryName(), getItemName(), getParameters(null));
                    }

                    OZDataModule tempds = null;
                    if (bHitSDM && isExistInSDM) {
                        cat.debug("Success to try ScheduledDateModule response");
                    } else {
                        // Same lock, lookup and build sequence as the application branch, but it
                        // loads the whole report module and passes modifiedSince to the
                        // repository.
                        if (useCache) {
                            cat.debug("Waiting to lock semaphore");
                            semaphore.lock();
                            cat.debug("Locked semaphore");

                            cacheResult = CacheFrameworkManager.getInstance().lookup(this);
                        }
                        boolean useCachedData = false;
                        try {
                            if (useCache && !forceRefresh && cacheResult.isValid())
                            {
                                useCachedData = true;
                            } else {
                                if (forceRefresh) {
                                    cat.debug("Client wants fresh data module");
                                }
                                if (null != cacheResult && false == cacheResult.isValid()) {
                                    cat.debug("Cached data module is invalid or absent");
                                }

                                closeDataModule();

                                DataModuleLoader loader = DataModuleLoaderFactory.getLoader(sID);
                                is =
                                        manager.getItem(sID, getCategoryName() + "/"
                                                + getItemName(), modifiedSince, env.getViewerType());
                                tempds = loader.getDataModule(is, false);

                                if (req != null) {
                                    tempds.setUseSession(true);
                                    tempds.setSession(req.getSession(false));
                                }
                                // The processor id is set only when the loader returned the
                                // implementation class.
                                if (tempds instanceof OZDataModuleImpl) {
                                    ((OZDataModuleImpl) tempds).setProcessorID(env.getProcessorID());
                                }

                                tempds.setClientIP(getClientIP());
                                tempds.setUserID(getEnvironment().getUser());
                                tempds.setFetchType(getFetchMode());
                                tempds.setFetchUnit(getType());
                                tempds.setServerDMType(getCachedDMType());
                                tempds.setClientDMType(getDmType());
                                tempds.setCompress(getCompress());
                                tempds.setUseCache(useCache);

                                tempds.setServiceType(getServiceType());

                                tempds.setCacheType(getCachedDMType());
                                ((OZDataModuleImpl) tempds).ozHttpServer = server;
                                ((OZDataModuleImpl) tempds).ozHttpServletRequest = req;
                                tempds.setODIFilename(PathNormalizer.normalize(getCategoryName() + "/"
                                        + getItemName()));
                                // Mode 17 keeps the filled module for the final write; mode 16
                                // streams and returns at once.
                                if (fetchMode == 17)
                                {
                                    fillDataModule(tempds, outputStream);
                                } else {
                                    streamDataModule(tempds, outputStream);
                                    setServiceOK();
                                    return;
                                }
                            }
                        } finally {
                            if (useCache) {
                                semaphore.unlock();
                                cat.debug("Unlocked semaphore");
                            }
                            setDBConns(tempds);
                        }
                        if (useCachedData) {
                            sendCachedData(cacheResult.getData());
                            cat.debug("Success to try cached response");
                        }
                    }
                    // After a cache hit or a scheduled match, mode 16 ends here without the final
                    // write, while mode 17 falls through to it.
                    if (getFetchMode() == 16) {
                        setServiceOK();
                        return;
                    }
                    break;

                case 381:
                    cat.debug("Function Type [ GET_DEFAULT_PARAMETER ]");
                    Vector tempParams = new Vector();
                    Parameter[] tempTxParam = null;
                    Parameter[] txParam = null;

                    UserParameterLoader txLoader = UserParameterLoaderFactory.getLoader();

                    // The request carried only a category id; it is turned into a name here before
                    // any repository path is built.
                    setCategoryName(OZCompatiblizer.getCategoryID(getCategoryId()));

                    // For a report item the parameters come from the report itself and then from
                    // the ODI file of each ODM entry it lists; each read opens a fresh repository
                    // stream through fetchFileHeader.
                    if (getItemType() == OZItemInfoImpl.ITEM_TYPE_OZR) {
                        tempTxParam =
                                txLoader.load(fetchFileHeader(manager.getItem(sID, getCategoryName() + "/"
                                        + getItemName(), env.getViewerType()), "OZR"));
                        for (int i = 0; i < tempTxParam.length; i++) {
                            tempParams.add(tempTxParam[i]);
                        }

                        oz.framework.odm.ODMInfo[] odmList =
                                new oz.framework.odm.ODMReader(getCategoryName(), getItemName()).parse(
                                        fetchFileHeader(manager.getItem(sID, getCategoryName() + "/"
                                                + getItemName(), env.getViewerType()), "OZR"))
                                        .getODMInfos();
                        for (int i = 0; i < odmList.length; i++) {
                            tempTxParam = null;
                            tempTxParam =
                                    txLoader.load(fetchFileHeader(manager.getItem(sID, odmList[i].getCategory() + "/"
                                            + odmList[i].getItemName(), env.getViewerType()), "ODI"));
                            for (int j = 0; j < tempTxParam.length; j++) {
                                tempParams.add(tempTxParam[j]);
                            }
                        }

                    } else if (getItemType() == OZItemInfoImpl.ITEM_TYPE_ODI) {
                        tempTxParam =
                                txLoader.load(fetchFileHeader(manager.getItem(sID, getCategoryName() + "/"
                                        + getItemName(), env.getViewerType()), "ODI"));
                        for (int i = 0; i < tempTxParam.length; i++) {
                            tempParams.add(tempTxParam[i]);
                        }
                    }

                    // The collected parameters are copied into an array in the order they were
                    // added.
                    txParam = new Parameter[tempParams.size()];
                    tempParams.copyInto(txParam);
                    responseDataModule.setParameters(txParam);
                    break;
                case 800:
                    cat.debug("Function Type [ GET_DM_VERSION ]");
                    // Only the streaming version is returned; no item is read.
                    responseDataModule.setDMVersion(oz.dm.VersionInfo.STREAMING);

                    break;

                case 389:
                    // Builds data-set descriptions for a report: FXData and DataService entries
                    // are described from the ODM information alone, and every other entry loads
                    // its .odi module and describes each data set in it.
                    oz.framework.odm.ODMReader odmInfo =
                            new oz.framework.odm.ODMReader(getCategoryName(), getItemName());
                    oz.framework.odm.ODMInfo[] odmInfoList =
                            odmInfo.parseDetailed(
                                    fetchFileHeader(manager.getItem(sID, getCategoryName() + "/"
                                            + getItemName(), env.getViewerType()), "OZR"), true,
                                    true).getODMInfos();
                    Vector infoList = new Vector();
                    OZDataSetInfo[] odsInfo = null;
                    for (int i = 0; i < odmInfoList.length; i++) {
                        if (odmInfoList[i].isFXData()) {
                            collectDataSetInfo(odmInfoList[i], infoList, "FXData");
                        } else if (odmInfoList[i].isDataService()) {
                            collectDataSetInfo(odmInfoList[i], infoList, "DataService");
                        } else {
                            OZDataModule ds = null;
                            InputStream is_odm = null;
                            try {
                                is_odm = null;
                                ds = null;
                                DataModuleLoader odi_loader = DataModuleLoaderFactory.getLoader(sID);
                                is_odm =
                                        manager.getItem(sID, odmInfoList[i].getCategory() + "/"
                                                + odmInfoList[i].getName() + ".odi",
                                                env.getViewerType());
                                ds = odi_loader.getDataModule(is_odm, false);
                                collectDataModuleInfo(odmInfoList[i], ds, infoList);

                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        // Each slot is cleared once handled so processed entries can be collected
                        // during a long loop.
                        odmInfoList[i] = null;
                    }

                    // The collected descriptions become the response's data-set info, in the order
                    // they were added.
                    odsInfo = new OZDataSetInfo[infoList.size()];
                    infoList.copyInto(odsInfo);
                    responseDataModule.setDataInfo(odsInfo);
                    break;

                default:
                    throw new OZCPException(10903000,
                            "Requested service is not supported in this version");
            }
            // Reached only by paths that did not return early: types 381, 800 and 389, scheduled
            // modules, and mode 17 report or application requests.
            responseDataModule.write(outputStream);
            setServiceOK();
            cat.debug("FrameworkRequestDataModule fetching process is completed");

        } catch (CacheFrameworkException ce) {
            cat.error("Cache related error", ce);
            OZCPException cpe = new OZCPException(ce.getErrorCode(), ce.getMessage());
            setServiceFail(ce.getErrorCode(), ce.getMessage(), StringUtil2.getStackTrace(ce));
            if (outputStarted && fetchMode == 16) {
                writeExceptionMessage(cpe, outputStream);
            } else {
                throw cpe;
            }
        } catch (OZBindException se) {
            cat.error("Bind Error occured during fetching", se);
            OZCPException cpe =
                    CPExceptionFactory.createWithCause(se.getErrorCode(), se.getMessage(), se);
            setServiceFail(se.getErrorCode(), se.getMessage(), StringUtil2.getStackTrace(se));
            if (outputStarted && fetchMode == 16) {
                writeExceptionMessage(cpe, outputStream);
            } else {
                throw cpe;
            }
        } catch (IOException ioe) {
            cat.error("Exception occured during fetching", ioe);
            OZCPException cpe =
                    CPExceptionFactory.createWithCause(10901000, ioe.getMessage(), ioe);
            setServiceFail(cpe.getErrorCode(), ioe.getMessage(), StringUtil2.getStackTrace(ioe));
            if (outputStarted && fetchMode == 16) {
                writeExceptionMessage(cpe, outputStream);
            } else {
                throw cpe;
            }
        } catch (OZRepositoryException e) {
            cat.error("Exception occured during fetching", e);
            OZCPException cpe = new OZCPException(e.getErrorCode(), e.getMessage());
            setServiceFail(e.getErrorCode(), e.getMessage(), StringUtil2.getStackTrace(e));
            if (outputStarted && fetchMode == 16) {
                writeExceptionMessage(cpe, outputStream);
            } else {
                throw cpe;
            }
        } catch (ScheduledDataException e) {
            cat.error("Exception occured during fetching", e);
            OZCPException cpe = new OZCPException(e.getCode(), e.getMessage());
            setServiceFail(e.getCode(), e.getMessage(), StringUtil2.getStackTrace(e));
            if (outputStarted && fetchMode == 16) {
                writeExceptionMessage(cpe, outputStream);
            } else {
                throw cpe;
            }
        } finally {
            // The binding state is removed on every exit, successful or not, so requests polling
            // in acquireCacheBinding are not left waiting on this key's state 0.
            if (cacheKey != null)
                deleteCacheBindingState(cacheKey);
            // Closes the repository stream the report or application branch opened; close failures
            // are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e1) {
                }
            }
            if (!StringUtil2.isEmpty(getForceDebug())) {
                OZThreadLocal.unset();
            }
        }
    }

    /**
     * Describes each data set listed for an ODM entry whose data comes from outside an ODI file.
     * Each list element is an Object[] of name and attribute list. The action defaults to 0 when
     * missing or not an integer, position state is false only for "false" in any case, and the
     * calculate state is false when the name appears in the calculate sets. The list is cleared
     * afterwards.
     */
    private void collectDataSetInfo(oz.framework.odm.ODMInfo odmInfoList, Vector infoList,
            String odsKind) {
        String odsName = null;
        boolean positionState = true;
        boolean calculateState = true;
        int action = 0;
        Vector odsList = odmInfoList.getDataSetList();

        for (int j = 0; j < odsList.size(); j++) {
            // Per-set values are reset each pass so one set's values do not leak into the next.
            positionState = true; calculateState = true; action = 0;
            odsName = (String) (((Object[]) odsList.get(j))[0]);
            if (odmInfoList.getAction(odsName) != null) {
                try {
                    action = Integer.parseInt(odmInfoList.getAction(odsName));
                } catch (Exception e) {
                    action = 0;
                }
            }
            if (odmInfoList.getPositionState(odsName) != null) {
                if (odmInfoList.getPositionState(odsName).equalsIgnoreCase("false")) {
                    positionState = false;
                }
            }
            String[] calculateSet = odmInfoList.getCalculateSets();
            for (int k = 0; k < calculateSet.length; k++) {
                if (calculateSet[k].equalsIgnoreCase(odsName)) {
                    calculateState = false;
                    break;
                }
            }
            infoList.add(new OZDataSetInfo(odsName, odsKind, calculateState, positionState,
                    (OZAttributeList) ((Object[]) odsList.get(j))[1], action));
        }
        odsList.clear();
        odsList = null;
        return;
    }

    /**
     * Describes each data set of a loaded ODI module, skipping the one named "OZParam" in any
     * case. Resolved, position state and action follow the same rules as collectDataSetInfo.
     * Attributes are data-field and calc-field names mapped to their type numbers as strings,
     * followed by the attributes listed for the same name in the ODM entry.
     */
    private void collectDataModuleInfo(oz.framework.odm.ODMInfo odmInfoList, OZDataModule ds, Vector infoList) {
        Vector odsList = ds.getDataSets();
        OZDataSet ods = null;
        String[] calculateSet = odmInfoList.getCalculateSets();
        boolean resolved = true;
        boolean positionState = true;
        int action = 0;
        Vector odsnameList = odmInfoList.getDataSetList();
        for (int j = 0; j < odsList.size(); j++) {
            ods = (OZDataSet) odsList.get(j);
            if (ods.getName().equalsIgnoreCase("OZParam")) {
                continue;
            }
            resolved = true; positionState = true; action = 0;
            for (int k = 0; k < calculateSet.length; k++) {
                if (calculateSet[k].equalsIgnoreCase(ods.getName())) {
                    resolved = false;
                    break;
                }
            }

            if (odmInfoList.getPositionState(ods.getName()) != null) {
                if (odmInfoList.getPositionState(ods.getName()).equalsIgnoreCase("false")) {
                    positionState = false;
                }
            }
            if (odmInfoList.getAction(ods.getName()) != null) {
                try {
                    action = Integer.parseInt(odmInfoList.getAction(ods.getName()));
                } catch (Exception e) {
                    action = 0;
                }
            }

            OZAttributeList attrList = new OZAttributeList();
            OZField[] ozs = ods.getDataFields();
            // A data set may have no data fields or calc fields, so each array is checked for null
            // and length first.
            if (ozs != null && ozs.length > 0) {
                for (int z = 0; z < ozs.length; z++) {
                    attrList.put(ozs[z].getFieldName(), String.valueOf(ozs[z].getFieldType()));
                }
            }

            ozs = ods.getCalcFields();
            if (ozs != null && ozs.length > 0) {
                for (int z = 0; z < ozs.length; z++) {
                    attrList.put(ozs[z].getFieldName(), String.valueOf(ozs[z].getFieldType()));
                }
            }

            // The ODM list is searched case-insensitively; every matching entry adds its key-value
            // pairs after the field types.
            for (int z = 0; z < odsnameList.size(); z++) {
                if (((String) (((Object[]) odsnameList.get(z))[0])).equalsIgnoreCase(ods.getName())) {
                    OZAttributeList tempa = (OZAttributeList) ((Object[]) odsnameList.get(z))[1];
                    for (int zz = 0; zz < tempa.getLength(); zz++) {
                        attrList.put(tempa.getKey(zz), tempa.getValue(zz));
                    }
                }
            }

            infoList.add(new OZDataSetInfo(ods.getName(), "ODI", resolved, positionState, attrList,
                    action));
            // Each data set is closed once described, and the module's set list is cleared when
            // the loop ends.
            ods.close();
            ods = null;
        }
        odsList.clear();
        odsList = null;
        return;
    }
}
