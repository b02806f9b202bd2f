// Stand-in for the host platform's API: user permission grants in memory.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    // the permission item hasViewPermission checks
    public static final String VIEW_PERM_ITEM = "view";

    private static final Set<List<Object>> GRANTS = new HashSet<>();

    // host setup
    public static void grant(long userId, String entityNumber, String permItemId) {
        GRANTS.add(List.of(userId, String.valueOf(entityNumber), String.valueOf(permItemId)));
    }

    // host setup
    public static void revoke(long userId, String entityNumber, String permItemId) {
        GRANTS.remove(List.of(userId, String.valueOf(entityNumber), String.valueOf(permItemId)));
    }

    public static void clear() {
        GRANTS.clear();
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        return checkPermission(userId, appId, entityNumber, VIEW_PERM_ITEM);
    }

    // appId is not part of a grant
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return GRANTS.contains(List.of(userId, String.valueOf(entityNumber), String.valueOf(permItemId)));
    }

    // filters are accepted as given
    public static boolean matchDataRule(long userId, String appId, String entityNumber, String permItemId,
            QFilter[] filters) {
        return checkPermission(userId, appId, entityNumber, permItemId);
    }
}
