// Stand-in for the other app's history-model service.
package kd.hr.hrcs.servicehelper;

import java.util.Map;

public interface IHRCSHismodelService {

    Map<String, String> getHisEntityEventBo(String formId);
}
