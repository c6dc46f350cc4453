/*
 * File helpers: canonical paths with a fallback, recursive timestamps and deletion, and reading a
 * timestamp file.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileUtil {

    public static File canonicalFile(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            // An I/O error while canonicalizing still yields an absolute path, never an exception.
            return f.getAbsoluteFile();
        }
    }

    // "module.xml" -> "module"
    public static String removeSuffix(String name) {
        int dot = name.lastIndexOf('.');
        // Cuts at the last dot only: "a.tar.gz" gives "a.tar".
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static long deepLastModified(File f) {
        long max = f.lastModified();
        // Null for a plain file or an unreadable directory, so the recursion stops there.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                max = Math.max(max, deepLastModified(c));
            }
        }
        return max;
    }

    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteDir(c);
            }
        }
        // Runs after the children are gone because a non-empty directory cannot be deleted;
        // failures are ignored.
        dir.delete();
    }

    // dir/timestamp holds milliseconds as text; null if missing or unreadable
    public static Date readTimestampFile(File dir) {
        try {
            return new Date(Long.parseLong(IOUtil.fileToString(new File(dir, "timestamp")).trim()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
