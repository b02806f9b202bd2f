/*
 * Builds, removes and shows or hides toolbar buttons on edit pages and list pages whose data keeps
 * versions, for each stage such as change, confirm change, revise and close. Public methods first
 * read the design-time button keys of the form's main toolbar (or of the list toolbar) from
 * runtime metadata. They then either delete those keys and append freshly generated buttons from
 * the private gen* helpers, or toggle visibility against a fixed key set. Generated buttons are
 * collected as control maps in a list and added in one call, so list order is the order on the
 * toolbar. List buttons that need a permission are generated only when the platform's
 * hide-without-permission switch is off or the current user holds the permission item.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 按照业务场景生成按钮
 * 给用到的基础单据业务或者界面，动态生成数据版本相关按钮
 */
public class HisModelEditBtnGenTool implements HisLineTimeTplConstants, HisSysConstants {

    /**
     * 基础资料编辑页，替换为保存按钮
     * @param view
     */
    public static void createBdBillEditSaveBtn(IFormView view) {
        // The main toolbar is looked up by key; on a form without it every toolbar method returns
        // at once and changes nothing.
        Container toolBar = view.getControl("tbmain");
        if(toolBar == null) return;
        // The existing save button is removed before a generated one with the same key "bar_save"
        // is inserted, so the toolbar ends up with a single save button.
        toolBar.deleteControls(new String[]{"bar_save"});
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        genSaveHisBtn(items);
        // Inserting at index 0 rather than appending puts the generated save button first on the
        // toolbar.
        toolBar.insertControls(0, items);

    }


    /**
     * 界面按钮设置到修订界面按钮
     * @param view bill or base list
     */
    public static void displayReviseBtnBar(IFormView view) {
        // Only direct children of the design-time main toolbar are returned, so buttons added at
        // runtime by the gen* helpers keep their current visibility here.
        Set<String> allEditBtnKey = getAllEditBtnKeySet(view);
        // 管控按钮可见性
        Set<String> displaySet = new HashSet<>(Arrays.asList("bar_save", "bar_close"));
        // 设置按钮
        for (String btn : allEditBtnKey) {
            // Of the design-time buttons only save and close stay visible; every other key is
            // hidden, not deleted, so a later call can show it again.
            if (displaySet.contains(btn)) {
                view.setVisible(Boolean.TRUE, new String[]{btn});
                continue;
            }
            view.setVisible(Boolean.FALSE, new String[]{btn});
        }
    }


    /**
     * 新增历史版本保存后的按钮显示：只显示退出，根据是否开启修订显示修订按钮
     * @param view 单据业务界面
     */
    public static void displayAfterNewVersionSave(IFormView view) {
        // The list also carries the fixed default keys, so generated buttons such as
        // "tblclosehis", "bar_revise" and "confirmchange" are covered too.
        List<String> allEditBtnKey = getAllEditBtnKeyWithDefault(view);
        // 管控按钮可见性
        Set<String> displaySet = new HashSet<>(16);
        displaySet.add("tblclosehis");
        // The flag is read from the page cache, so it must be written there earlier in the page's
        // life; a missing entry or any value other than "1" leaves the revise button hidden.
        String enableRevise = view.getPageCache().get("openrevise");
        if (HRStringUtils.equals(enableRevise, "1")) {
            displaySet.add("bar_revise");
        }
        // 设置按钮
        for (String btn : allEditBtnKey) {
            // With the flag "1" the visible set is {tblclosehis, bar_revise}; everything else in
            // the list, including save and confirm change, is hidden.
            if (displaySet.contains(btn)) {
                view.setVisible(Boolean.TRUE, new String[]{btn});
                continue;
            }
            view.setVisible(Boolean.FALSE, new String[]{btn});
        }
    }

    /**
     * 只显示修订、版本修订历史和关闭按钮，其余按钮隐藏
     * @param view 单据界面
     */
    public static void displayReviseVersionSave(IFormView view) {
        Set<String> allEditBtnKey = getAllEditBtnKeySet(view);
        // The generated close key is not part of the design-time metadata, so it is added here
        // and, being outside the visible set, gets hidden in favour of "bar_close".
        allEditBtnKey.add("tblclosehis");
        // 管控按钮可见性
        Set<String> displaySet = new HashSet<>(Arrays.asList("bar_revise", "bar_reviserecord", "bar_close"));
        // 设置按钮
        for (String btn : allEditBtnKey) {
            if (displaySet.contains(btn)) {
                view.setVisible(Boolean.TRUE, new String[]{btn});
                continue;
            }
            view.setVisible(Boolean.FALSE, new String[]{btn});
        }
    }

