package oz.scheduler.export;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oz.dm.Parameter;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.OZServerSystem;
import oz.util.SortProperties;

public class ExportSettings extends ExportConfigBase
{

	/**
	 * Properties of each section, keyed by section name ("" for the root).
	 */
	private Hashtable sectionProperties	= new Hashtable();
	
	/**
	 * Names of the sections in the order they were added.
	 */
	private Vector sectionNames			= new Vector();
	
	/**
	 * Output entries, one per registered output file name.
	 */
	private Vector entries				= new Vector();
	/**
	 * Directories of the reports, separated by the given delimiter.
	 */
	private StringBuffer paths			= new StringBuffer();
	
	private StringBuffer fileNames		= new StringBuffer();
	
	// External program per section.
	private HashMap externalPrograms    = new HashMap();
	
	/**
	 * each section(child or root) has a saveOneFile flag. (from scheduler config. file)
	 * section name(root or child1) and flag value.
	 */
	public  HashMap saveOneFileFlags  	= new HashMap();	
	
	/**
	 * Returns the prefix. 
	 */
	@Override
	public String getPrefix() {
	    return prefix;	    
	}
	
	/**
	 * Sets the prefix. 
	 */
	@Override
	public void setPrefix(String aPrifix) {
	    prefix = aPrifix;	    
	}
	
	/**
	 * The prefix.
	 */
	private String prefix 				= "";
	
	/**
	 * The separator character.
	 */
	private String separator 			= "/";
	
	/**
	 * Returns the separator. 
	 */
	@Override
	public String getSeparator() {
	    return separator;	    
	}
	
	/**
	 * Sets the separator. 
	 */
	@Override
	public void setSeparator(String aSeparator) {
	    separator = aSeparator;	    
	}
	
	
	private Vector parameters;
	private Vector resolvedParameters;
	
	
	
	/**
	 * Creates empty export settings. 
	 */
	public ExportSettings() {
	    super();
	    parameters          = new Vector();
	    resolvedParameters	= new Vector();
	    
	    setTaskType(1);
	}
	
	// Adds a property of the scheduler config to its section.
	public void addProperty(SortProperties props, String key, String value) throws SchedulerException {

		if ( "export.filename".equals(key) )
		    throw new SchedulerException("Does not support export.filename");

		if ( value == null )
			value = "";

		// The section is the text before the first '.' after "child". "child1.export.format"
		// becomes section "child1" with key "export.format". A child key without a '.' makes
		// substring throw.
		if ( key.startsWith("child") ) {
			// Child keys only need to contain connection.reportname, while the root key must equal
			// it.
			if ( key.indexOf("connection.reportname") != -1 )
				appendPath(value, ";");
			int delim = key.indexOf(".", "child".length());
			storeProperty(props, key.substring(0, delim), key.substring(delim+1), value);
		} else {
			if ( key.equals("connection.reportname") )
				appendPath(value, ";");
			storeProperty(props, "", key, value);
		}
	}

	public ExportEntry getSelectedEntry()
	{
	    ExportEntry entry    = null;
	    ExportEntry choice   = null;
	
		try {
			for ( int i = 0; i < entries.size(); i++ ) {
				// A mail content entry of the root section is taken at once;
				// this gives a priority to the root.
			    entry = (ExportEntry) entries.elementAt(i);
	
				if ( entry.mailContent ) {
					if ( !entry.getKind().startsWith("child") )
						return entry;
					else {
						if ( choice == null ) {
							choice = entry;
						} else {
							// Otherwise the child with the lowest number (the digit after "child") is taken.
							if ( Integer.parseInt(entry.getKind().substring(5, 6)) <
								 Integer.parseInt(choice.getKind().substring(5, 6)) 
							   )
							{
							    choice = entry;
							}
						} 
					}
				}
			}
		} catch ( Exception e ) {
			return null;
		}

		return choice;
	}

