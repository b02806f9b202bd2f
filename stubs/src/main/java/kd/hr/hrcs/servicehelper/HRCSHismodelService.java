// Stand-in for the other app's history-model service.
package kd.hr.hrcs.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class HRCSHismodelService implements IHRCSHismodelService {

    private final Map<String, Map<String, String>> settingsByForm = new HashMap<>();

    // host setup
    public void setHisEntityEventBo(String formId, Map<String, String> settings) {
        settingsByForm.put(formId, new HashMap<>(settings));
    }

    @Override
    public Map<String, String> getHisEntityEventBo(String formId) {
        Map<String, String> settings = settingsByForm.get(formId);
        return settings == null ? new HashMap<>() : new HashMap<>(settings);
    }
}
