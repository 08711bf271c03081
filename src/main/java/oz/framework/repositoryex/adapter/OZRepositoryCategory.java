/*
 * Declares the category operations a repository adapter must provide beyond the base category
 * contract. These cover creating, renaming, describing, deleting and moving categories, creating
 * items inside a category, and existence and count queries. Every method takes an untyped session
 * object first and reports failure as OZRepositoryException. Batch calls take an array of names or
 * paths with companion arrays for descriptions, kinds and attributes.
 */
package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.OZRepositoryException;

public interface OZRepositoryCategory extends IOZRepositoryCategory {


    /**
     * Batch item creation where each item carries its own last-modified time and its own comment.
     * The overload below instead takes version strings and a single comment for the whole batch.
     */
    public String[] createItemInCategory(Object session,
                                         String[] items,
                                         String[] descriptions,
                                         String[] attributes,
                                         InputStream[] srcPaths,
                                         String categoryPath,
                                         long[] lastModified,
                                         int[] kinds,
                                         String[] comments) throws OZRepositoryException;

    /**
     * Returns a boolean, whereas modifyCategoryName returns a String.
     */
    public boolean modifyCategoryDesc(Object session, String path,
                                      String description) throws OZRepositoryException;

    public String[] createItemInCategory(Object session,
                                         String[] items,
                                         String[] descriptions,
                                         String[] attributes,
                                         InputStream[] srcPaths,
                                         String categoryPath,
                                         int[] kinds,
                                         String[] versions,
                                         String comment) throws OZRepositoryException;

    /**
     * The two createCategory overloads differ only in the trailing makeParentCategory flag. Both
     * return a String array.
     */
    public String[] createCategory(Object session,
                                   String[] categories,
                                   String[] descriptions,
                                   String parentPath,
                                   int[] kinds,
                                   String[] attributes,
                                   String comment) throws
        OZRepositoryException;
    public String[] createCategory(Object session,
                                   String[] categories,
                                   String[] descriptions,
                                   String parentPath,
                                   int[] kinds,
                                   String[] attributes,
                                   String comment, boolean makeParentCategory) throws
        OZRepositoryException;

    /**
     * Takes the full categoryPath as well as the parentPath with the old and new names.
     */
    public String modifyCategoryName(Object session,
                                     String categoryPath,
                                     String parentPath, String oldName,
                                     String newName) throws
        OZRepositoryException;


    /**
     * Each category path is paired with an entry in moveToTrashcans, and the result is a boolean
     * array rather than a single flag.
     */
    public boolean[] deleteCategory(Object session,
                                    String[] categoryPaths,
                                    boolean[] moveToTrashcans,
                                    String parentPath,
                                    int[] kinds,
                                    String[] attributes,
                                    String comment) throws
        OZRepositoryException;

    /**
     * Moves a batch of item paths between a source and a target directory in one call, while
     * transferCategory below moves a single category path.
     */
    public boolean transferItem(Object session,
                                String[] itemPaths,
                                String sourceDirectory,
                                String targetDirectory) throws
        OZRepositoryException;

    public boolean transferCategory(Object session,
                                    String categoryPath,
                                    String sourceDirectory,
                                    String targetDirectory) throws
        OZRepositoryException;

    public boolean hasTheCategory(Object session, String categoryPath) throws
        OZRepositoryException;

    /**
     * Returns an int count for the given parent path, alongside the boolean existence check above.
     */
    public int getCategoryCount(Object session, String parentPath) throws
        OZRepositoryException;
}
