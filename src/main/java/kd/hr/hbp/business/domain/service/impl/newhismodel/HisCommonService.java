/*
 * Common services of history-model pages: finding the attachment panels of a form.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Set;

import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** Walks the control tree under the container and adds the key of every attachment panel. */
    public void findAttachments(Container container, Set<String> attachmentKeys) {
        for (Control control : container.getItems()) {
            if (control instanceof AttachmentPanel) {
                attachmentKeys.add(control.getKey());
            } else if (control instanceof Container) {
                findAttachments((Container) control, attachmentKeys);
            }
        }
    }
}
