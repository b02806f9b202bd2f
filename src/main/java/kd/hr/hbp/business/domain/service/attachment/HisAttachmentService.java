/*
 * Attachment helpers of history-model pages: new uids for attachments copied into a new page, and
 * the stored attachments of records.
 */
package kd.hr.hbp.business.domain.service.attachment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class HisAttachmentService {

    /**
     * A fresh prefix plus the original's part from its last '-', so that a revise write-back can
     * match the copy to the original by that part: "rc-1-7" gives a new uid ending in "-7".
     */
    public static String buildNewUid(String originUid) {
        int cut = originUid == null ? -1 : originUid.lastIndexOf('-');
        return "rc-" + UUID.randomUUID().toString().replace("-", "") + (cut < 0 ? "" : originUid.substring(cut));
    }

    /** Every stored attachment of those records, of all their panels. */
    public static List<Map<String, Object>> generateAttachmentMapById(Set<Object> ids, String entityNumber) {
        return ids.stream().flatMap(id -> AttachmentServiceHelper.getAttachmentsByExport(entityNumber, id).stream())
                .collect(Collectors.toList());
    }
}
