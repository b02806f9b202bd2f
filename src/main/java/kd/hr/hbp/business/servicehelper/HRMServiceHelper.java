/*
 * Calls a service of another HR app through the platform's service dispatch.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    /** Invokes the method of the app's service, e.g. ("hrcs", "IHRCSHismodelService", "getHisEntityEventBo", args). */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", appId, serviceName, methodName, args);
    }
}
