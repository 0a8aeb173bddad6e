package com.prirolia.waochi.lib.util;

import java.io.File;

public class FileUtil {
    /**
     * Makes the directory and any missing parents, and returns the path.
     */
    public static String mkdir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
