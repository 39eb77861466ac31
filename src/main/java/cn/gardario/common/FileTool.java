/*
 * Makes sure the folder a file path points into exists, creating it when needed.
 */
package cn.gardario.common;

import java.io.File;

public class FileTool {

    /**
     * Makes the folder part of path exist: path itself when it ends with a separator, else its
     * parent. Returns whether that folder exists.
     */
    public static boolean isPathValid(String path) {
        File folder = path.endsWith(File.separator) ? new File(path) : new File(path).getParentFile();
        // A bare name such as "x.pcm" has no parent, so there is nothing to create and the path
        // counts as valid.
        if (folder == null) {
            return true;
        }
        return folder.isDirectory() || folder.mkdirs();
    }
}
