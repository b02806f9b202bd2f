// Stand-in for the host platform's API: string helpers.
package kd.bos.dataentity.utils;

/**
 * Each helper calls the same-named Commons Lang method.
 */
public class StringUtils {

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static String substringAfter(String str, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(str, separator);
    }
}
