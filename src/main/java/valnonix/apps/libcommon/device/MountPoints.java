package valnonix.apps.libcommon.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.logging.Logger;

/**
 * Utility class for obtaining information about the mount points of the device.
 */
public class MountPoints {

    private static final String tag = "MountPoints";
    /**
     * Shared static cache filled once per process and never cleared; filled and read only under
     * the class lock, in getMountPoint.
     */
    private static final List<String> mountPoints = new ArrayList<String>(32);

    private MountPoints() {
    }

    public static boolean isSameMountPoint(File dir1, File dir2) {
        // Files on no known mount both resolve to FileUtils.DEFAULT_PATH and so compare as equal.
        return getMountPoint(dir1).equals(getMountPoint(dir2));
    }

    private static synchronized String getMountPoint(File file) {
        loadMountPoints();
        String result = FileUtils.DEFAULT_PATH;

        String dirPath = FileUtils.normalizePath(file.getAbsolutePath());

        for (String mountPoint : mountPoints) {
            // The longest mount point containing the path wins.
            if ((dirPath.equals(mountPoint) || dirPath.startsWith(withSeparator(mountPoint)))
                    && mountPoint.length() > result.length()) {
                result = mountPoint;
            }
        }

        return result;
    }

    private static String withSeparator(String path) {
        return path.endsWith(FileUtils.SEPARATOR) ? path : path + FileUtils.SEPARATOR;
    }

    private static void loadMountPoints() {
        // Returns early once loaded; a failed or empty read is retried on every call.
        if (mountPoints != null && mountPoints.size() > 0) {
            return;
        }

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/self/mountinfo"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Splitting on runs of whitespace; escaped spaces in paths stay escaped.
                final String[] fields = line.split("\\s+");
                // the fifth field of a mountinfo line is the mount point
                if (4 < fields.length) {
                    String mountPoint = fields[4];
                    mountPoints.add(FileUtils.normalizePath(mountPoint));
                }
            }
        } catch (Exception e) {
            // Paths read before the failure stay cached, so the list may be partial.
            Logger.error(tag, "Unable to initialize mount data because of exception: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

}
