// Stand-in for the host platform's API: what a form is opened with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the show settings in fields and the custom params in insertion order; toString joins form
 * id, show type, caption, params, close-callback action id and the hasRight and noTitle flags into
 * one line.
 */
public class FormShowParameter {

    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private boolean hasRight;
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public String toString() {
        return formId + " " + openStyle.getShowType() + (caption == null ? "" : " \"" + caption + "\"") + " " + customParams
            + (closeCallBack == null ? "" : " closeCallBack=" + closeCallBack.getActionId())
            + (hasRight ? " hasRight" : "") + (showTitle ? "" : " noTitle");
    }
}
