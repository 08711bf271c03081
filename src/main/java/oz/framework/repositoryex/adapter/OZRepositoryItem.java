/*
 * Declares the item operations a repository adapter must provide beyond the base item contract.
 * These cover creating, renaming, deleting and checking in items, changing an item's time, listing
 * items in a category, and reading item contents as streams. Most calls work on batches given as
 * arrays, with contents passed as InputStream arrays. Every method takes an untyped session object
 * and throws OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZItemInfoList;

public interface OZRepositoryItem extends IOZRepositoryItem {

    /**
     * Takes full item paths plus a category, per-item last-modified times and per-item comments.
     * The later createItem overload takes bare item names, a category path, attributes and one
     * comment.
     */
    public String[] createItem(Object session, String[] itemFullPaths,
                               String[] descriptions, InputStream[] srcPaths,
                               String category, long[] lastModified,
                               int[] kinds, String[] comments) throws
        OZRepositoryException;

    public boolean modifyItemTime(Object session, String fullPath,
                                  long lastModifiedTime) throws
        OZRepositoryException;

    /**
     * Batch check-in returning a boolean array. This overload carries a boolean array named flags
     * and per-item long times, while the overload at the end adds a userId and has no long time
     * array.
     */
    public boolean[] checkInItem(Object session, String[] itemFullPaths,
                                 InputStream[] binaries,
                                 String comments, boolean[] flags,
                                 long[] lastModifiedTimes,
                                 int[] kinds, String[] versions) throws
        OZRepositoryException;

    public IOZItemInfoList getItemInfoListInCategory(Object session, String categoryPath,
        boolean deep) throws OZRepositoryException;


    public int getItemVersionByDatetime(Object session, String itemFullPath) throws OZRepositoryException;

    /**
     * The two getItems overloads differ in their per-item arrays. This one takes attach flags,
     * long includeAllVersion values, int hasDeleteItem markers and string types. The other takes
     * int types and reserved strings. Both take one time limit for the whole batch.
     */
    public InputStream[] getItems(Object session, String[] itemFullPaths,
                                  boolean[] includeAttachInfo,
                                  long[] includeAllVersion,
                                  int[] hasDeleteItem, String[] type,
                                  long lastModfiedTimeLimit) throws
        OZRepositoryException;

    public InputStream[] getItems(Object session, String[] itemFullPaths,
                                  int[] type, String[] reserved,
                                  long lastModifiedTimeLimit) throws
        OZRepositoryException;

    public String[] createItem(Object session,
                               String[] itemNames,
                               String[] descriptions,
                               InputStream[] srcPaths,
                               String categoryPath,
                               int[] kinds,
                               String[] attributes,
                               String comment) throws OZRepositoryException;


    /**
     * Returns a String, while modifyItemTime returns boolean.
     */
    public String modifyItemName(Object session,
                                 String parentPath,
                                 String curName, String parentPath1,
                                 String newName) throws
        OZRepositoryException;


    /**
     * Pairs each item name with an entry in deleteAll and returns a boolean array.
     */
    public boolean[] deleteItem(Object session,
                                String[] itemNames,
                                boolean[] deleteAll,
                                String categoryPath, int[] kinds,
                                String[] attributes,
                                String comment) throws
        OZRepositoryException;

    public boolean[] checkInItem(Object session, String[] itemFullPaths,
                                 InputStream[] binaries,
                                 String comments, boolean[] lastModifiedTimes,
                                 int[] kinds, String[] versions, String userId) throws
        OZRepositoryException;

}
