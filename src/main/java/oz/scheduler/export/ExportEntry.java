package oz.scheduler.export;

import java.io.File;
import java.util.Vector;

/**
 * An output entry of a scheduler section: its format, kind and output path.
 */
public class ExportEntry 
{
    
    /**
     * The output format (file extension).
     */
    private String format;

    /**
     * The kind of format, prefixed by the child section if there is one.
     */
    private String kind;
    
    /**
     * Creates an ExportEntry.
     */
    public ExportEntry() {
        buffer = new StringBuffer();
    }
    
    /**
     * Whether the entry is sent as a mail attachment.
     */
    public boolean mailAttach       = false;
    
    /**
     * Whether the entry is used as the mail content.
     */
    public boolean mailContent      = false;

    public boolean handled          = false;
    
    /**
     * Indicated a name of file is whole one name of file(includes the extention)
     */
    public String fileName;
    
    /**
     * Indicated a output name of file is whole name of file(includes the extention) 
     */
    public String outputName;
    
    /**
     * Indicated the primary file.
     */
    public File primaryFile;

    /**
     * Indicated the secondary  file.
     */
    public File secondaryFile;
    
    public StringBuffer buffer         		= null;
    
    /**
     * The directory of the path, or null if the path has none.
     */
     private String directory                = null;
    
    /**
     * Returns true if no directory is set.
     */
	public boolean hasNoDirectory() {
	    return directory == null;
	}
	
	/**
	 * Returns the directory of path.
	 */
	public String getDirectory() {
	    return directory;
	}
	
	/**
	 * Sets the whole path of file.
	 * separate directory information and file name.
	 */
	public void setPath(String aPath) {
	    int iExport = -1;
	    int iIdx = aPath.lastIndexOf("$OZ.#");
	    if (iIdx < 0)
	        iExport =aPath.lastIndexOf("/");
	    else
	        iExport =aPath.lastIndexOf("/",iIdx);

		if ( iExport <= 0 )
			fileName = aPath;
		else {
			String sDirectoryPath = aPath.substring(0, iExport+1);
			directory = sDirectoryPath.startsWith("/") ?
					sDirectoryPath : "/" + sDirectoryPath;
			fileName = aPath.substring(iExport+1);
		}
	}
	
	/**
	 * Stores the directory of the whole path of file.
	 */
	public void setDirectoryPath(String aPath) {
	    int iExport = -1;
	    
	    int iIdx = aPath.lastIndexOf("$OZ.#");
	    if (iIdx < 0)
	        iExport =aPath.lastIndexOf("/");
	    else
	        iExport =aPath.lastIndexOf("/",iIdx);
	    // check Path. ( "/" or not )	    
		if ( iExport <= 0 )
			;
		else {
			String sDirectoryPath = aPath.substring(0, iExport+1);
			if (sDirectoryPath.indexOf(":") == -1)
			    directory = sDirectoryPath.startsWith("/") ? sDirectoryPath : "/" + sDirectoryPath;
			else
			    directory = sDirectoryPath;

		}
	}

	/**
	 * Returns the Format value.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Returns the kind.
	 */
	public String getKind() {
		return kind;
	}
	/**
	 * Sets the pair type and kind value of each section of sceduler configuration file.
	 */
	public void setType(String aFormat, String aKind) {
	    if (aFormat.equalsIgnoreCase("excel"))
	        format = "xls";
	    else if (aFormat.equalsIgnoreCase("word"))
	        format = "doc";	        
	    else if (aFormat.equalsIgnoreCase("text"))
	        format = "txt";
	    else if (aFormat.equalsIgnoreCase("tiff"))
	        format = "tif";
	    else if (aFormat.equalsIgnoreCase("eform_xml"))
	        format = "xml";
	    else
	        format = aFormat;

	    String sPrefix = "";
	    
		if ( aKind.toLowerCase().startsWith("child") ) {
			int pos	 = aKind.lastIndexOf(".") + 1;
			sPrefix = aKind.substring(0, pos);
		}
	    
	    if (aKind.toLowerCase().endsWith("xls"))
	        kind = sPrefix + "excel";
	    else if (aKind.toLowerCase().endsWith("doc"))
	        kind = sPrefix + "word";
	    else if (aKind.toLowerCase().endsWith("txt"))
	        kind = sPrefix + "text";
	    else if (aKind.toLowerCase().endsWith("tif"))
	        kind = sPrefix + "tiff";
	    else if (aKind.toLowerCase().endsWith("hwp"))
	        kind = sPrefix + "hml";	    
	    else
	        kind = aKind;
	}

	/**
	 * Checks whether the output name ends with the extension of the format (or .xlsx).
	 */
	public boolean hasMatchingExtension() {
	    if(outputName.endsWith(".xlsx"))
	        return true;
		return outputName.endsWith("." + getFormat());
	}

	/**
	 * Returns the data extension of file.
	 */
	public static String toFileExtension(String aFormat) {
	    if (aFormat.equalsIgnoreCase("excel"))
	        return "xls";
	    else if (aFormat.equalsIgnoreCase("word"))
	        return "doc";	        
	    else if (aFormat.equalsIgnoreCase("text"))
	        return "txt";
	    else if (aFormat.equalsIgnoreCase("tiff"))
	        return "tif";
	    else if (aFormat.equalsIgnoreCase("hml"))
	        return "hwp";	        
	    else if (aFormat.equalsIgnoreCase("han97"))
	        return "hml";
	    else
	        return aFormat;
	}
	
	/**
	 * Returns the index of the first entry with the given format, or -1.
	 */
	public static int indexOfFormat(String aFormat, Vector anEntries) {
	    ExportEntry entry			= null;
		for ( int i = 0; i < anEntries.size(); i++ ) {
			entry = (ExportEntry) anEntries.elementAt(i);
			if ( entry.getFormat().equalsIgnoreCase(aFormat) )
				return i;
		}
		return -1;
	}
	/**
	 * Entries are equal when format and kind match, ignoring case.
	 */
	@Override
	public boolean equals(Object object)
	{
	    ExportEntry entry = null;
		if ( object instanceof ExportEntry ) {
			entry = (ExportEntry) object;
			if ( !entry.getFormat().equalsIgnoreCase(format) )
				return false;
			if ( !entry.getKind().equalsIgnoreCase(kind) )
				return false;
			return true;
		} 
		return false;
	}
	
	/**
	 * Indicated the ExportEntry note
	 */
	private String note = "";	
	
	/**
	 * Sets the note.
	 */
	public void setNote(String aNote) {
	    note = aNote;
	}
	
	/**
	 * Returns the note.
	 */
	public String getNote() {
	    return note;
	}
	
	private Vector items = new Vector(); 
					
	public void addItem(String anItem) {
	    items.add(anItem);
	}
	
	public Vector getItems() {
	    return items;
	}
}
