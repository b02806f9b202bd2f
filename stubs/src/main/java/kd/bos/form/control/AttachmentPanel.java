// Stand-in for the host platform's API: an attachment panel; uploads are staged in the page cache.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private String attachmentCountField;

    public AttachmentPanel(String key) {
        super(key);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void bindData(List<Map<String, Object>> data) {
        attachmentData = new ArrayList<>(data);
        view.record("bindData", getKey() + " " + data.size());
    }

    /** Stages the attachments in the page cache entry "TampAttCache" + page id, under this panel's key. */
    @SuppressWarnings("unchecked")
    public void upload(List<Map<String, Object>> data) {
        IPageCache cache = view.getPageCache();
        String cacheKey = "TampAttCache" + view.getPageId();
        String staged = cache.get(cacheKey);
        Map<String, Object> panels = staged == null ? new HashMap<>() : SerializationUtils.fromJsonString(staged, Map.class);
        panels.put(getKey(), data);
        cache.put(cacheKey, SerializationUtils.toJsonString(panels));
        view.record("upload", getKey() + " " + data.size());
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public String getAttachmentCountField() {
        return attachmentCountField;
    }

    public void setAttachmentCountField(String attachmentCountField) {
        this.attachmentCountField = attachmentCountField;
    }
}