	// Marks the matching entry as mail attachment or as mail content.
	public void markMailEntry(SortProperties props, String key, String value) {
	    String format = null;
	    ExportEntry tmp = null;
	    ExportEntry entry = null;
	    String rootHwp = "";
		boolean isMailAttach = false;
		String entryName = "";
		
		// Keys look like "[childN.]<format>.mailattach" or "<format>.mailcontent". Only the value
		// "true", in any case, has an effect.
		if( key.lastIndexOf(".mailattach") < 0 ) {    	
			if( key.lastIndexOf(".mailcontent") < 0 ) {				
				return;
			} else {				
				// only "true" marks the entry
				if(!"true".equalsIgnoreCase(value)) {
					return;	
				}			      
			}			    			    			   			
		} else {
			if( !"true".equalsIgnoreCase(value)){				
				return;
			}
			isMailAttach = true;
		}						
			
		if ( key.startsWith("child") ) {
			int index = key.indexOf(".", "child".length());
			entryName = key.substring(0, index);
			key       = key.substring(index + 1);
		}
		
		if( isMailAttach ) {
		    format = key.substring(0, key.lastIndexOf(".mailattach")); 
		} else {
		    format = key.substring(0, key.lastIndexOf(".mailcontent"));
		    // only mht can be mail content.
		    if( !"mht".equals(format) )
		        return;
		}
		
		String tmpEntryName = "";
		if ( entryName.toLowerCase().startsWith("child") ) {
			tmpEntryName = entryName + ".";
		}
				
		// The hml to hwp swap depends on the export.format of this entry's own section.
		String strFormat = props.getProperty(tmpEntryName + "export.format");
		if( strFormat != null && strFormat.indexOf("hwp") >= 0)
		    rootHwp = "hwp";
		
		// hml is exported as hwp when the export format contains hwp
		if( "hml".equalsIgnoreCase(format) && rootHwp.equalsIgnoreCase("hwp") )
		    format = "hwp";
		
		tmp = new ExportEntry();		
		// This builds the same kind as registerFilename, so marking only works for file names
		// registered earlier. Every entry with that format and kind is marked.
		tmp.setType(format, entryName + (entryName.startsWith("child") ? "." : "") + format);
		
		for( int i=0; i < entries.size(); i++) {
		    entry = (ExportEntry) entries.elementAt(i);
		    if( tmp.getFormat().equals(entry.getFormat()) &&
		        tmp.getKind().equals(entry.getKind()) ) {
		        if( isMailAttach )
		            entry.mailAttach = true;
		        else
		            entry.mailContent = true;
		    }
		}
	}

	public String applyArgs(String entry, String key, String defaultValue) throws SchedulerException {
		if ( key.indexOf(".args") < 0 )
			return defaultValue;
	
		String value = null;
	
		if ( sectionOverrides != null ) {
			// Change parameter per section
			HashMap map = (HashMap) sectionOverrides.get(entry + ".parameter");
			if ( map != null ) {
				int pos = key.indexOf("=");		// key is the key name that the variable value to be changed
				// The text after '=' in the key names the parameter, and the override value is
				// returned alone.
				if ( pos >= 0 ) {
					value = (String) map.get(key.substring(pos + 1));
					if ( value == null ) {
						// Resolve the variable if there is no override for it.
						defaultValue = resolveValue(defaultValue);
					} else {
						cat.debug("The [" + key + "] parameter has been changed from the " + defaultValue + " to the " + value);
					}
				} else {
					// With no '=' in the key, the parameter name is the part of defaultValue
					// before '='. For example, "mode=a" with the override mode -> b returns
					// "mode=b". A defaultValue without '=' makes substring throw.
					pos = defaultValue.indexOf("=");
					String par = defaultValue.substring(0, pos);
					value = (String) map.get(par);
					if ( value == null ) {
						// Resolve the variable if there is no override for it.
						defaultValue = resolveValue(defaultValue);
					} else {
						cat.debug("The [" + key + "] parameter has been changed from the " + defaultValue + " to the " + value);
						value = par + "=" + value;
					}
				}
			} else {
				// Resolve the variable if there is no override for it.
				defaultValue = resolveValue(defaultValue);
			}
		} else {
			defaultValue = resolveValue(defaultValue);
		}
	
		return (value != null) ? value : defaultValue;
	}

