// Stand-in for the host platform's API: normalising a stored file path.
package kd.bos.web.actions.utils;

import java.io.IOException;

public class FilePathUtil {

    // backslashes become '/', and a leading '/' is ensured
    public static String dealPath(String path, String type) throws IOException {
        if (path == null) {
            return null;
        }
        String result = path.replace('\\', '/');
        return result.startsWith("/") ? result : "/" + result;
    }
}
