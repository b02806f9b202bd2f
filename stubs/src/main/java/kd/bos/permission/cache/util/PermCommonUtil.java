// Stand-in for the host platform's API: the switch for hiding buttons without permission.
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    private static boolean enableNoPermBtnHide;

    public static boolean isEnableNoPermBtnHide() {
        return enableNoPermBtnHide;
    }

    // host setup
    public static void setEnableNoPermBtnHide(boolean enable) {
        enableNoPermBtnHide = enable;
    }

    public static void clear() {
        enableNoPermBtnHide = false;
    }
}