	public void resolveExportName(String entry, ExportEntry export) throws SchedulerException {
		String child = "";
		if ( entry.startsWith("child") ) {
			// entry is a kind such as "child1.pdf". Only the section part is kept, and the root
			// maps to the key ".export".
			int pos = entry.indexOf(".", "child".length());
			child = entry.substring(0, pos);
		}

		if ( sectionOverrides != null ) {
			// Receive an output file name per section
			HashMap map = (HashMap) sectionOverrides.get(child + ".export");
			if ( map != null ) {
				Iterator it = map.keySet().iterator();
				String keyName = null;
			        
				while ( it.hasNext() ) {
					keyName = (String) it.next();
					// The format matches case-insensitively. The path is used unresolved, and
					// outputName is taken from fileName as left by setPath.
					if ( keyName.equalsIgnoreCase(export.getFormat()) ) {
						export.setPath((String) map.get(keyName));
						// the name from the override is used without resolving it.
						export.outputName = export.fileName;
						return;
					}
				}
			} 
		}
	    export.outputName = resolveValue(export.outputName);
	}
	
	public final void addParameter(String name, String value) {
	    parameters.addElement(new Parameter(name, value));
	}
	
	public final Parameter[] getParameters() {
	    Parameter[] array = null;
	    
	    // The resolved list is returned once resolveParameters has run, and the raw list before
	    // that.
	    if( resolvedParameters.size() == 0) {
	        array = new Parameter[parameters.size()];
	        parameters.copyInto(array);
	    } else {
	        array = new Parameter[resolvedParameters.size()];	        
	        resolvedParameters.copyInto(array);
	    }
	    
	    return array;
	}
	
	public void resolveParameters() throws SchedulerException {
	    Parameter				src, dst;
	    // Each call appends a full resolved copy without clearing the earlier results.
	    for( int i=0, n=parameters.size(); i < n; i++) {
	        src = (Parameter) parameters.elementAt(i);
	        dst = new Parameter();
	        dst.name  = src.name;
	        dst.value = resolveValue(src.value);
	        
	        resolvedParameters.addElement(dst);
	    }	    
	}

	/**
	 * Overrides read from the external program output, keyed by section name + ".parameter" or ".export".
	 */
	private HashMap sectionOverrides = null;
	
	public void recordExternalProgram(String key, String value) {	    
	    if( key.lastIndexOf("scheduler.externalprogram") < 0 && key.lastIndexOf("external_program_command") < 0) {
			return;
	    }
	    
		String entry = "";
		if ( key.startsWith("child") ) {
	     	int delim = key.indexOf(".", "child".length());
	    	entry = key.substring(0, delim);
    	}
     	
		// An empty value is ignored, so an earlier command for the section is kept.
		if ( value == null || "".equals(value) )
		    return;

		if ( externalPrograms == null )
		        externalPrograms = new HashMap();
		externalPrograms.put(entry, value);
		cat.debug("[" + entry + "] Scheduler External Program Name is  " + value);
			
	}
	public void runExternalProgram(String entry) throws SchedulerException {
		if ( externalPrograms == null )
		    return;
		if ( externalPrograms.get(entry) == null || "".equals(externalPrograms.get(entry)) )
		    return;

	    // The map must exist before parseOutputLine stores into it.
	    if ( sectionOverrides == null )
            sectionOverrides = new HashMap();
		
		Process process = null;
		BufferedReader br = null;
		String line = null;
		String path = null;
		try {
			path = resolveValue((String) externalPrograms.get(entry));
			if ( taskFileName == null )
				cat.info("Immediately attempts to excute : " + path);
			else 
				cat.info("[" + taskFileName + "] attempts to excute : " + path);
	
	        File sourceFile =new File(path);
            // A path that is not an existing file is taken as relative to the external program
            // directory.
            if(!sourceFile.exists() )
               path = PropertiesManager.getExternalProgramDir() +"/"+ path;
           
            // The String[] form passes the path as one argument, so spaces in it survive.
            // exec(String) splits the command on whitespace.
            if(OZServerSystem.IS_15_OVER)
                process = Runtime.getRuntime().exec(new String[] {path});
            else
                process = Runtime.getRuntime().exec(path);
            
			// stderr is drained on its own thread so a full error pipe cannot block the process
			// while stdout is read here.
			drainStream(process.getErrorStream());
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ( (line = br.readLine()) != null ) {
				cat.info(line);
				// parsing as specified values;
				parseOutputLine(entry, line);
			}
	
			// stdout is read to its end before waiting, otherwise a full output pipe could keep
			// the process from exiting. Overrides parsed so far stay in sectionOverrides even when
			// the exit status is non-zero.
			int result = process.waitFor();
			if ( result != 0 )
				throw new SchedulerException(path + " exited with abnormal status(" + result + ")");
		
			if ( taskFileName == null )
				cat.info("Immediately " + path + " : successfully excuted...");
			else 
				cat.info("[" + taskFileName + "] " + path + " : successfully excuted...");

			br.close();
		} catch ( IOException ioe ) {
			throw new SchedulerException(ioe.getMessage());
		} catch ( InterruptedException ie ) {
			throw new SchedulerException(ie.getMessage());
		}
	}

