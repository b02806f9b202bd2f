// Stand-in for the host platform's API: runs an operation on stored objects and keeps the last call.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static Call lastCall;

    /** Succeeds for each stored object; fails with an error info for one that is null or not stored. */
    public static OperationResult executeOperate(String opKey, String entityNumber, DynamicObject[] objects,
        OperateOption option) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : objects) {
            pks.add(object == null ? null : object.getPkValue());
        }
        lastCall = new Call(opKey, entityNumber, pks, option == null ? Map.of() : option.getVariables());
        System.out.println("executeOperate " + lastCall);
        return perform(entityNumber, pks);
    }

    /** The outcome of an operation on these pks: success for each stored one, an error info for the others. */
    public static OperationResult perform(String entityNumber, List<Object> pks) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            if (pk != null && BusinessDataServiceHelper.loadSingle(pk, entityNumber) != null) {
                result.getSuccessPkIds().add(pk);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, "数据不存在: " + pk, ErrorLevel.FatalError));
            }
        }
        return result;
    }

    /** Host read-back: the last operation run. */
    public static Call getLastCall() {
        return lastCall;
    }

    public static void clear() {
        lastCall = null;
    }

    public record Call(String opKey, String entityNumber, List<Object> pks, Map<String, String> variables) {
    }
}
