/*
 * Moves attachment-panel data between a form view, its show parameters, its page cache and
 * operation options for history-model pages. Panel keys always come from
 * HisCommonService.findAttachments walking the root control. reloadAttachments loads stored
 * attachments per panel and parks them under "load_attachment_from_db".
 * putAttachmentsIntoCustomParam then flattens them, or the live panel data, into an "attachments"
 * list on the parameter of a page being opened. In that page, newPageProcessAttachments or
 * setAttachmentsForNonTime regroup the list by "fattachmentpanel", assign new uids, bind it to the
 * panels and record it in the "changeAttachments" cache, which remove later uses to intercept
 * deletions.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Only static helpers; apart from the logger it holds no state, and everything it shares lives in
 * the view's page cache and show parameters.
 */
public class HisAttachmentTool {

    private static final Log LOGGER = LogFactory.getLog(HisAttachmentTool.class);

    /**
     * 注册附件上传监听
     * @param view
     * @param listener
     */
    @SuppressWarnings("unchecked")
    public static void registerAttachments(IFormView view, UploadListener listener) {

        // Flat list of attachment maps, each naming its panel under "fattachmentpanel"; normally
        // written by putAttachmentsIntoCustomParam on the page that opened this one.
        List<Map<String, Object>> attachments =
            (List<Map<String, Object>>)view.getFormShowParameter().getCustomParam("attachments");

        // 自定义参数为空，则重新读取附件面板的附件
        if (attachments == null) {
            Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
            // findAttachments fills the set with the keys of every attachment panel under the root
            // control; 16 is only an initial capacity, not a limit.
            HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);

            if (attachment.isEmpty()) {
                return;
            }

            // 注册附件上传监听
            attachment.forEach(attachKey -> {
                // Every panel found gets the same listener, so one listener receives upload events
                // from all panels.
                AttachmentPanel attachmentpanel = view.getControl(attachKey);
                attachmentpanel.addUploadListener(listener);
            });

        } else {

            // 按自定义参数中的附件面板注册附件上传监听
            attachments.stream().map(attach -> (String)attach.get("fattachmentpanel")).distinct()
                .forEach(attachKey -> {
                    // distinct() above ensures a panel holding several attachments gets the
                    // listener once rather than once per attachment.
                    AttachmentPanel attachmentpanel = view.getControl(attachKey);
                    attachmentpanel.addUploadListener(listener);
                });
        }

    }

    /**
     * 禁用页面中的附件面板
     * @param view
     */
    public static void hideAttachmentsBtn(IFormView view) {
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);

        if (attachment.isEmpty()) {
            return;
        }

        // Only the enabled state changes; the bound attachment data stays as it is.
        attachment.forEach(attachKey -> view.setEnable(Boolean.FALSE, attachKey));
    }

    /**
     * 临时保存各个附件到 op 中
     * @param args
     * @param view
     */
    public static void saveAttachmentInfoToOp(BeforeDoOperationEventArgs args, IFormView view) {
        // Snapshots every panel's current attachments into the operation option before the
        // operation runs, so the server side can read them as JSON keyed by panel key.
        Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachKeys);

        if (attachKeys.isEmpty()) {
            return;
        }

        // 各个附件列表集合map
        final Map<String, Object> attachmentInfo = new HashMap<>();
        attachKeys.forEach(attachKey -> {
            final AttachmentPanel attachmentPanel = view.getControl(attachKey);
            List<Map<String, Object>> attachs = attachmentPanel.getAttachmentData();
            Set<String> uidSet = Sets.newHashSetWithExpectedSize(16);
            // Removes in place from the panel's own list by uid, keeping the first occurrence; a
            // missing uid counts as null, so a second null-uid entry is dropped too.
            attachs.removeIf(data -> {
                // 获取uid
                String uid = (String)data.get("uid");
                if (uidSet.contains(uid)) {
                    return true;
                } else {
                    uidSet.add(uid);
                    return false;
                }
            });

            attachs.forEach(attach -> {
                try {
                    String url = (String)attach.get("url");
                    // Temporary-file download links and relative paths keep their url, except that
                    // a stored "originUrl" replaces it; any other url is treated as a download
                    // link whose "path=" value becomes the new url. For example
                    // "…download.do?path=%252Fa.txt" is decoded here to "path=%2Fa.txt" and
                    // decoded again inside getPathFromDownloadUrl to "/a.txt" before dealPath.
                    if (url.contains("tempfile/download.do?configKey")
                        || url.startsWith("/")) {
                        if (attach.containsKey("originUrl")) {
                            // 将原来的 url 放到属性附件的 url 属性中
                            attach.put("url", attach.remove("originUrl"));
                        }

                    } else {
                        attach.put("url",
                            getPathFromDownloadUrl(
                                URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                    }

                } catch (IOException e) {
                    // A decoding failure is only logged; that attachment keeps its current url and
                    // the loop continues with the rest.
                    LOGGER.error(e);
                }
            });

            // The stored value is the same list object the panel returned, already deduplicated
            // and with rewritten urls.
            attachmentInfo.put(attachKey, attachs);
        });

        if (attachmentInfo.isEmpty()) {
            return;
        }

        // The operation's option is what carries the data across; "opHisTempAttachments" receives
        // the JSON of panel key to attachment list.
        FormOperate operate = (FormOperate)args.getSource();
        // 附件删除标识
        String attachDeleteFlagStr = view.getPageCache().get("attachDeleteFlag");
        if (HRStringUtils.isNotEmpty(attachDeleteFlagStr)) {
            operate.getOption().setVariableValue("attachDeleteFlag",
                attachDeleteFlagStr);
        }

        // 设置操作选项
        operate.getOption().setVariableValue("opHisTempAttachments",
            SerializationUtils.toJsonString(attachmentInfo));
    }

    /**
     * 放置附件
     * 
     * @param view
     * @param formShowParameter
     */
    @SuppressWarnings("unchecked")
    public static void putAttachmentsIntoCustomParam(IFormView view,
        FormShowParameter formShowParameter) {

        // Builds the attachment list for a page about to be shown from the current view,
        // preferring data that reloadAttachments placed on this view's parameter.
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);

        if (attachment.isEmpty()) {
            return;
        }

        List<Map<String, Object>> attachments = Lists.newArrayListWithCapacity(16);

        // 优先取自定义参数中从数据库加载的附件，否则取附件面板中的附件
        Map<String, List<Map<String, Object>>> mapDisAttachParam = (Map<String, List<Map<String, Object>>>)view
            .getFormShowParameter().getCustomParam("load_attachment_from_db");

        // When the database map is used it is removed from the custom params afterwards, so the
        // next call falls back to reading the panels.
        if (mapDisAttachParam == null || mapDisAttachParam.isEmpty()) {
            for (String attachKey : attachment) {
                AttachmentPanel attachmentPanel = view.getControl(attachKey);
                // 直接从附件Panel中取值
                attachments.addAll(attachmentPanel.getAttachmentData());
            }

        } else {
            // Panels reloadAttachments skipped because they had no stored data are absent from the
            // map, so a null entry just adds nothing.
            for (String attachKey : attachment) {
                // 无附件的面板不在该参数中
                List<Map<String, Object>> panelAttachments = mapDisAttachParam.get(attachKey);
                if (panelAttachments != null) {
                    attachments.addAll(panelAttachments);
                }
            }

            // 清除已使用的自定义参数
            view.getFormShowParameter().getCustomParams().remove("load_attachment_from_db");
        }

        // 去除重复的附件信息
        removeRepeatAttachmentsForList(attachments);

        // Set even when the list is empty, replacing any earlier "attachments" parameter on the
        // target page.
        formShowParameter.setCustomParam("attachments", attachments);
    }


    /**
     * 根据单据主键放置附件
     * 
     * @param formId
     * @param pkId
     * @param formShowParameter
     */
    @Deprecated
    public static void putAttachmentsIntoCustomParam(String formId, Object pkId,
        FormShowParameter formShowParameter) {
        // Loads by form id and primary key through getAttachmentsByExport instead of reading any
        // view; the parameter is set only when something was returned.
        List<Map<String, Object>> attachments =
            AttachmentServiceHelper.getAttachmentsByExport(formId, pkId);
        if (attachments != null && attachments.size() > 0) {
            formShowParameter.setCustomParam("attachments", attachments);
        }
    }

    /**
     * 放置附件
     * 
     * @param formShowParameter
     * @param view
     */
    public static void putAttachmentsIntoCustomParam(FormShowParameter formShowParameter,
        IFormView view) {
        // Same as the view-first overload except it always reads the live panel data and ignores
        // "load_attachment_from_db".
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        // 获取附件面板 key 集合
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);

        if (attachment.isEmpty()) {
            return;
        }

        List<Map<String, Object>> attachments = Lists.newArrayListWithCapacity(16);
        for (String attachKey : attachment) {
            AttachmentPanel attachmentPanel = view.getControl(attachKey);
            attachments.addAll(attachmentPanel.getAttachmentData());
        }

        // 去除重复的附件信息
        removeRepeatAttachmentsForList(attachments);

        // Only set when at least one attachment remains after deduplication, so an existing
        // "attachments" parameter is left untouched otherwise.
        if (attachments != null && attachments.size() > 0) {
            formShowParameter.setCustomParam("attachments", attachments);
        }
    }

    /**
     * 新页面处理附件
     * 
     * @param view
     */
    @SuppressWarnings("unchecked")
    public static void newPageProcessAttachments(IFormView view) {
        // "his_is_disable" works as a one-shot flag: when it is "true" it is cleared and
        // attachment processing is skipped this time only.
        String his_is_disable = (String)view.getFormShowParameter().getCustomParam("his_is_disable");
        if ("true".equals(his_is_disable)) {
            view.getFormShowParameter().setCustomParam("his_is_disable", null);
            return;
        }
        String his_action = (String)view.getFormShowParameter().getCustomParam("his_action");
        // Only the insert-data and copy-history-data actions copy attachments into the new page;
        // any other action leaves the panels as loaded.
        if ("open_insert_data_page".equals(his_action)
            || "open_copy_his_data_page".equals(his_action)) {
            Map<String, List<Map<String, Object>>> attachmentMap =
                getAttachmentsFromParams(view);
            setAttachments(view, attachmentMap);
        }
    }

    @SuppressWarnings("unchecked")
    public static void setAttachments(IFormView view,
        Map<String, List<Map<String, Object>>> attachmentMap) {
        // Expects panel key to attachment list, as built by getAttachmentsFromParams; a null map
        // does nothing.
        if (attachmentMap == null) {
            return;
        }
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // 获取当前页面的实体编码
        String entityNumber = view.getEntityId();
        // 代理客户端，操作跨容器控件
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

        attachmentMap.forEach((attachKey, attachmentMaps) -> {
            // Rewrites the caller's maps in place: each gets a uid from buildNewUid, "sort" set to
            // its list index (three entries get 0, 1, 2), and "attPkId" removed. Because the maps
            // are shared, the JSON cached at the end holds the new uids.
            for (int i = 0; i < attachmentMaps.size(); i++) {
                Map<String, Object> map = attachmentMaps.get(i);
                String originUid = (String)map.get("uid");
                String uid = HisAttachmentService.buildNewUid(originUid);
                map.put("uid", uid);
                // 为保证排序
                map.put("sort", i);
                // 附件主键清空
                map.remove("attPkId");
            }

            // 序列化附件数据（新 uid），用于注册至附件面板
            String copyStr = SerializationUtils.toJsonString(attachmentMaps);
            // copyStr was serialized before bindData and upload, so the client receives an
            // independent copy rebuilt from JSON rather than the list handed to the panel.
            AttachmentPanel attachmentpanel = view.getControl(attachKey);
            //设置附件面板的权限状态码
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId,
                entityNumber, clientViewProxy, view);
            // 判断是否有查看和下载的权限,attachKey是面板对应的真实key
            boolean hasPermission =
                FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8",
                    view, false, attachKey, clientViewProxy);
            // 绑定附件数据
            attachmentpanel.bindData(attachmentMaps);
            // upload is called with the full list before the permission check; without permission
            // only the bound display is replaced by an empty list.
            attachmentpanel.upload(attachmentMaps);
            // 无权限则隐藏数据
            if (!hasPermission) {
                attachmentpanel.bindData(Lists.newArrayList());
            }

            // 使用上面序列化的附件重新构造数据
            List<Map<String, Object>> copyAttachments =
                (List<Map<String, Object>>)SerializationUtils.fromJsonString(copyStr, List.class);

            // 代理客户端添加附件数据
            clientViewProxy.invokeControlMethod(attachKey, "addAttachment",
                new Object[] {copyAttachments});
        });

        // remove reads this cache to recognise attachments placed by this method and handle their
        // deletion itself instead of the default behaviour.
        view.getPageCache().put("changeAttachments",
            SerializationUtils.toJsonString(attachmentMap));
    }

    /**
     * 设置无时间主单附件数据
     * 
     * @param view
     */
    @SuppressWarnings("unchecked")
    public static void setAttachmentsForNonTime(IFormView view) {
        // Same flow as setAttachments but reads the list from the "attachments" parameter itself
        // and also clears "lastModified" on each attachment.
        Map<String, List<Map<String, Object>>> attachmentMap =
            getAttachmentsFromParams(view);
        if (attachmentMap == null) {
            return;
        }
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // 获取当前页面的实体编码
        String entityNumber = view.getEntityId();
        // 代理客户端，操作跨容器控件
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

        attachmentMap.forEach((attachKey, attachmentMaps) -> {
            for (int i = 0; i < attachmentMaps.size(); i++) {
                // Same in-place rewrite as in setAttachments: new uid, "sort" equal to the index,
                // and "attPkId" and "lastModified" removed.
                Map<String, Object> map = attachmentMaps.get(i);
                String originUid = (String)map.get("uid");
                String uid = HisAttachmentService.buildNewUid(originUid);
                map.put("uid", uid);
                // 为保证排序
                map.put("sort", i);
                // 附件主键清空
                map.remove("attPkId");
                // 附件最后修改时间清空
                map.remove("lastModified");
            }

            // 序列化附件数据（新 uid），用于注册至附件面板
            String copyStr = SerializationUtils.toJsonString(attachmentMaps);
            // The snapshot in copyStr already carries the new uids and the removed keys; it is
            // later rebuilt as the payload for the client "addAttachment" call.
            AttachmentPanel attachmentpanel = view.getControl(attachKey);
            //设置附件面板的权限状态码
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId,
                entityNumber, clientViewProxy, view);
            // 判断是否有查看和下载的权限,attachKey是面板对应的真实key
            boolean hasPermission =
                FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8",
                    view, false, attachKey, clientViewProxy);
            // 绑定附件数据
            attachmentpanel.bindData(attachmentMaps);
            // As in setAttachments, the panel is bound and uploaded with the full list first, then
            // emptied on screen if the user lacks permission.
            attachmentpanel.upload(attachmentMaps);
            // 无权限则隐藏数据
            if (!hasPermission) {
                attachmentpanel.bindData(Lists.newArrayList());
            }

            // 使用上面序列化的附件重新构造数据
            List<Map<String, Object>> copyAttachments =
                (List<Map<String, Object>>)SerializationUtils.fromJsonString(copyStr, List.class);

            // 代理客户端添加附件数据
            clientViewProxy.invokeControlMethod(attachKey, "addAttachment",
                new Object[] {copyAttachments});
        });

        // Cached under the same "changeAttachments" key that setAttachments uses, so remove treats
        // both paths alike.
        view.getPageCache().put("changeAttachments",
            SerializationUtils.toJsonString(attachmentMap));
    }

    /**
     * 根据 Params 中的数据获取附件集合
     * 
     * @param view - 视图
     * @return 附件集合
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, List<Map<String, Object>>> getAttachmentsFromParams(
        IFormView view) {
        // Returns null when the parameter is absent; Collectors.groupingBy throws on a null key,
        // so every entry must carry "fattachmentpanel".
        List<Map<String, Object>> attachments = (List<Map<String, Object>>)view
            .getFormShowParameter().getCustomParam("attachments");
        if (attachments == null) {
            return null;
        }
        return attachments.stream()
            .collect(Collectors.groupingBy(attachment -> (String)attachment.get("fattachmentpanel")));
    }

    /**
     * 删除附件
     * 
     * @param evt
     */
    @SuppressWarnings("unchecked")
    public static void remove(UploadEvent evt, IFormView view, IDataModel model) {

        // 获取缓存
        String changeAttachmentStr = view.getPageCache().get("changeAttachments");

        // Without the cache nothing was placed by setAttachments on this page, so the default
        // deletion proceeds untouched.
        if (HRStringUtils.isEmpty(changeAttachmentStr)) {
            return;
        }

        Map<String, List<Map<String, Object>>> attachmentsMap =
            (Map<String, List<Map<String, Object>>>)SerializationUtils
                .fromJsonString(changeAttachmentStr, Map.class);
        // All panels' cached attachments are flattened into one list because only membership by
        // uid matters here.
        List<Map<String, Object>> attachments = attachmentsMap.values()//
            .stream()//
            .flatMap(Collection::stream)//
            .collect(Collectors.toList());

        // Only the first entry of the event's urls is examined; it is expected to be a map
        // carrying "uid".
        Map<String, Object> attach = (Map<String, Object>)evt.getUrls()[0];

        // 如果要删除的附件不属于当前对象，则直接返回
        boolean isNotExist = attachments.stream()//
            .noneMatch(attachment -> HRStringUtils.equals((String)(attach.get("uid")),
                (String)attachment.get("uid")));
        // An attachment not recorded in "changeAttachments" is left to the default deletion.
        if (isNotExist) {
            return;
        }

        // The default deletion is cancelled and the attachment is instead removed from the
        // per-page "TampAttCache" entry and from the client.
        evt.setCancel(true);

        // 获取当前上传控件的标识
        AttachmentPanel attachmentpanel = view.getControl(evt.getCallbackKey());
        // 获取当前缓存的附件
        List<Map<String, Object>> tempAtts = getAttPageCache(attachmentpanel.getKey(), view);
        // With nothing cached for this panel the method returns with the event still cancelled.
        if (tempAtts.isEmpty()) {
            return;
        }
        // 移除当前附件数据
        for (Map<String, Object> tempAtt : tempAtts) {
            // Removes only the first matching uid; the break matters because continuing the
            // for-each after remove would throw ConcurrentModificationException.
            if (attach.get("uid").equals(tempAtt.get("uid"))) {
                tempAtts.remove(tempAtt);
                break;
            }
        }

        // 附件集合保存至缓存
        setAttPageCache(attachmentpanel.getKey(), tempAtts, view);
        // 将附件数量设置为最新值
        if (StringUtils.isNotBlank(attachmentpanel.getAttachmentCountField())) {
            // The count field is optional; when configured it is set to the remaining cached
            // count, e.g. 3 cached minus 1 removed gives 2.
            model.setValue(attachmentpanel.getAttachmentCountField(), tempAtts.size());
        }

        // 代理客户端
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // The client-side removal needs both the "remove" flag and the uid so the panel drops the
        // same entry that was taken out of the cache.
        Map<String, Object> removeResult = new HashMap<String, Object>();
        removeResult.put("remove", Boolean.TRUE);
        removeResult.put("uid", attach.get("uid"));
        clientViewProxy.invokeControlMethod(attachmentpanel.getKey(), "removeAttachment",
            new Object[] {removeResult});

    }

    /**
     * 附件去重
     * 
     * @param attachmentData 附件数据
     */
    public static void removeRepeatAttachmentsForList(List<Map<String, Object>> attachmentData) {
        // 通过uid（唯一），去除重复附件
        Set<String> uidSet = Sets.newHashSetWithExpectedSize(16);
        // Works through the iterator so entries can be removed in place; the list must support
        // Iterator.remove. Example: uids [a, b, a, c] become [a, b, c], keeping the first of each.
        Iterator<Map<String, Object>> it = attachmentData.iterator();
        while (it.hasNext()) {
            Map<String, Object> mapData = it.next();
            // 获取uid
            String uid = (String)mapData.get("uid");
            if (uidSet.contains(uid)) {
                it.remove();
            } else {
                uidSet.add(uid);
            }
        }
    }

    /**
     * 重新加载数据库附件
     * @param view
     * @param pkId
     */
    @SuppressWarnings("unchecked")
    public static void reloadAttachments(IFormView view, Object pkId) {
        // Each guard returns silently: null view, empty entity id, null key, a key that is not a
        // Long, or a Long key equal to 0.
        if (view == null) {
            return;
        }

        String entityNumber = view.getEntityId();
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }

        if (pkId == null) {
            return;
        }

        if (pkId instanceof Long) {
            Long lPkId = (Long)pkId;
            if (lPkId.longValue() == 0L) {
                return;
            }

            Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
            HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);

            if (attachment.isEmpty()) {
                return;
            }

            Map<String, List<Map<String, Object>>> mapAttachParam =
                Maps.newLinkedHashMapWithExpectedSize(16);

            long userId = RequestContext.get().getCurrUserId();
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

            // Panels with no stored attachments are skipped and so never appear in mapAttachParam.
            attachment.forEach(attachKey -> {
                List<Map<String, Object>> attachmentDataFromDB =
                    AttachmentServiceHelper.getAttachments(entityNumber, pkId, attachKey);
                if (CollectionUtils.isEmpty(attachmentDataFromDB)) {
                    return;
                }

                AttachmentPanel attachmentpanel = view.getControl(attachKey);

                // 设置附件面板的权限状态码
                FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId,
                    entityNumber, clientViewProxy, view);

                // 判断是否有查看和下载的权限
                // attachKey是面板对应的真实key
                boolean hasPermission =
                    FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8",
                        view, false, attachKey, clientViewProxy);

                // 绑定附件数据
                attachmentpanel.bindData(attachmentDataFromDB);

                // The map receives the full stored list even when the panel is emptied below for
                // lack of permission.
                mapAttachParam.put(attachKey, attachmentDataFromDB);
                // 无权限则隐藏数据
                if (!hasPermission) {
                    attachmentpanel.bindData(Lists.newArrayList());
                }
            });

            // Stored on this view's own parameter for putAttachmentsIntoCustomParam(view,
            // formShowParameter) to consume and then clear.
            view.getFormShowParameter().setCustomParam("load_attachment_from_db", mapAttachParam);
        }
    }

    /**
     * 附件面板中的附件去重
     * 
     * @param view
     * @param disabledAttach
     */
    @SuppressWarnings("unchecked")
    public static void removeRepeatAttachments(IFormView view, boolean disabledAttach) {
        // Deduplicates every panel's data by uid and rebinds it; when disabledAttach is true each
        // panel is disabled as well.
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        // 获取附件面板 key 集合
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);

        if (attachment.isEmpty()) {
            return;
        }

        attachment.forEach(attachKey -> {
            AttachmentPanel attachmentpanel = view.getControl(attachKey);

            List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
            // 通过uid（唯一），去除重复附件
            removeRepeatAttachmentsForList(attachmentData);

            // 绑定无重复的附件数据，刷新附件面板
            attachmentpanel.bindData(attachmentData);

            if (disabledAttach) {
                view.setEnable(Boolean.FALSE, attachKey);
            }
        });
    }

    /**
     * 将页面缓存中的附件集合更新
     *
     * @param key 当前上传控件
     * @param tempAtts 当前附件面板
     * @param view 页面view
     */
    @SuppressWarnings("unchecked")
    private static void setAttPageCache(String key, List<Map<String, Object>> tempAtts, IFormView view) {
        // Reads the whole per-page JSON map under "TampAttCache" plus the page id, replaces the
        // entry for this panel key and writes the map back, leaving other panels' entries
        // untouched.
        IPageCache cache = view.getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + view.getPageId());
        Map<String, Object> attachmentInfo = new HashMap<String, Object>();
        if (!StringUtils.isEmpty(cacheJsonString)) {
            attachmentInfo = (Map<String, Object>)SerializationUtils.fromJsonString(cacheJsonString,
                Map.class);
        }
        attachmentInfo.put(key, tempAtts);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        cache.put("TampAttCache" + view.getPageId(), cacheJsonString);
    }

    /**
     * 从页面缓存中获取当前控件的缓存附件数据
     *
     * @param key 当前上传控件
     * @param view 页面view
     * @return List<Map < String, Object>> 附件集合
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getAttPageCache(String key, IFormView view) {
        // Returns the cached list for the panel key, or a new empty list when the cache or the key
        // is absent; callers must write changes back with setAttPageCache.
        IPageCache cache = view.getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + view.getPageId());
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = (Map<String, Object>)SerializationUtils
                .fromJsonString(cacheJsonString, Map.class);
            List<Map<String, Object>> tempAtts = (List<Map<String, Object>>)attachmentInfo.get(key);
            if (tempAtts != null) {
                return tempAtts;
            }
        }
        return new ArrayList<Map<String, Object>>(10);
    }

    /**
     * 获取附件路径
     * 
     * @param url download.do url
     * @return 附件路径
     */
    private static String getPathFromDownloadUrl(String url) throws IOException {
        // Keeps everything after "path=", decodes it once more, and passes it with "attach" to
        // FilePathUtil.dealPath for the returned path.
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * 修订页面-删除附件后回写
     *
     * @param evt UploadEvent
     * @param view IFormView
     * @param model IDataModel
     */
    @SuppressWarnings("unchecked")
    public static void removeFromRevise(UploadEvent evt, IFormView view, IDataModel model) {
        // 修订页面，删除附件后执行回写功能
        String fromPage = (String)view.getFormShowParameter().getCustomParam("fromPage");
        // Only a page opened with fromPage "revise" writes a deletion back to the linked record.
        if (HRStringUtils.equals(fromPage, "revise")) {
            // The record with id equal to boid is queried for its "sourcevid", which links the
            // revised record to its source.
            Object pkValue = ((BillModel)model).getPKValue();
            Object boid = model.getValue("boid");
            HRBaseServiceHelper helper =
                new HRBaseServiceHelper(model.getDataEntityType().getName());
            QFilter qFilter = new QFilter("id", "=", boid);
            DynamicObject dynamicObject =
                helper.queryOriginalOne("sourcevid", qFilter.toArray());
            if (dynamicObject == null) {
                return;
            }
            Object sourceId = dynamicObject.get("sourcevid");
            // Proceeds only when the current key equals sourcevid or boid, and writes back to the
            // other one. Example: key 100, boid 100, sourcevid 90 writes back to 90; key 90 with
            // sourcevid 90 and boid 100 writes back to 100.
            if (!pkValue.equals(sourceId) && !pkValue.equals(boid)) {
                return;
            }
            Object writeBackId = pkValue.equals(sourceId) ? boid : sourceId;

            // The id is passed as a string in a one-element set to build the write-back record's
            // attachment list.
            Set<Object> ids = Stream.of(String.valueOf(writeBackId)).collect(Collectors.toSet());
            // 附件集合，只是作为获取uid对应附件的工具，无实际意义
            List<Map<String, Object>> attachmentMapList =
                HisAttachmentService.generateAttachmentMapById(ids, model.getDataEntityType().getName());

            Object[] urls = evt.getUrls();
            // The suffix runs from the last '-' to the end, so uid "abc-123" yields "-123"; only
            // map entries with such a uid contribute.
            Set<String> suffixUids = new HashSet<>(urls.length);
            for (Object url : urls) {
                if (url instanceof LinkedHashMap) {
                    String uid =
                        ((LinkedHashMap<String, String>)url).get("uid");
                    if (HRStringUtils.isNotEmpty(uid) && uid.lastIndexOf('-') != -1) {
                        String suffixUid = uid.substring(uid.lastIndexOf('-'));
                        suffixUids.add(suffixUid);
                    }
                }
            }

            // For each suffix, only the first attachment of the write-back record whose uid ends
            // with it is removed, along with its dependency.
            for (String suffixUid : suffixUids) {
                for (Map<String, Object> map : attachmentMapList) {
                    String uid = (String)map.get("uid");
                    if (uid.endsWith(suffixUid)) {
                        AttachmentServiceHelper.remove(model.getDataEntityType().getName(),
                            writeBackId, uid);// 同时删除对应的附件依赖
                        // 只删除第一个找到的对应的依赖
                        break;
                    }
                }
            }
        }
    }
}
