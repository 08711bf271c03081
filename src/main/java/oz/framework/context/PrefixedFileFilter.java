/*
 * Accepts only files that exist, whose name starts with the given prefix, and whose last-modified
 * time is at or after the given cutoff.
 */
package oz.framework.context;

import java.io.File;
import java.io.FileFilter;

final class  PrefixedFileFilter implements FileFilter {
  private String prefix;
  private long modifiedSince = 0;

  public PrefixedFileFilter (String prefix, long modifiedSince) {
    this.prefix = prefix;
    this.modifiedSince = modifiedSince;
  }


  /**
   * The name check is case-sensitive, and a cutoff of 0 lets any existing file pass the time
   * check.
   */
  public boolean accept (File aFile) {
    return (aFile.exists()
            && aFile.getName().startsWith(prefix)
            && aFile.lastModified() >= this.modifiedSince );
  }
}
