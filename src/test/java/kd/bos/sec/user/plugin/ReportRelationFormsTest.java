/*
 * Drives the report relation list, its tree toolbar, the relation bill and the position relation
 * chart through FormHost, reusing PositionFormsTest's org tree and save helpers. The setup chains
 * P1, P2 and P3 in department A by superior and puts P4 alone in B, so the preset type's tree has
 * P1 and P4 at the top. It also adds one enabled and one disabled report type with no positions.
 * Positions join another type only through addPositions, which runs the list's picker operation
 * and confirms rows in the shown picker.
 */
package kd.bos.sec.user.plugin;

import static kd.bos.host.FormHost.*;
import static kd.bos.sec.user.plugin.PositionFormsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ReportRelationFormsTest {
    /**
     * String form of the preset report type id, matching the combo value and the tree node id the
     * list uses for that type.
     */
    private static final String PRESET = "1690596074244322304";
    private DynamicObject rd, sales, p1, p2, p3, p4, t2, t3;

    @BeforeEach
    void setUp() {
        Store.reset();
        RequestContext.reset().setCurrUserId(USER);
        DynamicObject root = org("R", null);
        rd = org("A", root);
        sales = org("B", root);
        p1 = saved("P1", rd, null);
        p2 = saved("P2", rd, p1);
        p3 = saved("P3", rd, p2);
        p4 = saved("P4", sales, null);
        // T02 is enabled and T03 is disabled; both start with no relations.
        t2 = type("02", "1");
        t3 = type("03", "0");
    }

    static DynamicObject type(String number, String enable) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_reporttype");
        type.set("number", number);
        type.set("name", "T" + number);
        type.set("enable", enable);
        return Store.save(type);
    }

    private static ListView relationList() {
        return (ListView) open("bos_reportrelation_list", (Map<String, Object>) null);
    }

    /**
     * Looks the node up from the model's root, which works for a type node as well as for a
     * position node deeper down.
     */
    private static Set<String> children(ListView view, String nodeId) {
        return view.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId).getChildren().stream()
                .map(TreeNode::getId).collect(Collectors.toSet());
    }

    private static List<ComboItem> items(ListView view) {
        return ((ComboEdit) view.getControl("cmbstandardlst")).getComboItems();
    }

    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    // id of the preset relation
    private static Object relation(DynamicObject position) {
        // Expects the position to have a preset relation; with none, the [0] index throws.
        return Store.find("bos_reportrelation", new QFilter("position", "=", position.getPkValue()),
                new QFilter("reporttype", "=", Long.parseLong(PRESET)))[0].getPkValue();
    }

    // picks positions in the F7 the list opens
    private static void addPositions(ListView view, Object... pks) {
        // The operation only shows the picker; confirming in the picker adds the relations under
        // the tree's focused node.
        doOperation(view, "openpositionlist");
        ListView f7 = (ListView) open(view, lastShown(view));
        selectRows(f7, pks);
        assertTrue(click(f7, "btnok"));
    }

    @Test
    void listShowsTypesAndPositionTree() {
        ListView view = relationList();
        List<ComboItem> items = items(view);
        // The caption puts the name before the number, and the disabled T03 carries the disabled
        // icon.
        assertEquals("T03 03", items.get(2).getCaption().toString());
        assertEquals("/icons/pc/state/disable30_30.png", items.get(2).getImageKey());
        assertEquals(PRESET, view.getModel().getValue("cmbstandardlst"));
        // tblnew is hidden; relations are added through the picker.
        assertEquals(Boolean.FALSE, view.isVisible("tblnew"));
        // P1 and P4 have no superior, so they sit directly under the type node, while P3 hangs
        // under P2.
        assertEquals(Set.of(id(p4), id(p1)), children(view, PRESET));
        assertEquals(Set.of(id(p3)), children(view, id(p2)));
        // One preset relation exists per position.
        assertEquals(4, count(view));

        treeNodeClick(view, "0", id(p1));
        // The P1 node shows two rows; including child nodes adds P3, which sits two levels below
        // P1.
        assertEquals(2, count(view));
        propertyChanged(view, "chkincludechild", true);
        assertEquals(3, count(view));
        // a filter-panel search skips the tree once; the next click filters again
        filterContainerSearchClick(view);
        assertEquals(4, count(view));
        treeNodeClick(view, "0", id(p1));
        assertEquals(3, count(view));

        listRowClick(view, relation(p3));
        // Clicking P3's relation row focuses P3's node in the tree.
        assertEquals(id(p3), view.getTreeListView().getTreeView().getTreeState().getFocusNode().get("id"));
    }

    @Test
    void positionsFromThePickerJoinTheFocusedNode() {
        ListView view = relationList();
        // Switching the combo to T02 switches the tree to that type's relations.
        propertyChanged(view, "cmbstandardlst", id(t2));
        // With the type node focused, P1 and P4 become top-level relations of T02.
        addPositions(view, p1.getPkValue(), p4.getPkValue());
        treeNodeClick(view, id(t2), id(p1));
        addPositions(view, p3.getPkValue());
        // The picker opened with P1 focused excludes P1 itself, so a position cannot be added
        // under itself.
        assertEquals("[id not in " + id(p1) + "]",
                ((ListShowParameter) lastShown(view)).getListFilterParameter().getQFilters().toString());
        // One success message per picker confirmation, not one per position.
        assertEquals(List.of("新增成功。", "新增成功。"), view.getSuccesses());
        assertEquals(Set.of(id(p1), id(p4)), children(view, id(t2)));
        assertEquals(Set.of(id(p3)), children(view, id(p1)));
        // Three T02 relations: P1, P4 and P3.
        assertEquals(3, Store.find("bos_reportrelation", new QFilter("reporttype", "=", t2.getPkValue())).length);
    }

    @Test
    void deletingARowRefreshesTheTreeWhicheverNodeIsFocused() {
        ListView view = relationList();
        propertyChanged(view, "cmbstandardlst", id(t2));
        addPositions(view, p1.getPkValue(), p4.getPkValue());
        treeNodeClick(view, id(t2), id(p1));
        addPositions(view, p2.getPkValue(), p3.getPkValue());
        // Deleted while P1 is focused; the tree under P1 is refreshed at once.
        deleteRow(view, p3);
        assertEquals(Set.of(id(p2)), children(view, id(p1)));
        // Focus moves to the type node, the other case the refresh must handle.
        treeNodeClick(view, "", id(t2));
        deleteRow(view, p2);
        // Switching the type away and back rebuilds the tree before the last delete.
        propertyChanged(view, "cmbstandardlst", PRESET);
        propertyChanged(view, "cmbstandardlst", id(t2));
        deleteRow(view, p4);
        assertEquals(Set.of(id(p1)), children(view, id(t2)));
    }

    private void deleteRow(ListView view, DynamicObject position) {
        QFilter ofT2 = new QFilter("reporttype", "=", t2.getPkValue());
        // Selects this position's T02 relation; the same position's preset relation is left alone.
        selectRows(view, Store.find("bos_reportrelation", ofT2, new QFilter("position", "=", position.getPkValue()))[0].getPkValue());
        assertTrue(doOperation(view, "delete").isSuccess());
        assertEquals(0, Store.find("bos_reportrelation", ofT2, new QFilter("position", "=", position.getPkValue())).length);
    }

    @Test
    void treeToolbarManagesReportTypes() {
        ListView view = relationList();
        treeToolbarClick(view, "btnnew");
        // Without the report type permissions, btnnew only reports an error.
        assertEquals(List.of("您没有汇报类型”新增“操作的功能权限，请联系管理员。"), view.getErrors());
        for (String perm : new String[] {"47156aff000000ac", "4715a0df000000ac", "4715e1f1000000ac"}) {
            PermissionServiceHelper.grantPermission(USER, null, "bos_reporttype", perm);
        }
        treeToolbarClick(view, "btnnew");
        FormView typeForm = (FormView) open(view, lastShown(view));
        // Setting only the number is enough here: once the form closes, the combo lists four types
        // including the new one.
        typeForm.getModel().setValue("number", "04");
        doOperation(typeForm, "save");
        typeForm.close();
        assertEquals(4, items(view).size());
        treeToolbarClick(view, "btnedit");
        // btnedit opens the bill of the type selected in the combo, still the preset one.
        assertEquals(PRESET, ((kd.bos.bill.BillShowParameter) lastShown(view)).getPkId());

        treeToolbarClick(view, "btndel");
        confirmCallBack(view, MessageBoxResult.Yes);
        // Index 1 follows the earlier permission error: the preset type cannot be deleted even
        // after confirming.
        assertEquals("预置数据不允许删除。", view.getErrors().get(1));
        propertyChanged(view, "cmbstandardlst", id(t2));
        treeNodeClick(view, "", id(t2));
        addPositions(view, p1.getPkValue());
        treeToolbarClick(view, "btndel");
        confirmCallBack(view, MessageBoxResult.Yes);
        // T02 now holds P1, so deleting it is refused with a tip.
        assertEquals(List.of("该汇报类型下还存在岗位，不能删除。"), view.getTips());
        propertyChanged(view, "cmbstandardlst", id(t3));
        treeToolbarClick(view, "btndel");
        confirmCallBack(view, MessageBoxResult.Yes);
        // T03 has no positions and is deleted; the combo falls back to the preset type and shrinks
        // to three items.
        assertNull(Store.get("bos_reporttype", t3.getPkValue()));
        assertEquals(PRESET, view.getModel().getValue("cmbstandardlst"));
        assertEquals(3, items(view).size());
    }

    @Test
    void relationBillMovesItsNode() {
        ListView view = relationList();
        FormView bill = (FormView) open(view, showBill(view, relation(p3)));
        doOperation(bill, "openpositionlist");
        // Running the picker operation in the bill sets no return data; the save below does.
        assertNull(bill.getReturnData());
        bill.getModel().setValue("superiorposition", p1.getPkValue());
        doOperation(bill, "save");
        // The saved bill returns the moved position and its new superior, and after it closes P3
        // sits under P1 in the list's tree.
        assertEquals(Map.of("positionId", id(p3), "superiorPositionId", id(p1)), bill.getReturnData());
        bill.close();
        assertEquals(Set.of(id(p3), id(p2)), children(view, id(p1)));

        FormView top = (FormView) open(view, showBill(view, relation(p2)));
        top.getModel().setValue("superiorposition", null);
        doOperation(top, "save");
        // A cleared superior is returned as "0".
        assertEquals("0", ((Map<?, ?>) top.getReturnData()).get("superiorPositionId"));
    }

    @Test
    void chartAndHyperlinkNeedPermissionAndCharge() {
        ListView view = relationList();
        treeNodeClick(view, "0", id(p2));
        // Without permission on the chart form, the operation returns null and only reports an
        // error.
        assertNull(doOperation(view, "reportrelationchart"));
        assertEquals(List.of("无“岗位关系图”的“查询”权限，请联系管理员。"), view.getErrors());
        PermissionServiceHelper.grantPermission(USER, null, "bos_postrelationschart", "47150e89000000ac");
        doOperation(view, "reportrelationchart");
        // The chart receives the selected type and the focused position as its parameters.
        assertEquals(Map.of("reporttype", PRESET, "position", id(p2)), lastShown(view).getCustomParams());

        PermissionServiceHelper.grantAdmin(USER, false, List.of((Long) rd.getPkValue()), false);
        assertTrue(hyperLinkClick(view, relation(p1)));
        // P4's department B is outside the charge over A, so its hyperlink is refused with an
        // error.
        assertFalse(hyperLinkClick(view, relation(p4)));
        assertEquals("该岗位不在管理员的行政组织管辖范围内。", view.getErrors().get(1));
    }

    // A user on the given posts
    private void user(String name, String enable, DynamicObject... posts) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        user.set("enable", enable);
        for (DynamicObject position : posts) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            DynamicObject post = Store.get("bos_position", position.getPkValue());
            row.set("post", post);
            // Each entry row copies dpt and orgstructure from the stored position, so the row
            // carries what the save operation wrote.
            row.set("dpt", post.get("dpt"));
            row.set("orgstructure", post.get("orgstructure"));
        }
        Store.save(user);
    }

    @Test
    @SuppressWarnings("unchecked")
    void chartShowsPositionsAndTheirUsers() {
        user("U1", "1", p1, p4);
        user("U2", "1", p1);
        // U3 is disabled and is left out of the user list the chart shows below.
        user("U3", "0", p1);
        FormView chart = (FormView) open("bos_postrelationschart", Map.of("reporttype", PRESET, "position", id(p2)));
        CustomControl control = chart.getControl("customcontrolap");
        // The control receives an array: the first element carries the position tree under
        // "value", the second a setPositionFocus call for the position passed in.
        Object[] sent = (Object[]) control.getData();
        TreeNode top = ((List<TreeNode>) ((Map<String, Object>) sent[0]).get("value")).stream().filter(n -> n.getId().equals(id(p1))).findFirst().get();
        assertEquals(Map.of("u", 2, "p", 2), top.getData());
        assertEquals(Map.of("methodName", "setPositionFocus", "value", id(p2)), sent[1]);

        customEvent(chart, "customcontrolap", "clickPosition", id(p1));
        // U1 also sits on P4 in B, yet only its P1 row appears, with department A and full name
        // R_A.
        assertEquals(Set.of("U1 A R_A", "U2 A R_A"), chart.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("name") + " " + r.getString("dpt") + " " + r.getString("dptfullname")).collect(Collectors.toSet()));
        itemClick(chart, "toolbarap", "tblrefresh");
        // After the refresh the control has been sent data twice; the last check below expects no
        // further send.
        assertEquals(2, control.getSent().size());

        ListShowParameter f7 = (ListShowParameter) beforeF7Select(chart, "position").getFormShowParameter();
        assertTrue(f7.getListFilterParameter().getFilter().test(Store.get("bos_position", p3.getPkValue())));
        // P5 is saved straight into Store with no relation and fails the filter, while P3 in the
        // preset tree passes.
        assertFalse(f7.getListFilterParameter().getFilter().test(Store.save(PositionSaveOpPluginTest.position("P5", rd, null))));

        propertyChanged(chart, "reporttype", null);
        // Clearing the report type also clears the position.
        assertNull(chart.getModel().getValue("position"));
        itemClick(chart, "toolbarap", "tblquery");
        assertTrue(beforeF7Select(chart, "position").isCancel());
        // The query and the position picker each give the same tip, and neither sends new data to
        // the control.
        assertEquals(List.of("请选择汇报类型。", "请选择汇报类型。"), chart.getTips());
        assertEquals(2, control.getSent().size());
    }
}