    /**
     * 修订保存后，隐藏编辑相关按钮，其余按钮显示
     * @param view 当前界面
     */
    public static void hideAfterReviseSave(IFormView view) {
        // Inverse of the method above: the keys in the set below are hidden and every other key,
        // including the added "tblclosehis", is made visible.
        Set<String> allEditBtnKey = getAllEditBtnKeySet(view);
        allEditBtnKey.add("tblclosehis");
        // 管控按钮可见性
        Set<String> hideSet = new HashSet<>(Arrays.asList(
                "bar_save", "bar_saveandnew", "bar_more", "bar_new",
                "bar_modify", "bar_delete",
                "bar_submit", "bar_audit",
                "baritemap", "bar_reviserecord"
                ));
        // 设置按钮
        for (String btn : allEditBtnKey) {
            if (hideSet.contains(btn)) {
                view.setVisible(Boolean.FALSE, new String[]{btn});
                continue;
            }
            view.setVisible(Boolean.TRUE, new String[]{btn});
        }
    }


    /**
     * 修订界面按钮：清除原有按钮，来自修订时生成保存与修订按钮，并生成退出按钮
     * @param view 单据编辑界面
     */
    public static void createBillEditReviseBtnBar(IFormView view, String fromPage) {
        // "fromPage" is compared with "revise"; null or any other value yields a toolbar with only
        // the generated close button.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        Container toolBar = view.getControl("tbmain");
        if(toolBar == null) return;
        // save, revise, close
        List<String> allEditBtnKey = getAllEditBtnKeyWithDefault(view);
        // All design-time keys plus the default keys are deleted first, so generated buttons from
        // an earlier call are not doubled when this runs again.
        toolBar.deleteControls(allEditBtnKey.toArray(new String[0]));
        if (HRStringUtils.equals("revise", fromPage)) {
            genSaveHisBtn(items);
            genReviseBtn(items);
        }
        // Close is always appended last; with fromPage "revise" the order is bar_save, bar_revise,
        // bar_reviserecord, tblclosehis.
        genCloseBtn(items);
        toolBar.addControls(items);
    }



