/*
 * Prunes the viewer debug directory in two passes: it sorts the listing by modified time and trims
 * it to the configured maximum count, then re-lists and deletes entries older than the configured
 * number of days. ViewerDebugChecker submits it to its scheduler, and any exception ends the pass
 * silently.
 */
package oz.framework.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

class ViewerDebugCleaner implements Callable {
    final ViewerDebugChecker owner;
    SimpleDateFormat dateFormat;
    ViewerDebugCleaner(ViewerDebugChecker owner) {
        this.owner = owner;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }
    @Override
    public Object call() throws Exception {
        File dir = null;
        try {
            dir = new File(OZLogManager.getInstance().getViewerDebugLOC()); 
            int maxCount = OZLogManager.getInstance().getViewerDebugMaxCount();
            int vaildDays = OZLogManager.getInstance().getViewerDebugValidDays();
            
//[max 디렉토리 카운트-1]~[파일개수] 를 삭제해.
            File[] fs = sortByModifiedTime(dir.listFiles()); 
            if(fs.length > maxCount) {
                // With maxCount 5 and 8 entries, indexes 4 through 7 of the sorted array are
                // deleted.
                for(int i = maxCount - 1; i < fs.length; i++) {
                    if(fs[i].exists()) {
                        fs[i].delete();
                    }
                }        
            }
// [지정일수]이 지난 파일들은 삭제해. 
            fs = sortByModifiedTime(dir.listFiles()); 
            Calendar startDateCal = null;
            Calendar destDateCal = null;
            Date now = new Date();
            String today = dateFormat.format(now) + " 23:59:59";
            startDateCal = Calendar.getInstance();
            destDateCal = Calendar.getInstance();
            
            // Parsing with the date-only pattern drops the time suffix, so adding a day yields the
            // midnight that starts tomorrow.
            startDateCal.setTime(dateFormat.parse(today));
            startDateCal.add(Calendar.DAY_OF_MONTH, 1);
            for(int i = 0 ; i < fs.length ; i++) {
                if(fs[i].exists()) {
                    destDateCal.setTime(new Date(fs[i].lastModified()));
                    destDateCal.add(Calendar.DAY_OF_MONTH, vaildDays);
                    // A file is deleted once lastModified plus vaildDays falls before that
                    // midnight: with 7 days, a file from seven days ago at 10:00 goes, one from
                    // six days ago stays.
                    if(startDateCal.after(destDateCal)) {
                        fs[i].delete();
                    }
                }
            }
            
        } catch(Exception e) {
            
        }

        return "Called!"; 
    }
    
    public File[] sortByModifiedTime(File[] files) {
        Arrays.sort(files, new FileModifiedComparator(this));
        return files;
    }    
}
