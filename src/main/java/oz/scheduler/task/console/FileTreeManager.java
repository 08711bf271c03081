/*
 * Builds a flat JSON node list of the scheduler directory tree and renames files whose paths stay
 * under the scheduler root. getFileTree resolves the root, emits a "/" root node, then
 * addDirectories keeps only top-level folders for which the recursive containsOzsFile scan finds
 * an .ozs file somewhere below, and hands each one to addFolderNode. addFolderNode recurses into
 * subfolders and adds folder and .ozs file nodes, each carrying ID, NAME and PARENT_ID so the
 * client can link nodes by their parent path. Both public methods catch failures and return a
 * status, message and errorCode envelope.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.scheduler.FileSystemHelper;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.export.FileRenamer;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * Scheduler UI Extension
 * FileTreeManager ( 파일 트리 정보를 가져오기, 파일 리네임 기능 )
 */
public class FileTreeManager extends BaseHandler {

    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskConvert");

    /**
     * 파일 트리 정보를 File Tree를 표시 하기 위해 JSONArray 형식으로 변환
     * 자식 디렉토리에 .ozs 파일이 있을 때만 트리 정보를 생성
     */
    private void addDirectories(File dir, JsonArray dirs, String rootPath) {

        // listFiles returns null when the path is not a readable directory; the loop then throws
        // NullPointerException, which getFileTree catches and reports as status 500.
        for (File file : dir.listFiles()) {

            // .ozs 파일이 있을 때만 트리 정보 생성
            if (file.isDirectory() && containsOzsFile(file) == true) {
                // The .ozs filter applies only at this first level; addFolderNode adds every
                // nested subfolder whether or not it holds .ozs files.
                addFolderNode(file, dirs, rootPath);
            }
        }
    }

    /**
     * 폴더 노드와 하위 .ozs 파일 노드를 트리 정보에 추가
     * "/folder path" 형식
     */
    private void addFolderNode(File folder, JsonArray folders, String rootPath) {
        JsonObject node = new JsonObject();
        // The ID is the bare folder name, not its path.
        node.put(ID, folder.getName());
        node.put(NAME, folder.getName());

        String parentPath = PathNormalizer.normalize(folder.getParentFile().getPath());
        // Strips the root prefix to get a root-relative parent path, assuming the normalized
        // parent begins with rootPath; e.g. root "/sched" and parent "/sched/a" give "/a".
        parentPath = parentPath.substring(rootPath.length());
        if(StringUtil2.isEmpty(parentPath)) {
            // An empty remainder means the folder sits directly under the root, so it points at
            // the root node whose ID is "/".
            parentPath = "/";
        }
        node.put(PARENT_ID, parentPath);
        folders.add(node);

        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addFolderNode(file, folders, rootPath);
            } else if (file.getName().endsWith(".ozs")) {
                JsonObject fileNode = new JsonObject();
                fileNode.put(ID, file.getName());
                fileNode.put(NAME, file.getName());

                String filePParentPath = PathNormalizer.normalize(file.getParentFile().getPath());
                filePParentPath = filePParentPath.substring(rootPath.length());
                // Unlike folder nodes, file nodes drop the leading slash, so a parent of "/a"
                // becomes "a".
                if (filePParentPath.startsWith("/")) {
                    filePParentPath = filePParentPath.substring(1);
                }
                if(StringUtil2.isEmpty(filePParentPath)) {
                    filePParentPath = "/";
                }
                fileNode.put(PARENT_ID, filePParentPath);
                folders.add(fileNode);
            }
        }
    }

    /**
     * 해당 디렉토리에 .ozs 파일이 있는지 체크
     */
    private boolean containsOzsFile(File folder) {
        boolean boolResult = false;
        // Depth-first scan that stops at the first .ozs file found, so a match near the top avoids
        // walking the rest of the subtree.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                if (containsOzsFile(file)) {
                    boolResult = true;
                    break;
                }
            } else {
                if (file.getName().endsWith(".ozs")) {
                    boolResult = true;
                    break;
                }
            }
        }
        return boolResult;
    }

    /**
     * 파일 트리 정보를 가져오는 메소드
     */
    public JsonObject getFileTree() {
        JsonObject result = new JsonObject();
        try {
            JsonArray dirs = new JsonArray();
            // The same resolved root string is passed down as the prefix that addFolderNode strips
            // from every parent path.
            String path = FileSystemHelper.resolveSchedulerPath("/");
            File file = new File(path);
            JsonObject node = null;

            // root 디렉토리 정보 생성
            node = new JsonObject();
            node.put(ID, "/");
            node.put(NAME, "/");
            node.put(PARENT_ID, "");
            dirs.add(node);
            // If the root does not exist, the response still succeeds with only the root node.
            if (file.exists() == true) {
                addDirectories(file, dirs, path);
            }

            result.put("result", dirs);
            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                result.put("status", 500);
                result.put("message", e.getMessage());
                result.put("errorCode", 1040701);
            } catch (JsonException e1) {
            }
        }

        return result;
    }

    /**
     * 경로가 스케줄러 루트 디렉토리 하위에 있는지 체크
     */
    private boolean isInSchedulerPath(String path) throws IOException {
        // A null path passes this check rather than being rejected here.
        if (path == null) {
            return true;
        }
        File base = new File(FileSystemHelper.resolveSchedulerPath("/")).getCanonicalFile();
        // Canonical form resolves ".." segments and links before comparing, so a path like "../x"
        // is judged by where it really points.
        File target = new File(base, path).getCanonicalFile();
        String basePath = base.getPath();
        // Adding the separator keeps a sibling such as "/sched2" from matching a base of "/sched"
        // by plain prefix.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.getPath().equals(basePath) || target.getPath().startsWith(prefix);
    }

    /**
     * 파일 리네임 기능
     */
    public JsonObject renameFile(String rBody) {
        JsonObject result = new JsonObject();
        try {
            JsonObject jsonObj = new JsonObject(rBody);

            String oldFilePath = jsonObj.getString("oldFilePath");
            String newFilePath = jsonObj.getString("newFilePath");
            // Both paths are checked before any rename is attempted, so a bad target leaves the
            // old file untouched.
            if (!isInSchedulerPath(oldFilePath) || !isInSchedulerPath(newFilePath)) {
                throw new IllegalArgumentException("Invalid file path");
            }

            FileRenamer.rename(oldFilePath, newFilePath);

            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                result.put("status", 500);
                result.put("message", e.getMessage());
                result.put("errorCode", 1040702);
            } catch (JsonException e1) {
            }
        }

        return result;
    }
}
