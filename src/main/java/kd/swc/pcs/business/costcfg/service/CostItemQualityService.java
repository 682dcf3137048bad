package kd.swc.pcs.business.costcfg.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostItemCfgQualityHelper;

/**
 * The page of a salary-item cost setting and its qualification groups: the left tree (the
 * setting as root, its groups under it), moving between its nodes, and the group fields.
 *
 * <p>The page cache holds the page's state: "keyRoot" and "parentId" (the setting at the root),
 * "selectNodeId" (the node of the record shown, "addnotsave" for a new group not yet saved),
 * "treeNode" (the tree built: node id -> [parent id, text]), "clickOtherTreeNode" (the node the
 * user asked to move to) and what the add dialog returned for a new group.
 */
public class CostItemQualityService {

    /**
     * The tree control; its add button is "leftadd".
     */
    private static final String TREE_VIEW = "treeview";
    private static final String ADD_NOT_SAVE = "addnotsave";
    private static final String PARENT_ID = "parentId";
    private static final String KEY_ROOT = "keyRoot";
    private static final String SELECT_NODE_ID = "selectNodeId";
    private static final String TREE_NODE = "treeNode";
    private static final String CLICK_OTHER_TREE_NODE = "clickOtherTreeNode";
    private static final String QUALITY_DIM_ID = "qualityDimId";
    private static final String[] ADD_DIALOG_KEYS = {"costAdapter", "sourceType", "source", "qualityName", "qualityNumber",
        "qualityBsed", QUALITY_DIM_ID, "qualityDimIndex", "costStru", "createOrg", CLICK_OTHER_TREE_NODE};
    /** The group-value fields are "basedataid1" to "basedataid11", one per dimension index. */
    private static final int GROUP_FIELD_COUNT = 11;

    private final IFormView view;
    private final SWCPageCache cache;

    public CostItemQualityService(IFormView view) {
        this.view = view;
        this.cache = new SWCPageCache(view);
    }

    /**
     * A new group opened after the add dialog takes the setting's context and the name, number
     * and effective date the dialog returned, and the name and number of the setting it belongs to.
     */
    public void setCostItemCfgInfo() {
        String qualityName = cache.get("qualityName", String.class);
        // Only a new group opened from the add dialog is filled, and only while it is unsaved. A
        // saved record (id not 0) keeps its stored values. An empty returned name means no dialog
        // result is waiting.
        if (view.getModel().getDataEntity().getLong("id") != 0L || !isAddNotSave() || SWCStringUtils.isEmpty(qualityName)) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue("sourcetype", cache.get("sourceType", Long.class));
        model.setValue("source", cache.get("source", Long.class));
        model.setValue("costadapter", cache.get("costAdapter", Long.class));
        model.setValue("coststru", cache.get("costStru", Long.class));
        model.setValue("createorg", cache.get("createOrg", Long.class));
        model.setValue("qualityname", qualityName);
        model.setValue("qualitynumber", cache.get("qualityNumber", String.class));
        model.setValue("bsed", cache.get("qualityBsed", Date.class));
        // The setting is found by the root id in the cache. When it is no longer in the store, the
        // group's name and number stay empty.
        DynamicObject parent = loadCostItemCfg(cache.get(PARENT_ID, String.class));
        if (parent != null) {
            model.setValue("name", parent.getString("name"));
            model.setValue("number", parent.getString("number"));
        }
    }

    /**
     * A new group gets the setting at the root as its parent; a saved record puts its setting
     * (itself, or its parent for a group) at the root and itself as the selected node.
     */
    public void initParentId() {
        DynamicObject record = view.getModel().getDataEntity();
        long id = record.getLong("id");
        if (id == 0L) {
            // A new record that did not come from the add dialog gets no parent.
            if (isAddNotSave()) {
                view.getModel().setValue("parentid", cache.get(PARENT_ID, Long.class));
            }
            return;
        }
        long parentId = record.getLong("parentid");
        // A setting has parentid 0 and is its own root; a group's root is its parent. For example,
        // group 702 under setting 601 gives root "601" and selected "702", and setting 601 gives
        // root "601" and selected "601".
        String rootId = String.valueOf(parentId == 0L ? id : parentId);
        cache.put(PARENT_ID, rootId);
        cache.put(KEY_ROOT, rootId);
        cache.put(SELECT_NODE_ID, String.valueOf(id));
    }

