// Stand-in for the host platform's API: dispatching calls to other apps' services.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchServiceHelper {

    private static final Map<List<String>, Object> SERVICES = new HashMap<>();

    // host setup
    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(List.of(String.valueOf(appId), String.valueOf(serviceName)), service);
    }

    public static void clear() {
        SERVICES.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        // cloudId is ignored here, so appId and serviceName alone pick the registered service,
        // whereas the platform routes the call by cloud and app.
        Object service = SERVICES.get(List.of(String.valueOf(appId), String.valueOf(serviceName)));
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName + " registered for app " + appId);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == callArgs.length) {
                try {
                    method.trySetAccessible();
                    return method.invoke(service, callArgs);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + callArgs.length
                + " parameters on service " + serviceName);
    }
}
