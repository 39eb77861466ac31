/*
 * Collects file paths from a folder tree by name suffix, optionally recursing into subfolders.
 */
package cn.gardario.vui.wakeup.test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileViewer {

    /**
     * The full paths of the files under path whose names end with suffix, with those in
     * subfolders when isDepth. Empty when the folder is missing.
     */
    public static List<String> getListFiles(String path, String suffix, boolean isDepth) {
        List<String> lstFileNames = new ArrayList<String>();
        File[] files = new File(path).listFiles();
        // listFiles gives null for a missing path, a plain file or an I/O error, so each of these
        // gives an empty list.
        if (files == null) {
            return lstFileNames;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The recursive call passes depth on, so every level below is searched, not just
                // one.
                if (isDepth) {
                    lstFileNames.addAll(getListFiles(file.getAbsolutePath(), suffix, true));
                }
            } else if (file.getName().endsWith(suffix)) {
                lstFileNames.add(file.getAbsolutePath());
            }
        }
        return lstFileNames;
    }
}