    /**
     * Builds the left tree from the store: the setting at the root (shown by its salary item),
     * its groups under it by name, and the new group not yet saved last. The tree is cached.
     */
    public void initLeftCostCfgQualityInfo() {
        TreeView treeView = view.getControl(TREE_VIEW);
        // The tree and its cached map are cleared first. When the root is missing, no stale tree
        // remains, and setLeftPanelVisible then hides the panel.
        treeView.deleteAllNodes();
        cache.remove(TREE_NODE);
        String rootId = cache.get(KEY_ROOT, String.class);
        DynamicObject root = loadCostItemCfg(rootId);
        if (root == null) {
            return;
        }
        // Insertion order is root, then stored groups, then the unsaved group. The cached JSON
        // keeps that order.
        Map<String, String[]> nodes = new LinkedHashMap<>(16);
        // A setting without a salary item is shown by its own name.
        String rootText = root.getString("source.name") == null ? root.getString("name") : root.getString("source.name");
        // The root's parent id is "". It is stored that way, so focus() rebuilds the root node
        // with the same parent.
        TreeNode rootNode = node(nodes, "", rootId, rootText);
        // rootId is non-empty and numeric here, because the setting was found by it.
        for (DynamicObject group : CostItemCfgQualityHelper.selectCostItemCfgList(Long.parseLong(rootId))) {
            rootNode.addChild(node(nodes, rootId, group.getString("id"), group.getString("qualityname")));
        }
        if (isAddNotSave()) {
            // The unsaved group's node id is "addnotsave". Its text is the name typed so far.
            rootNode.addChild(node(nodes, rootId, ADD_NOT_SAVE, view.getModel().getDataEntity().getString("qualityname")));
        }
        treeView.addNode(rootNode);
        // For example {"601":["","Item"],"702":["601","Group A"]}. focus() reads this back to
        // rebuild a TreeNode with the same parent and text.
        cache.put(TREE_NODE, JSON.toJSONString(nodes));
    }

    /**
     * Every node goes into both the map and the tree, so the cached map always matches the shown
     * tree.
     */
    private static TreeNode node(Map<String, String[]> nodes, String parentId, String id, String text) {
        nodes.put(id, new String[] {parentId, text});
        return new TreeNode(parentId, id, text);
    }

    /** The tree and its add button show once a tree is built, and never on a history page. */
    public void setLeftPanelVisible() {
        // TREE_NODE is only set when the root setting was found.
        boolean show = SWCStringUtils.isNotEmpty(cache.get(TREE_NODE, String.class)) && !BaseDataHisHelper.isHisPage(view);
        view.setVisible(show, TREE_VIEW, "leftadd");
    }

