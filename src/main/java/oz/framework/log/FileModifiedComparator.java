/*
 * Orders files by the text of their last-modified times, for ViewerDebugCleaner's directory
 * sorting.
 */
package oz.framework.log;

import java.io.File;
import java.util.Comparator;

class FileModifiedComparator implements Comparator {
    final ViewerDebugCleaner owner;
    FileModifiedComparator(ViewerDebugCleaner owner) {
        this.owner = owner;
    }
    public int compare(Object o1, Object o2) {
        String file1TimeStamp = "";
        String file2TimeStamp = "";
        
        file1TimeStamp = ((File) o1).lastModified() +"";
        file2TimeStamp = ((File) o2).lastModified() +"";
        
        // Compares timestamps as decimal text; equal-length values sort numerically, e.g. 1700
        // before 1800.
        return file1TimeStamp.compareTo(file2TimeStamp);
    }
}
