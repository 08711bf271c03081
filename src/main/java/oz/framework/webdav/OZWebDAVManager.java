package oz.framework.webdav;

/**
 * The WebDAV storage of a local (NONE) repository, REPOSITORY_STORAGE_TYPE=WEBDAV. This build keeps the
 * repository in local files only: the local adapter hands a null manager to its OZFileWapper objects,
 * and nothing asks a manager for anything yet.
 */
public class OZWebDAVManager {
}
