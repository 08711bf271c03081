/*
 * Carries one viewer or scheduler request across a stream connection and serves it on the
 * receiving side. A sender fills the fields through the setters and calls write. A receiver calls
 * read, which fills the same fields from the stream, and then calls fetchMessage. That method
 * dispatches on the type code to a JsonFacade call and writes an OZSCHDResponseSVGViewer back.
 * read and write must put the same fields in the same order for every type code, and the base
 * class's version value decides which trailing fields are present.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.security.SecureRandom;

import oz.OZThreadLocal;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.json.JSONUtils;
import oz.scheduler.json.JsonFacade;
import oz.scheduler.main.OZScheduler;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

/**
 * One class serves many operations: the int type code alone decides which fields travel on the
 * wire and which JsonFacade method fetchMessage calls.
 */
public class OZSCHDRequestSVGViewer extends OZSCHDRequestAbstract implements IMessageConst {

	/**
	 * Default logger; fetchMessage falls back to it whenever priority is anything other than
	 * "forcedebug".
	 */
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestSVGViewer");
	/**
	 * Static and therefore shared by every instance, so setting its priority in fetchMessage
	 * affects all later users of this logger, not just the current request.
	 */
	final static OZLog debugLogger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG + "OZSCHDRequestSVGViewer");

	/**
	 * Chosen per call in fetchMessage; it stays null until then, which is why read falls back to
	 * the static logger when it fails.
	 */
	protected OZLog cat = null;
	/**
	 * Selects the operation; it is read before any other field of this class and written before
	 * any other, right after the base class's data.
	 */
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Starts empty; types that create a new session overwrite it in fetchMessage with
	 * generateToken, and the others read it from the stream.
	 */
	private String token = "";
	private String jsonString;
	private String exportToken;
	private String alias;
	private String serverURL = "";
	private ServerInfo serverInfo;
	private String charSet;
	private String requestURI;
	private String docIndex;
	private String pageNum;
	private String htmlStatus;
	private String fileName;
	/**
	 * Plain int sent with session-creating and reflect requests; it is unrelated to
	 * Object.hashCode.
	 */
	private int hashCode;
	private String processorId;
	/**
	 * Empty by default, so messages from peers older than the priority field skip the force-debug
	 * branch and the thread-local cleanup in fetchMessage.
	 */
	private String priority = "";
	private String pdfContent = "";
	private int docCnt;
	/**
	 * Parallel arrays: entry i of ozds pairs with entry i of params, and write expects both to
	 * hold at least docCnt entries.
	 */
	private String[] ozds;
	private String[] params;

	/**
	 * Only used by type 120, where it is read after the ServerInfo block and handed to
	 * JsonFacade.setProperties.
	 */
	private SortProperties property;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public SortProperties getProperty() {
		return property;
	}

	public void setProperty(SortProperties property) {
		this.property = property;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public String getJsonString() {
		return this.jsonString;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	public void setExportToken(String exportToken) {
		this.exportToken = exportToken;
	}

	public void setDocindex(String docIndex) {
		this.docIndex = docIndex;
	}

	public void setPagenum(String pageNum) {
		this.pageNum = pageNum;
	}

	public void setHtmlStatus(String htmlStatus) {
		this.htmlStatus = htmlStatus;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDocCnt(int docCnt) {
		this.docCnt = docCnt;
	}

	public void setOZDS(String[] ozds) {
		this.ozds = ozds;
	}

	public void setParmas(String[] params) {
		this.params = params;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public void setHashCode(int hashCode) {
		this.hashCode = hashCode;
	}

	public void setProcessorID(String processorId) {
		this.processorId = processorId;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setPDFContent(String pdfContent) {
		this.pdfContent = pdfContent;
	}

	/**
	 * Records this class's fully qualified name in the base class through setClassName.
	 */
	public OZSCHDRequestSVGViewer() {
		super();
		setClassName("oz.scheduler.cp.message.OZSCHDRequestSVGViewer");
	}

	@Override
	public void fetchMessage(OZDataOutputStream outStream) throws SchedulerException, IOException {
		try {
            // The literal "forcedebug" marks the thread through OZThreadLocal and routes all
            // logging for this call to the force-debug logger; any other value uses the normal
            // logger.
            if(priority.equals("forcedebug")) {
            	OZThreadLocal.set(priority);
    			OZSCHDRequestSVGViewer.debugLogger.setPriority("FORCEDEBUG");
                cat = OZSCHDRequestSVGViewer.debugLogger;
            } else {
                cat = OZSCHDRequestSVGViewer.logger;
    		}

			cat.debug("Reading Message is successfully completed");
			// The response copies version and type so that the reply is encoded with the same
			// protocol version and operation code as the request.
			OZSCHDResponseSVGViewer response = new OZSCHDResponseSVGViewer();
			response.setVersion(this.getVersion());
			response.setType(this.getType());
			
			String threadName = "";
			
	         // Log lines get a "[id] " prefix only when a processor id was sent; otherwise the
	         // prefix stays empty.
	         if(!StringUtil2.isEmpty(this.processorId)) {
	            threadName = "[" + this.processorId + "] ";
	         }

			// The license gate runs before any dispatch, so no JsonFacade call happens when it
			// trips; the thrown SchedulerException is logged again by the catch below and
			// rethrown.
			if(OZScheduler.getImmediately()) {
		        cat.error("Requested service is not supported in this license");
		        throw new SchedulerException(270006002, "Requested service is not supported in this license");
		    }
			
			cat.debug(threadName + "Function Type [" + getTypeName(this.getType()) + "]");

			JsonFacade jsonFacade = JsonFacade.getInstance();

			// A type code that matches no case leaves the response with only version and type, and
			// it is still written and flushed.
			switch(type) {
			// Session-creating request: a fresh token is generated here, and the parameters are
			// parsed from jsonString under the "param" key together with serverURL.
			case 110:
				token = generateToken();
				// Failures in building the viewer JSON are only logged, so the client still
				// receives a response, just one without a JSON object.
				try {
					response.setJSONObject(jsonFacade.createViewerJson(new SortProperties(), JSONUtils.parseParameters(jsonString, "param", serverURL), token, alias, hashCode));
				} catch(Exception e) {
					cat.error(e.getMessage(), e);
				}
				break;
			// From here on, most cases reuse the token that read took from the stream, tying the
			// call to a session opened earlier.
			case 111:
				response.setJSONObject(jsonFacade.createRequestJson(token, jsonString, processorId));
				break;
			case 112:
				response.setContent3(jsonFacade.getPage(token, jsonString, processorId));
				break;
			case 113:
				response.setJSONObject(jsonFacade.startExport(token, jsonString, processorId));
				break;
			case 114:
				response.setJSONObject(jsonFacade.checkExport(token, jsonString));
				break;
			case 115:
				// Export and print downloads take a second token, exportToken, that names the
				// particular export job inside the session.
				response.setContent2(jsonFacade.fetchExportFile(token, exportToken, charSet, processorId));
				break;
			case 116:
				response.setJSONObject(jsonFacade.startPrint(token, jsonString, processorId));
				break;
			case 117:
				response.setJSONObject(jsonFacade.checkPrint(token, jsonString));
				break;
			case 118:
				response.setContent2(jsonFacade.fetchPrintFile(token, exportToken, processorId));
				break;
			case 119:
				response.setProperty(jsonFacade.getProperties());
				break;
			// The properties are stored first and then read back, so the reply reflects what
			// JsonFacade holds after the update.
			case 120:
				jsonFacade.setProperties(property);
				response.setProperty(jsonFacade.getProperties());
				break;
			// Builds the parameters from the ozds/params pairs plus the new token and serverURL,
			// then starts a scheduler print under that token.
			case 122:
				token = generateToken();
				try {
					response.setJSONObject(jsonFacade.startSchedulerPrint(new SortProperties(), JSONUtils.buildParameters(ozds, params, token, serverURL), token, alias, hashCode));
				} catch(Exception e) {
					cat.error(e.getMessage(), e);
				}
				break;
			case 123:
				response.setJSONObject(jsonFacade.checkSchedulerPrint(token, processorId));
				break;
			case 124:
				response.setContent2(jsonFacade.getPdfFile(token));
				break;
			// Same parameter building as the scheduler print case, but it starts a scheduler
			// export instead.
			case 125:
				token = generateToken();
				try {
					response.setJSONObject(jsonFacade.startSchedulerExport(new SortProperties(), JSONUtils.buildParameters(ozds, params, token, serverURL), token, alias, hashCode));
				} catch(Exception e) {
					cat.error(e.getMessage(), e);
				}
				break;
			case 129:
				response.setContent2(jsonFacade.fetchImage(token, htmlStatus, docIndex, pageNum, fileName));
				break;
			case 134:
				response.setJSONObject(jsonFacade.checkSchedulerReflect(token, processorId));
				break;
			case 135:
				response.setContent2(jsonFacade.getFirstExportFile(token));
				break;
			case 128:
				response.setContent3(jsonFacade.getMhtPage(token, jsonString, requestURI, processorId));
				break;
			case 127:
				response.setContent2(jsonFacade.getExportFile(token, charSet));
				break;
			case 130:
				response.setContent3(jsonFacade.getPdfPage(token, jsonString, processorId));
				break;
			// Another case that creates a session: a new token keys the uploaded pdfContent saved
			// under fileName.
			case 133:
				token = generateToken();
				try {
					response.setJSONObject(jsonFacade.saveSchedulerReflect(token, alias, hashCode, fileName, pdfContent));
				} catch (Exception e) {
					cat.error(e.getMessage(), e);
				}
				break;
			case 126:
				response.setJSONObject(jsonFacade.checkSchedulerExport(token, processorId));
				break;
			}

			// Flushing right after the write pushes the reply out before the method returns,
			// whichever case ran.
			response.write(outStream);
			outStream.flush();
		} catch (SchedulerException e) {
			cat.error("Exception occured during fetching", e);
			throw e;
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new SchedulerException(20701000, e.getMessage());
		} finally {
		    // Runs on success and on failure, so the thread-local set above does not leak into the
		    // next task run on this pooled thread.
		    if(!StringUtil2.isEmpty(priority)) {
			    OZThreadLocal.unset();
		    }
		}
	}

	@Override
	public void read(OZDataInputStream dataInputStream) throws IOException {
		try {
			// The base class's fields, including the version, come first, because the version
			// checks below depend on it.
			super.read(dataInputStream);
			
			type = dataInputStream.readInt();
			switch(type) {
			case 110:
				jsonString = dataInputStream.readString();
				alias = dataInputStream.readString();
				hashCode = dataInputStream.readInt();
				processorId = dataInputStream.readString();
	            // Trailing optional fields: priority exists only from version 6553 and serverURL
	            // only from 6554, so a peer at 6553 sends priority but no URL.
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString(); // for forcedebug
	            }
	            if (getVersion() >= 6554) {
	                serverURL = dataInputStream.readString();
				}
				break; 
			case 111:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString();
	            }
				break; 
			case 112:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString();
	            }
				break; 
			case 113:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString();
	            }
				break; 
			case 114:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 115:
				token = dataInputStream.readString();
				exportToken = dataInputStream.readString();
				charSet = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 116:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 117:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 118:
				token = dataInputStream.readString();
				exportToken = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;	
			// Unlike the other cases, this one carries no token or processor id, just a ServerInfo
			// block read by that class itself.
			case 119:
				serverInfo = new ServerInfo();
				serverInfo.read(dataInputStream);
				break; 	
			case 120:
				serverInfo = new ServerInfo();
				serverInfo.read(dataInputStream);
				property = readProperties(dataInputStream);
				break; 	
			case 122:
				alias = dataInputStream.readString();
				docCnt = dataInputStream.readInt();
				// Arrays are sized from the count on the wire; a count of 0 gives empty arrays,
				// and a negative count makes the allocation throw NegativeArraySizeException,
				// which is not an IOException and skips the logging catch.
				ozds = new String[docCnt];
				params = new String[docCnt];
				// Each document adds two strings in turn, ozds[i] then params[i]; with docCnt 2
				// the order is ozds0, params0, ozds1, params1.
				for(int i = 0; i < docCnt; i++) {
					ozds[i] = dataInputStream.readString();
					params[i] = dataInputStream.readString();
				}
				hashCode = dataInputStream.readInt();
				processorId = dataInputStream.readString();
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString(); // for forcedebug
				}					
	            if (getVersion() >= 6554) {
				    serverURL = dataInputStream.readString();
				}
				break; 						
			case 123:
				token = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 124: 
				token = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 125:
				alias = dataInputStream.readString();
				docCnt = dataInputStream.readInt();
				ozds = new String[docCnt];
				params = new String[docCnt];
				for(int i = 0; i < docCnt; i++) {
					ozds[i] = dataInputStream.readString();
					params[i] = dataInputStream.readString();
				}
				hashCode = dataInputStream.readInt();
				processorId = dataInputStream.readString();
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString(); // for forcedebug
				}					
	            if (getVersion() >= 6554) {
				    serverURL = dataInputStream.readString();
				}
				break; 						
			case 129: 
				token = dataInputStream.readString();
				htmlStatus = dataInputStream.readString();
				docIndex = dataInputStream.readString();
				pageNum = dataInputStream.readString();
				fileName = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break; 
			case 134:
				token = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if(getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break; 
			case 135:
				token = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if(getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break; 
			case 128:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				requestURI = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break; 
			case 127: 
				token = dataInputStream.readString();
				charSet = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			case 130:
				token = dataInputStream.readString();
				jsonString = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if (getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			// Unlike the other session-creating types, this one reads no document list; it reads
			// the file name and content instead.
			case 133:
				alias = dataInputStream.readString();
				fileName = dataInputStream.readString();
				pdfContent = dataInputStream.readString();
				hashCode = dataInputStream.readInt();
				processorId = dataInputStream.readString();
	            if (getVersion() >= 6553) {
	               priority = dataInputStream.readString(); // for forcedebug
				}					
	            if (getVersion() >= 6554) {
				    serverURL = dataInputStream.readString();
				}
				break;	
			// Status polls send only token, processor id and the optional priority.
			case 126:
				token = dataInputStream.readString();
				processorId = dataInputStream.readString();
				if(getVersion() >= 6553) {
				   priority = dataInputStream.readString();
				}
				break;
			}
		} catch(IOException e) {
			(cat != null ? cat : logger).error("Error occured during reading Message via network", e);
			// The failure is logged and rethrown unchanged, so the caller still sees the original
			// IOException.
			throw e;
		}
	}

	@Override
	public void write(OZDataOutputStream dataOutputStream) throws IOException {
		// The base class writes its fields, including the version, first, matching the first step
		// of read.
		super.write(dataOutputStream);
		
		dataOutputStream.writeInt(type);
		switch(type) {
		case 110:
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(alias);
			dataOutputStream.writeInt(hashCode);
			dataOutputStream.writeString(processorId);
			// Writing is gated on the same version thresholds as reading, so a message built with
			// a lower version leaves out priority and serverURL.
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
            if(getVersion() >= 6554) {
                dataOutputStream.writeString(serverURL);
            }
			break; 	
		case 111:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break; 
		case 112:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break; 
		case 113:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break; 
		case 114:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break; 
		case 115:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(exportToken);
			dataOutputStream.writeString(charSet);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 116:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 117:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 118:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(exportToken);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;	
		// The ServerInfo object encodes itself, so the field must be set before write is called
		// for types 119 and 120.
		case 119:
			serverInfo.write(dataOutputStream);
			break; 	
		case 120:
			serverInfo.write(dataOutputStream);
			this.writeProperties(dataOutputStream, property);
			break; 	
		case 122:
			dataOutputStream.writeString(alias);
			dataOutputStream.writeInt(docCnt);
			// Loops over docCnt, not the array lengths, so docCnt must be set to match the arrays
			// passed to setOZDS and setParmas.
			for(int i = 0; i < docCnt; i++) {
				dataOutputStream.writeString(ozds[i]);
				dataOutputStream.writeString(params[i]);
			}
			dataOutputStream.writeInt(hashCode);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
            if(getVersion() >= 6554) {
                dataOutputStream.writeString(serverURL);
            }
			break; 						
		case 123:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 124: 
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 125:
			dataOutputStream.writeString(alias);
			dataOutputStream.writeInt(docCnt);
			for(int i = 0; i < docCnt; i++) {
				dataOutputStream.writeString(ozds[i]);
				dataOutputStream.writeString(params[i]);
			}
			dataOutputStream.writeInt(hashCode);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			if(getVersion() >= 6554) {
				dataOutputStream.writeString(serverURL);
			}
			break; 		
		case 129: 
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(htmlStatus);
			dataOutputStream.writeString(docIndex);
			dataOutputStream.writeString(pageNum);
			dataOutputStream.writeString(fileName);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break; 			
		// Order is alias, fileName, pdfContent, hashCode and processorId, matching case 133 in
		// read even though the cases sit in a different order there.
		case 133:
			dataOutputStream.writeString(alias);
			dataOutputStream.writeString(fileName);
			dataOutputStream.writeString(pdfContent);
			dataOutputStream.writeInt(hashCode);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			if(getVersion() >= 6554) {
				dataOutputStream.writeString(serverURL);
			}
			break;
		case 134:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break; 		
		case 135:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;  
		// The request URI sits between jsonString and processorId for this type only.
		case 128:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(requestURI);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 127: 
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(charSet);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 130:
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(jsonString);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		case 126: 
			dataOutputStream.writeString(token);
			dataOutputStream.writeString(processorId);
			if(getVersion() >= 6553) {
				dataOutputStream.writeString(priority);
			}
			break;
		}
	}
	

	/**
	 * One static generator is shared by all instances, so it is seeded once rather than on each
	 * token request.
	 */
	private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

	// Current time in milliseconds followed by random hex characters
	private String generateToken() {
		// Sixteen random bytes become 32 hex characters after the decimal millisecond count.
		byte[] bytes = new byte[16];
		TOKEN_RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		sb.append(System.currentTimeMillis());
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes from producing a sign, so byte -1 becomes 255
			// and prints as "ff", and byte 10 prints as "0a", always two characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