    /**
     * 支持历史数据版本的单据编辑界面生成变更相关按钮
     * @param view 单据编辑界面
     */
    public static void createBillEditHisBtnBar(IFormView view, boolean needAudit) {
        Container toolBar = view.getControl("tbmain");
        if(toolBar == null) return;
        // The close keys are added again though the default list already holds "tblclosehis" and
        // "bar_close"; the list may contain duplicates and each occurrence is deleted once.
        List<String> allEditBtnKey = getAllEditBtnKeyWithDefault(view);
        allEditBtnKey.add("hisversionbtn");
        allEditBtnKey.add("tblclosehis");
        allEditBtnKey.add("bar_close");
        // These keys survive the deletion loop so the platform's own disable, delete,
        // save-and-new, submit and audit buttons keep working; the last four are hidden further
        // down rather than removed.
        Set<String> remainedBtn = new HashSet<>(1);
        remainedBtn.add("bar_disable");
        remainedBtn.add("bar_delete");
        remainedBtn.add("bar_saveandnew");
        remainedBtn.add("bar_submit");
        remainedBtn.add("bar_audit");
        for (String btn : allEditBtnKey) {
            if (remainedBtn.contains(btn)) {
                continue;
            }
            toolBar.deleteControls(new String[]{btn});
        }
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        genChangeBtn(items);
        // This visibility call runs before addControls below, while the generated change button
        // with the same key "insertdatabtn" is still only in the items list.
        view.setVisible(Boolean.FALSE, new String[]{"insertdatabtn"});
        // With needAudit the order is insertdatabtn, bar_save, confirmchange (op "confirmchange");
        // without it only confirmchange with op "confirmchangenoaudit" follows insertdatabtn.
        // Passing false for the hide switch adds confirm change without any permission check.
        if (needAudit) {
            genSaveHisBtn(items);
            genConfirmChangeBtn(items, false, view);
        } else {
            genConfirmChangeBtnNoAudit(items);
        }

        genReviseBtn(items);
        //历史版本信息
        genHisInfoBtn(items);
        // The history-info button is generated and then hidden together with the retained platform
        // buttons, so later code can show it by key.
        view.setVisible(Boolean.FALSE, new String[]{ "hisversionbtn", "bar_delete", "bar_saveandnew", "bar_submit","bar_audit"});
        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * Reduces the main toolbar to a single generated close button and hides the page panel; each
     * design-time and default key is deleted one at a time.
     */
    public static void onlyCloseBtnBar(IFormView view) {
        Container toolBar = view.getControl("tbmain");
        if(toolBar == null) return;
        List<String> allEditBtnKey = getAllEditBtnKeyWithDefault(view);
        for (String btn : allEditBtnKey) {
            toolBar.deleteControls(new String[]{btn});
        }
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        genCloseBtn(items);
        toolBar.addControls(items);
        view.setVisible(false, "pagepanel");

    }


    /**
     * 确认变更后的按钮显示，根据是否开启修订显示修订按钮
     *
     * @param view 单据编辑界面
     */
    public static void afterConfirmChangeHisBtnBar(IFormView view) {
        // Read before the visibility loop, because bar_revise is set after it and that later call
        // overrides whatever the loop did to that key.
        String enableRevise = view.getPageCache().get("openrevise");
        Set<String> allEditBtnKey = getAllEditBtnKeySet(view);
        allEditBtnKey.add("confirmchange");
        allEditBtnKey.add("tblclosehis");
        allEditBtnKey.add("hisversionbtn");

        // 需要隐藏的按钮
        Set<String> hideSet = new HashSet<>(Arrays.asList(
                "bar_save", "bar_saveandnew", "bar_more", "bar_new", "bar_modify",
                "bar_submit", "bar_audit", "baritemap",
                "confirmchange", "bar_reviserecord", "bar_close"
                ));
        // 设置按钮
        for (String btn : allEditBtnKey) {
            if (hideSet.contains(btn)) {
                view.setVisible(Boolean.FALSE, new String[]{btn});
                continue;
            }
            view.setVisible(Boolean.TRUE, new String[]{btn});
        }
        // Same rule as after a new version is saved: only the cache value "1" shows the revise
        // button.
        if (HRStringUtils.equals(enableRevise, "1")) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_revise"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"bar_revise"});
        }
        // The change description control is hidden whatever the revise flag is.
        view.setVisible(false, "changedescription");
    }

    /**
     * Always adds two buttons as a pair, revise then revise history, so every caller that offers
     * revising also offers the history list; both validate committed data before running.
     */
    private static void genReviseBtn(List<Map<String, Object>> items) {
        // 修订
        BarItemAp reviseBtn = new BarItemAp();
        reviseBtn.setKey("bar_revise");
        reviseBtn.setName(new LocaleString(ResManager.loadKDString("修订", "HisModelEditBtnGenTool_7", "hrmp-hbp-formplugin", new Object[0])));
        reviseBtn.setOperationKey("revise");
        reviseBtn.setCommitValidate(true);
        items.add(reviseBtn.createControl());

        BarItemAp reviseRecordBtn = new BarItemAp();
        reviseRecordBtn.setKey("bar_reviserecord");
        reviseRecordBtn.setName(new LocaleString(ResManager.loadKDString("版本修订历史", "HisModelEditBtnGenTool_8", "hrmp-hbp-formplugin", new Object[0])));
        reviseRecordBtn.setOperationKey("reviserecord");
        reviseRecordBtn.setCommitValidate(true);
        items.add(reviseRecordBtn.createControl());

    }


