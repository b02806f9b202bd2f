// Stand-in for the host platform's API: attachment panel permission checks.
package kd.bos.web.actions.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FilePremissionUtil {

    // attachment permission items checked for a panel: view/download
    private static final String[] ATTACHMENT_PERM_ITEMS = {"2NJ6+I0X0CJ8"};

    public static void allPermissionQuery(IPageCache cache, String attachKey, long userId, String entityNumber,
            IClientViewProxy proxy, IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        boolean all = true;
        for (String permItemId : ATTACHMENT_PERM_ITEMS) {
            all &= PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        }
        cache.put("attachmentPerm_" + attachKey, String.valueOf(all));
    }

    public static boolean hasAttachmentOpPermission(String entityNumber, String permItemId, IFormView view,
            boolean flag, String attachKey, IClientViewProxy proxy) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), entityNumber, permItemId);
    }
}