    /**
     * The group values the other groups of the same dimension already hold (from their stored
     * "groupvalue"), which the record shown may not take again.
     */
    public List<Long> getCostItemIdList(DynamicObject[] costItemCfgDys) {
        DynamicObject record = view.getModel().getDataEntity();
        long dimId = record.getLong("qualitydim.id");
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject group : costItemCfgDys) {
            // The record itself, groups of other dimensions and groups with no values are skipped.
            // A value held twice is listed twice.
            if (group.getLong("id") == record.getLong("id") || group.getLong("qualitydim.id") != dimId
                    || SWCStringUtils.isEmpty(group.getString("groupvalue"))) {
                continue;
            }
            // "groupvalue" is comma-separated; entries that are not all digits after trimming are
            // dropped. For example, "12, 34,x" gives 12 and 34.
            for (String value : group.getString("groupvalue").split(",")) {
                if (value.trim().matches("\\d+")) {
                    ids.add(Long.valueOf(value.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * Moves to the clicked node. With unsaved changes (or a new group not yet saved) it asks
     * first; the answer comes back as "clicktreenodecallback".
     */
    public void clickTreeNode(String nodeId, TreeNodeEvent evt) {
        // Nothing happens for an empty id or for the node already shown. The unsaved group's node
        // is also ignored, because it has no stored record to load.
        if (SWCStringUtils.isEmpty(nodeId) || nodeId.equals(cache.get(SELECT_NODE_ID, String.class))
                || ADD_NOT_SAVE.equals(nodeId)) {
            return;
        }
        if (view.getModel().getDataChanged() || isAddNotSave()) {
            // The target is kept so the "clicktreenodecallback" answer can move there after the
            // user agrees.
            cache.put(CLICK_OTHER_TREE_NODE, nodeId);
            view.showConfirm(ResManager.loadKDString("当前数据尚未保存，切换后修改将丢失，是否继续？", "CostItemQualityService_0",
                    "swc-pcs-business"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("clicktreenodecallback"));
            return;
        }
        // loadById sets the selected node first. The rebuild then focuses it and drops the unsaved
        // group's node.
        loadById(nodeId);
        clearCacheAndRebuildLeftTree();
    }

    /** The group-value field of the dimension's index shows and can be edited; the others hide. */
    public void setQualityBaseDataVisible(int index) {
        // Fields are numbered 1 to 11. Index 0 (no dimension), or any index outside that range,
        // hides and disables them all.
        for (int i = 1; i <= GROUP_FIELD_COUNT; i++) {
            view.setVisible(i == index, "basedataid" + i);
        }
        setQualityGroupEnable(index);
    }

    /** Shows the setting at the root. */
    public void clickTreeRoot() {
        String rootId = cache.get(KEY_ROOT, String.class);
        if (SWCStringUtils.isNotEmpty(rootId)) {
            loadById(rootId);
        }
    }

    /** Rebuilds the tree from the store and focuses the selected node. */
    public void clearCacheAndRebuildLeftTree() {
        cache.remove(TREE_NODE);
        initLeftCostCfgQualityInfo();
        focusTreeNode();
    }

    public void focusRootTreeNode() {
        focus(cache.get(KEY_ROOT, String.class));
    }

    public void focusTreeNode() {
        focus(cache.get(SELECT_NODE_ID, String.class));
    }

    private void focus(String nodeId) {
        String tree = cache.get(TREE_NODE, String.class);
        // Without a cached tree, or for an id not in it, nothing is focused.
        JSONObject nodes = SWCStringUtils.isEmpty(tree) ? new JSONObject() : JSON.parseObject(tree);
        JSONArray node = nodeId == null ? null : nodes.getJSONArray(nodeId);
        if (node != null) {
            TreeView treeView = view.getControl(TREE_VIEW);
            treeView.focusNode(new TreeNode(node.getString(0), nodeId, node.getString(1)));
        }
    }

    /** Shows the saved record of the id in this page: it is read again from the store. */
    public void loadById(String id) {
        FormShowParameter parameter = view.getFormShowParameter();
        // The id must be numeric, which is why clickTreeNode never passes "addnotsave".
        parameter.setPkId(Long.valueOf(id));
        parameter.setStatus(OperationStatus.EDIT);
        // This is set before the refresh, so the page no longer counts as an unsaved new group and
        // a following rebuild focuses this node.
        cache.put(SELECT_NODE_ID, id);
        view.invokeOperation("refresh");
    }

    /**
     * After a save: forgets what the add dialog returned, and when a tree is built, rebuilds it
     * with the saved record (a new group takes its own id) as the selected node.
     */
    public void cleanCache() {
        // This clears the dialog's values, including the pending click target and dimension. A
        // later new group therefore starts without them, and setCostItemCfgInfo sees no name.
        for (String key : ADD_DIALOG_KEYS) {
            cache.remove(key);
        }
        if (SWCStringUtils.isNotEmpty(cache.get(TREE_NODE, String.class))) {
            long id = view.getModel().getDataEntity().getLong("id");
            // A saved new group replaces "addnotsave" with its own id, so its stored node replaces
            // the unsaved one.
            if (id != 0L) {
                cache.put(SELECT_NODE_ID, String.valueOf(id));
            }
            clearCacheAndRebuildLeftTree();
        }
    }

    /**
     * A new group without a dimension takes the one of its siblings that the add dialog returned.
     * Gives the index of the group's dimension (0 when it has none).
     */
    public int fillCostCfgQualityInfo() {
        DynamicObject record = view.getModel().getDataEntity();
        long dimId = record.getLong("qualitydim.id");
        Long siblingsDimId = cache.get(QUALITY_DIM_ID, Long.class);
        // Only an unsaved new group with no dimension of its own is filled, and only from a
        // non-zero cached dimension.
        if (dimId == 0L && record.getLong("id") == 0L && isAddNotSave() && siblingsDimId != null && siblingsDimId != 0L) {
            view.getModel().setValue("qualitydim", siblingsDimId);
            dimId = siblingsDimId;
        }
        return CostItemCfgQualityHelper.getQualityGroupIndex(dimId);
    }

    /** Only the group-value field of the dimension's index can be edited. */
    public void setQualityGroupEnable(int index) {
        for (int i = 1; i <= GROUP_FIELD_COUNT; i++) {
            view.setEnable(i == index, "basedataid" + i);
        }
    }

    private boolean isAddNotSave() {
        // The unsaved-new-group state is marked only by the selected node id.
        return ADD_NOT_SAVE.equals(cache.get(SELECT_NODE_ID, String.class));
    }

    private static DynamicObject loadCostItemCfg(String id) {
        if (SWCStringUtils.isEmpty(id)) {
            return null;
        }
        // Only id, number, name and source are read. The first match is used.
        DynamicObject[] found = new SWCDataServiceHelper(CostItemCfgQualityHelper.COST_ITEM_CFG).query("id,number,name,source",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(id))});
        return found.length == 0 ? null : found[0];
    }
}