    /**
     * 支持数据历史版本，ListView管控按钮
     * @param view 界面
     */
    public static void createBillListHisBtnBar(IFormView view, boolean needAudit) {
        // 按需添加对应 toolbar
        Container toolBar = view.getControl("toolbarap");
        if(toolBar == null) return;
        // Keys come from the list metadata of the bill form, not from the list page itself, so
        // they match the list toolbar's design-time buttons.
        List<String> allBtnKey = getAllListBtnKey(view);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        toolBar.deleteControls(allBtnKey.toArray(new String[0]));
        // The generated keys are deleted as well, so calling this again rebuilds the toolbar
        // without duplicates.
        toolBar.deleteControls(new String[]{"insertdatabtn", "confirmchange", "versionchangecomparebtn",
                "deletehisbtn", "tblrefreshhis","tblclosehis"});


        // When this switch is on, each permission-guarded button below is generated only if
        // hasOperatePerm succeeds for the current user; when off they are always generated.
        boolean enableNoPermBtnHide = PermCommonUtil.isEnableNoPermBtnHide();

        //新增数据版本按钮根据权限显示
        genNewHisVersionBtn(items,enableNoPermBtnHide,view);
        // 需要审核时生成确认变更和删除历史版本按钮
        if (needAudit) {
            // Confirm change and delete history are offered only when changes need audit; the
            // resulting order is insertdatabtn, confirmchange, deletehisbtn,
            // versionchangecomparebtn, tblrefreshhis, tblclosehis, minus any button the permission
            // check drops.
            genConfirmChangeBtn(items, enableNoPermBtnHide,view);
            genDeleteHisBtn(items, enableNoPermBtnHide, view);
        }
        genVersionChangeCompareBtn(items);
        genRefreshBtn(items);
        genCloseBtn(items);
        toolBar.addControls(items);
    }


    /**
     * 配置无数据版本的『基础资料』列表显式界面按钮
     * @param view 基础资料界面
     */
    public static void createNonHisListBtnBar(IFormView view, boolean needAudit) {
        //获取开发配置按钮集合
        // 按需添加对应 toolbar
        Toolbar toolbar = view.getControl("toolbarap");
        // Here the list toolbar is taken as a Toolbar; a null result means the page has no such
        // control and nothing changes.
        if(toolbar == null) return;
        // The generated keys of this method are deleted before the design-time ones so a repeated
        // call does not stack buttons.
        List<String> allBtnKey = getAllListBtnKey(view);
        toolbar.deleteControls(new String[]{
                "tbl_auditconfirmchange",
                "tbl_deletehis",
                "versionchangecomparebtn",
                "tblrefreshhis",
                "tblclosehis"
        });
        toolbar.deleteControls(allBtnKey.toArray(new String[0]));

        // Same hide-without-permission switch as for lists with versions; the two guarded buttons
        // below use the same permission item ids as genConfirmChangeBtn and genDeleteHisBtn but
        // other keys and operations.
        boolean enableNoPermBtnHide = PermCommonUtil.isEnableNoPermBtnHide();

        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);

        // The same control is fetched again as a Container and receives the generated items.
        Container toolBar = view.getControl("toolbarap");
        if (needAudit) {
            // 审核变更
            if(!enableNoPermBtnHide ||hasOperatePerm("47162f66000000ac",view)){
                BarItemAp confirmChangeBtn = new BarItemAp();
                confirmChangeBtn.setKey("tbl_auditconfirmchange");
                confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更", "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin", new Object[0])));
                confirmChangeBtn.setOperationKey("audithisconfirmchange");
                items.add(confirmChangeBtn.createControl());
            }
            // 删除
            if(!enableNoPermBtnHide ||hasOperatePerm("4715e1f1000000ac",view)){
                BarItemAp deleteBtn = new BarItemAp();
                deleteBtn.setKey("tbl_deletehis");
                deleteBtn.setName(new LocaleString(ResManager.loadKDString("删除", "HisModelEditBtnGenTool_3", "hrmp-hbp-formplugin", new Object[0])));
                deleteBtn.setOperationKey("deletehis");
                items.add(deleteBtn.createControl());
            }
        }

        // 版本对比
        genVersionChangeCompareBtn(items);

