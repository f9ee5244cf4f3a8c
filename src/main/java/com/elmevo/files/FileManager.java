package com.elmevo.files;

import java.io.File;

/**
 * Singleton for the few file operations SystemUtils forwards: making a directory, testing a path
 * and deleting a file.
 */
public class FileManager {

    private static FileManager instance;

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Creates the directory name under parentDirPath if it is missing. Returns it, or null when it
     * cannot be made.
     */
    public File createDirectory(String parentDirPath, String name) {
        File dir = new File(parentDirPath, name);
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        return null;
    }

    public boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
