// Stand-in for the host platform's API: localised text lookup.
package kd.bos.dataentity.resource;

public class ResManager {

    // answers the given text as is
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