        // 刷新
        genRefreshBtn(items);
        // 退出
        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * Builds the edit toolbar for data without versions: revise mode gets save and revise,
     * otherwise a change save and/or confirm change, then revise and close.
     */
    public static void createBillEditNonHisBtnBar(IFormView view, boolean needAudit) {
        Container toolBar = view.getControl("tbmain");
        if(toolBar == null) return;
        // Only design-time keys are used here, so the second delete below removes the generated
        // keys that may exist from an earlier call.
        List<String> allEditBtnKey = getAllEditBtnKey(view);
        allEditBtnKey.add("tblclosehis");
        toolBar.deleteControls(allEditBtnKey.toArray(new String[0]));
        toolBar.deleteControls(new String[]{"bar_save", "tblclosehis", "bar_revise", "bar_reviserecord"});

        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The mode comes from the page's custom parameters; a missing "fromPage" makes the
        // comparison false and falls through to the change buttons.
        String fromPage = (String) customParams.get("fromPage");
        if (HRStringUtils.equals(fromPage, "revise")) {
            genSaveHisBtn(items);
            genReviseBtn(items);
            genCloseBtn(items);
            toolBar.addControls(items);
            // Returning early keeps the change and confirm-change buttons out of the revise
            // toolbar.
            return;
        }
        // needAudit gives bar_changesave then bar_auditconfirmchange (op "auditconfirmchange");
        // otherwise only bar_confirmchange (op "confirmchange"), followed in both cases by revise,
        // revise history and close.
        if (needAudit) {
            // 变更保存 审核变更
            genNonChangeSaveBtn(items);
            genNonAuditConfirmChange(items);
        } else {
            // 按钮 确认变更
            genNonConfirmChange(items);
        }

        // 修订
        genReviseBtn(items);
        genCloseBtn(items);
        toolBar.addControls(items);
    }


    /**
     * Toggles visibility only: of the design-time main toolbar buttons just save and close remain
     * visible; nothing is added or deleted, and the needAudit argument is not read.
     */
    public static void createBillEditNonHisBtnBarForRevise(IFormView view, boolean needAudit) {
        Container toolBar = view.getControl("tbmain");
        if(toolBar == null) return;
        Set<String> allEditBtnKey = getAllEditBtnKeySet(view);
        Set<String> hisBtnReviseSet = new HashSet<>(Arrays.asList("bar_save", "bar_close"));
        for (String btn : allEditBtnKey) {
            if (hisBtnReviseSet.contains(btn)) {
                view.setVisible(Boolean.TRUE, new String[]{btn});
                continue;
            }
            view.setVisible(Boolean.FALSE, new String[]{btn});
        }
    }


    /**
     * Resolves the form id to its metadata id and reads runtime metadata, so the result reflects
     * design time, not controls added at runtime.
     */
    private static Set<String> getAllEditBtnKeySet(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        Set<String> btnList = new HashSet<>(16);
        // Only the first item keyed "tbmain" is used, and only items whose parent id equals its id
        // count, so buttons nested deeper are not returned.
        Optional<ControlAp<?>> tbMain = allItems.stream().
                filter(item -> HRStringUtils.equals(item.getKey(), "tbmain")).findFirst();
        tbMain.ifPresent(mainAp -> {
            String mainId = mainAp.getId();
            btnList.addAll(allItems.stream().filter(item -> HRStringUtils.equals(mainId, item.getParentId()))
                    .map(AbstractElement::getKey).collect(Collectors.toSet()));
        });
        // Returned as a new mutable set, which lets callers add extra keys; it is empty when the
        // form has no main toolbar.
        return btnList;
    }

    /**
     * Same lookup as getAllEditBtnKeySet but returned as a mutable list; keys pass through a set
     * first, so they are unique but in no fixed order.
     */
    private static List<String> getAllEditBtnKey(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        List<String> btnList = Lists.newArrayListWithCapacity(16);
        Optional<ControlAp<?>> tbMain = allItems.stream().
                filter(item -> HRStringUtils.equals(item.getKey(), "tbmain")).findFirst();
        tbMain.ifPresent(mainAp -> {
            String mainId = mainAp.getId();
            btnList.addAll(allItems.stream().filter(item -> HRStringUtils.equals(mainId, item.getParentId()))
                    .map(AbstractElement::getKey).collect(Collectors.toSet()));
        });
        return btnList;
    }

    /**
     * Appends the keys of generated and common buttons so deletions and visibility changes also
     * reach them; a key already present in metadata, such as "bar_save", then appears twice.
     */
    private static List<String> getAllEditBtnKeyWithDefault(IFormView view) {
        List<String> currBtnList = getAllEditBtnKey(view);
        currBtnList.add("bar_disable");
        currBtnList.add("bar_save");
        currBtnList.add("tblclosehis");
        currBtnList.add("bar_revise");
        currBtnList.add("bar_reviserecord");
        currBtnList.add("insertdatabtn");
        currBtnList.add("bar_close");
        currBtnList.add("confirmchange");
        return currBtnList;
    }