	// Reads the given stream to its end in a background thread and logs its lines.
	private void drainStream(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				BufferedReader err = new BufferedReader(new InputStreamReader(in));
				try {
					String errLine;
					while ( (errLine = err.readLine()) != null )
						cat.debug(errLine);
				} catch ( IOException e ) {
				} finally {
					try { err.close(); } catch ( IOException e ) { }
				}
			}
		};
		// The thread is a daemon so it cannot keep the JVM alive. Read errors just end it.
		t.setDaemon(true);
		t.start();
	}

	// Parses a line of the external program output into the section overrides.
	private void parseOutputLine(String entry, String line) throws SchedulerException {
		// A line may contain several tokens, and each one found is handled. Indexes 0 and 2 feed
		// the ".parameter" map, 1 is skipped and 3 feeds the ".export" map.
		for ( int i = 0; i < token.length; i++ ) {
			int pos = line.indexOf(token[i]); 
			if ( pos == -1 )
				continue;

			int delim = line.indexOf('=', pos);
			// A token without a following '=' aborts the whole run through the SchedulerException.
			if ( delim == -1 )
				throw new SchedulerException(line + " : can't find '='");

			if ( i == 0 ) {
				String name	      = line.substring(pos + token[i].length(), delim).trim(); // key value
				HashMap section = null;
				
				section = (HashMap) sectionOverrides.get(entry + ".parameter");
				if ( section == null ) {
					section = new HashMap();
					sectionOverrides.put(entry + ".parameter", section);
				}

				// Parameter overrides are resolved here, so applyArgs returns them without
				// resolving again.
				section.put(name, resolveValue(line.substring(delim + 1).trim()));
			} else if ( i == 1 ) {
				// this token is ignored.
			} else if ( i == 2 ) {
				String name		= line.substring(pos + token[i].length(), delim).trim(); // key value
				HashMap section = null;
	
				section = (HashMap) sectionOverrides.get(entry + ".parameter");
				if ( section == null ) {
					section = new HashMap();
					sectionOverrides.put(entry + ".parameter", section);
				}

				section.put(name, resolveValue(line.substring(delim + 1).trim()));
			} else if ( i == 3 ) {
				// The format is the three characters right after the token, counted from the start
				// of the line rather than from pos. It assumes the token opens the line.
				String format			= line.substring(token[i].length(), token[i].length() + 3);
				HashMap section			= null;

				section = (HashMap) sectionOverrides.get(entry + ".export");
				if ( section == null ) {
					section = new HashMap();
					sectionOverrides.put(entry + ".export", section);
				}

				// Export paths are stored unresolved, and resolveExportName also uses them as they
				// are.
				section.put(format, line.substring(delim + 1).trim());
			}
		}
	}

	/**
	 * Stores a property.
	 */
	private void storeProperty(SortProperties props, String entryName, String key, String value) {
	    // Viewer, export mode and path keys are not stored
	    if( "viewer.mode".equals(key) ||  "applet.mode".equals(key) ||
	        "viewer.useprogressbar".equals(key) ||  "applet.useprogressbar".equals(key) ||
	        "viewer.allowmultiframe".equals(key) ||  "applet.allowmultiframe".equals(key) ||
		    "export.mode".equals(key) ||  "print.mode".equals(key) ||
		    "export.confirmsave".equals(key) ||  "information.debug".equals(key) ||		    
		    "viewer.showerrormessage".equals(key) ||  "applet.showerrormessage".equals(key) ||		    
		    "export.path".equals(key) ||  "export.filename".equals(key) ||
		    "csv.path".equals(key) || "excel.path".equals(key) || "html.path".equals(key) ||
		    "jpg.path".equals(key) || "ozd.path".equals(key) || "pdf.path".equals(key) ||
		    "ppt.path".equals(key) || "svg.path".equals(key) || "text.path".equals(key) ||
		    "tiff.path".equals(key) ||
		    "viewer.printcommand".equals(key) || "print.ignoreerror".equals(key) ||
		    "han97.path".equals(key) || "hml.path".endsWith(key) || "word.path".equals(key) ||
		    "hdm.path".equals(key) || "mht.path".equals(key) || "gul.path".equals(key) ||
		    "eform_xml.path".equals(key) || "component_info_xml.path".equals(key) || 
		    "xlsx.path".equals(key) || "png.path".equals(key) || "png.path".equals(key) ||
		    "brl.path".equals(key) ||
		    "viewer.exportcommand".equals(key)) 
		    return;
	    
	    // Newly registered *.filename keys go to the entries only. A duplicate falls through and
	    // is stored as an ordinary section property.
	    if(registerFilename(props, entryName, key, value)) // true if it is a newly registered output file name.
	        return;	        

	    // All the rest is stored as a standard one.
	    SortProperties properties = (SortProperties) sectionProperties.get(entryName);

		// A section name is added on the first property actually stored for it, which gives the
		// order of getSectionNames.
		if ( properties == null ) {
			properties = new SortProperties();
			sectionProperties.put(entryName, properties);
			sectionNames.add(entryName);
		}

		properties.put(key, value);
	}
	
	public Vector getSectionNames() {
	    return sectionNames;
	}
	
	/**
	 * Records the save-one-file flags and stores the output file name.
	 * @return True if the name is a file name that was not registered yet.
	 */
	private boolean registerFilename(SortProperties aProps, String entryName, String key, String outputPath) {
	    // The flag key also returns false below, so it is stored as a section property as well.
	    if( key.equalsIgnoreCase("export.saveonefile") ||
	            key.equalsIgnoreCase("ozd.saveall") )
	        saveOneFileFlags.put(entryName, outputPath);
	    // check to filename with path.
	    if (!key.endsWith(".filename") )
	        return false;
	    
	    int iExt = key.lastIndexOf(".filename");	    
	    String strTmp = "";

	    String tmpEntryName = "";
		if ( entryName.toLowerCase().startsWith("child") ) {
		    tmpEntryName = entryName + ".";
		}
		
		int isHml = 0;
		String strFormat = aProps.getProperty(tmpEntryName + "export.format");
		if( strFormat != null && strFormat.indexOf("hwp") >= 0)
		    isHml = 1;
		
		strTmp = key.substring(0, iExt);		    
			    
		// hml is exported as hwp when the export format contains hwp
		if( "hml".equalsIgnoreCase(strTmp) && isHml == 1)
		    strTmp = "hwp";

		ExportEntry ret = new ExportEntry();		
		// The kind must match the one built in markMailEntry. "child1" with "pdf.filename" gives
		// kind "child1.pdf", and the root gives "pdf".
		ret.setType(strTmp, entryName + (entryName.startsWith("child") ? "." : "") + strTmp);
		ret.setPath(outputPath);
		ret.setNote(entryName);
		// Duplicates are found through ExportEntry.equals.
		if(entries.contains(ret)) // already registered
		    return false;
		entries.add(ret);
		
		return true;		
	}
	
	/** Returns the entries. */
	public Vector getEntries() {
	    return entries;
	}
	
	/**
	 * Returns the sections.  
	 */
	public Hashtable getSections() {
	    return sectionProperties;
	}
	
	/**
	 * Adds a path.
	 */
	private void appendPath(String fullPath, String delim) {
		String fileName = fullPath;
		String path     = "/";

		// "/a/b/r.ozr" gives path "/a/b/" and file "r.ozr". Without a slash the path is "/" and
		// the whole value is the file name. paths and fileNames therefore always hold the same
		// number of items.
		int slash = fullPath.lastIndexOf("/");
		if ( slash != -1 ) {
			fileName = fullPath.substring(slash + 1);
			path     = fullPath.substring(0, slash + 1);
		}

		if ( paths.length() == 0 ) {
			paths.append(path);
		} else {
			paths.append(delim + path);
		}

		if ( fileNames.length() == 0 ) {
			fileNames.append(fileName);
		} else {
			fileNames.append(delim + fileName);
		}
	}
	
	/**
	 * Returns the fileNames list. 
	 */
	@Override
	public final String getFileNames() {
	    return fileNames.toString();
	}

	/**
	 * Returns the paths list. 
	 */
	@Override
	public final String getPaths() {
	    return paths.toString();
	}
	
	// Builds the viewer properties for a silent export, prefixed by the section name if one is given.
	public static String buildExportConfig(String prefix) {
	    String delim = "";
	    
	    // An empty prefix gives plain keys, and "child1" gives "child1.viewer.mode=export". Every
	    // line ends with "\n".
	    if( prefix.length() != 0) delim = prefix + ".";
	    
	    StringBuffer buffer = new StringBuffer();
	    
	    buffer.append(delim + "viewer.mode" + "=export\n");
	    buffer.append(delim + "viewer.useprogressbar" + "=false\n");
	    buffer.append(delim + "viewer.allowmultiframe" + "=true\n");
	    buffer.append(delim + "export.mode" + "=silent\n");
	    buffer.append(delim + "export.confirmsave" + "=false\n");
	    buffer.append(delim + "information.debug" + "=debug\n");
	    buffer.append(delim + "viewer.showerrormessage" + "=false\n");
	    buffer.append(delim + "viewer.errorcommand" + "=true\n");
	    buffer.append(delim + "viewer.exportcommand" + "=true\n");		    
	    
	    return buffer.toString();
	}
	
	// Builds the viewer properties for a silent print, prefixed by the section name if one is given.
	public static String buildPrintConfig(String prefix) {
	    String delim = "";
	    
	    // The prefix works as in buildExportConfig, and storeProperty drops these same keys from
	    // the section properties.
	    if( prefix.length() != 0) delim = prefix + ".";
	    
	    StringBuffer buffer = new StringBuffer();
	    
	    buffer.append(delim + "viewer.mode" + "=print\n");
	    buffer.append(delim + "viewer.useprogressbar" + "=false\n");
	    buffer.append(delim + "viewer.allowmultiframe" + "=true\n");
	    buffer.append(delim + "print.mode" + "=silent\n");
	    buffer.append(delim + "export.confirmsave" + "=false\n");
	    buffer.append(delim + "information.debug" + "=debug\n");	    		    
	    buffer.append(delim + "viewer.printcommand" + "=true\n");
	    buffer.append(delim + "print.ignoreerror" + "=false\n");
	    buffer.append(delim + "viewer.showerrormessage" + "=false\n");
	    buffer.append(delim + "viewer.errorcommand" + "=true\n");
	    buffer.append(delim + "viewer.exportcommand" + "=true\n");		    
	    
	    return buffer.toString();
	}

}