    private static List<String> getAllListBtnKey(IFormView view) {
        // The cast requires a list page; called from an edit page the show parameter is not a
        // ListShowParameter and the cast fails.
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getBillFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        List<String> btnList = Lists.newArrayListWithCapacity(16);
        // The first base-data form element is used to reach its list metadata; with none the
        // returned list is empty and no design-time list buttons are deleted.
        allItems.stream().filter(controlAp -> controlAp instanceof BasedataFormAp)
                .findFirst()
                        .ifPresent(listAp -> {
                            List<ControlAp<?>> allListItems = ((BasedataFormAp) listAp).getListMeta().getItems();
                            // Only direct children of the list toolbar keyed "_toolbar_" are
                            // collected, and unlike the edit-page lookup duplicates are kept.
                            allListItems.stream().filter(controlAp -> HRStringUtils.equals(controlAp.getKey(),
                                    "_toolbar_")).findFirst().ifPresent(toolBar -> {
                                String toolBarId = toolBar.getId();
                                btnList.addAll(allListItems.stream()
                                        .filter(control -> HRStringUtils.equals(control.getParentId(),
                                                toolBarId)).map(AbstractElement::getKey)
                                        .collect(Collectors.toList()));
                            });
                        });
        return btnList;
    }


    /**
     * 非历史数据版本模式，单据增加确认变更按钮
     * @param items
     */
    private static void genNonConfirmChange(List<Map<String, Object>> items) {
        // 确认变更
        BarItemAp confirmChangeBtn = new BarItemAp();
        // The key "bar_confirmchange" is separate from the key "confirmchange" used on pages with
        // versions, so the two kinds of page do not share button handling by key.
        confirmChangeBtn.setKey("bar_confirmchange");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更",
                "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin", new Object[0])));
        // 此处是 确认变更
        confirmChangeBtn.setOperationKey("confirmchange");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    private static void genNonAuditConfirmChange(List<Map<String, Object>> items) {
        // 确认变更
        BarItemAp confirmChangeBtn = new BarItemAp();
        // Same label as the plain confirm change button but a distinct key and the operation
        // "auditconfirmchange", used when changes need audit.
        confirmChangeBtn.setKey("bar_auditconfirmchange");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更",
                "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin", new Object[0])));
        // 此处是 审核变更
        confirmChangeBtn.setOperationKey("auditconfirmchange");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    private static void genNewHisVersionBtn(List<Map<String, Object>> items,boolean enableNoPermBtnHide,IFormView view) {
        // Skips the button only when hiding is on and the permission check fails; with hiding off
        // it is always added.
        if(enableNoPermBtnHide && ! hasOperatePerm("4715a0df000000ac",view))return;
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("insertdatabtn");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("新增数据版本", "HisModelEditBtnGenTool_0", "hrmp-hbp-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("newhisversion");
        items.add(insertDataBtn.createControl());
    }

    private static boolean hasOperatePerm(String permItemId, IFormView view){
        // The check runs for the current request user in the app of the current form.
        long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        String entityNumber = view.getModel().getDataEntityType().getName();
        // On a list page the entity is taken from the "billlistap" list control's model instead of
        // the page model; the cast assumes that control exists.
        if(view instanceof IListView){
            entityNumber = ((BillList)view.getControl("billlistap")).getListModel().getDataEntityType().getName();
        }
        return PermissionServiceHelper.checkPermission(userId,appId,entityNumber,permItemId);
    }


    /**
     * Shares the key "insertdatabtn" with the list's new-version button but runs the operation
     * "insertdata_his" on the edit page.
     */
    private static void genChangeBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("insertdatabtn");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("变更", "HisModelEditBtnGenTool_10", "hrmp-hbp-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("insertdata_his");
        items.add(insertDataBtn.createControl());
    }


    /**
     * Uses the platform key "bar_save", which is why callers delete or toggle that key before or
     * after generating it.
     */
    private static void genSaveHisBtn(List<Map<String, Object>> items) {
        BarItemAp saveBtn = new BarItemAp();
        saveBtn.setKey("bar_save");
        saveBtn.setName(new LocaleString(ResManager.loadKDString("保存", "HisModelEditBtnGenTool_1", "hrmp-hbp-formplugin", new Object[0])));
        saveBtn.setOperationKey("save");
        saveBtn.setCommitValidate(true);
        items.add(saveBtn.createControl());

    }


    private static void genVersionChangeCompareBtn(List<Map<String, Object>> items) {
        BarItemAp compareBtn = new BarItemAp();
        compareBtn.setKey("versionchangecomparebtn");
        compareBtn.setName(new LocaleString(ResManager.loadKDString("版本对比",
                "HisModelEditBtnGenTool_6", "hrmp-hbp-formplugin", new Object[0])));
        compareBtn.setOperationKey("versionchangecompare");
        compareBtn.setCommitValidate(true);
        items.add(compareBtn.createControl());
    }


    /**
     * Callers on the edit page pass false for the switch, so there the button is always added; on
     * lists the permission check applies.
     */
    private static void genConfirmChangeBtn(List<Map<String, Object>> items, boolean enableNoPermBtnHide,IFormView view) {
        if(enableNoPermBtnHide && !hasOperatePerm("47162f66000000ac",view))return;
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("confirmchange");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更",
                "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey("confirmchange");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    /**
     * Same key and label as genConfirmChangeBtn but operation "confirmchangenoaudit", chosen when
     * changes need no audit.
     */
    private static void genConfirmChangeBtnNoAudit(List<Map<String, Object>> items) {
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("confirmchange");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更",
                "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey("confirmchangenoaudit");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    private static void genDeleteHisBtn(List<Map<String, Object>> items, boolean enableNoPermBtnHide,IFormView view) {
        // Added when hiding is off or the user holds the delete permission item.
        if(enableNoPermBtnHide && !hasOperatePerm("4715e1f1000000ac",view))return;
        BarItemAp deleteHisBtn = new BarItemAp();
        deleteHisBtn.setKey("deletehisbtn");
        deleteHisBtn.setName(new LocaleString(ResManager.loadKDString("删除", "HisModelEditBtnGenTool_3", "hrmp-hbp-formplugin", new Object[0])));
        deleteHisBtn.setOperationKey("his_delete");
        items.add(deleteHisBtn.createControl());
    }


    private static void genRefreshBtn(List<Map<String, Object>> items) {
        BarItemAp refreshBtn = new BarItemAp();
        refreshBtn.setKey("tblrefreshhis");
        refreshBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "HisModelEditBtnGenTool_4", "hrmp-hbp-formplugin", new Object[0])));
        // Uses the operation key "refresh" under its own key "tblrefreshhis", so it can be deleted
        // without touching any design-time refresh button.
        refreshBtn.setOperationKey("refresh");
        items.add(refreshBtn.createControl());
    }


    /**
     * Generated under "tblclosehis" rather than "bar_close", which lets methods above hide or
     * delete the design-time close and the generated close separately.
     */
    private static void genCloseBtn(List<Map<String, Object>> items) {
        // 退出
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehis");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "HisModelEditBtnGenTool_5", "hrmp-hbp-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    /**
     * Removes both close keys from the toolbar before generating the close button, so the toolbar
     * holds one close button after the items are added.
     */
    private static void genCloseBtnWithDelete(List<Map<String, Object>> items, Container toolBar) {
        // 删除退出按钮
        toolBar.deleteControls(new String[]{"tblclosehis", "bar_close"});

        // 退出
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehis");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "HisModelEditBtnGenTool_5", "hrmp-hbp-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());

    }


    /**
     * Same label as save but key "bar_changesave" and operation "changesave", so the deletes of
     * "bar_save" elsewhere do not remove it.
     */
    private static void genNonChangeSaveBtn(List<Map<String, Object>> items) {
        // 变更保存
        BarItemAp saveBtn = new BarItemAp();
        saveBtn.setKey("bar_changesave");
        saveBtn.setName(new LocaleString(ResManager.loadKDString("保存", "HisModelEditBtnGenTool_1", "hrmp-hbp-formplugin", new Object[0])));
        saveBtn.setOperationKey("changesave");
        saveBtn.setCommitValidate(true);
        items.add(saveBtn.createControl());
    }

    /**
     * Generated on the edit page with versions and hidden right after, as createBillEditHisBtnBar
     * does; commit validation runs before "showhisversion".
     */
    private static void genHisInfoBtn(List<Map<String, Object>> items) {
        BarItemAp btn = new BarItemAp();
        btn.setKey("hisversionbtn");
        btn.setName(new LocaleString(ResManager.loadKDString("历史版本信息", "HisModelEditBtnGenTool_9", "hrmp-hbp-formplugin", new Object[0])));
        btn.setOperationKey("showhisversion");
        btn.setCommitValidate(true);
        items.add(btn.createControl());

    }




}
