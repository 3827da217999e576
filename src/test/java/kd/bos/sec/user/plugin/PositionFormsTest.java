/*
 * Drives the position list, the position bill and the position picker through FormHost, acting as
 * a user would. The data is an org tree R with children A and B and with A1 under A; P1 sits in A,
 * P2 in A1 reporting to P1, and P3 in B. Each test opens a fresh view and fires tree clicks,
 * property changes, toolbar items and operations. It then reads the tree state, the list's bill
 * count, the shown forms and the messages. ReportRelationFormsTest imports the static helpers that
 * build orgs and saved positions, so it works on the same tree.
 */
package kd.bos.sec.user.plugin;

import static kd.bos.host.FormHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowFormHelper;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PositionFormsTest {
    /**
     * Current user for every test; the admin and permission grants below are made for this id.
     */
    static final long USER = 7L;
    private DynamicObject root, rd, rd1, sales, manager, engineer, seller;

    @BeforeEach
    void setUp() {
        Store.reset();
        RequestContext.reset().setCurrUserId(USER);
        root = org("R", null);
        rd = org("A", root);
        rd1 = org("A1", rd);
        sales = org("B", root);
        manager = saved("P1", rd, null);
        engineer = saved("P2", rd1, manager);
        seller = saved("P3", sales, null);
    }

    /**
     * Each org is paired with a bos_org_structure row whose fullname joins the parent's name and
     * the number with "_", so A under R gets "R_A". A null parent makes the org a root.
     */
    static DynamicObject org(String number, DynamicObject parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number);
        Store.save(org);
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("org", org);
        structure.set("parent", parent);
        structure.set("fullname", parent == null ? number : parent.getString("name") + "_" + number);
        Store.save(structure);
        return org;
    }

    // saved by the save operation, which adds its preset relation
    static DynamicObject saved(String number, DynamicObject dpt, DynamicObject superior) {
        DynamicObject position = PositionSaveOpPluginTest.position(number, dpt, superior);
        // The assertion makes setup fail at once if the save plugin refuses a position.
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_position", new DynamicObject[] {position},
                OperateOption.create()).isSuccess());
        return position;
    }

    static String id(DynamicObject obj) {
        return obj.getPkValue().toString();
    }

    static ListView list(Map<String, Object> params) {
        return (ListView) open("bos_position_list", params);
    }

    static int count(ListView view) {
        return view.getBillList().queryBillDataCount();
    }

    // ids of the children loaded under the org
    static List<String> loaded(ListView view, DynamicObject org) {
        // Only nodes already loaded are listed, which is why A1 appears under A only after
        // expandNode.
        return view.getTreeListView().getTreeView().getLoaded().get(id(org)).stream().map(TreeNode::getId)
                .collect(Collectors.toList());
    }

    @Test
    void positionListFollowsTheOrgTree() {
        ListView view = list(null);
        assertEquals(id(root), view.getTreeListView().getTreeModel().getRoot().getId());
        // At open, only the first level under the root is loaded.
        assertEquals(List.of(id(rd), id(sales)), loaded(view, root));
        expandNode(view, id(rd));
        assertEquals(List.of(id(rd1)), loaded(view, rd));

        treeNodeClick(view, id(root), id(rd));
        // Clicking A counts only P1; with child orgs included, P2 in A1 joins it.
        assertEquals(1, count(view));
        propertyChanged(view, "chkincludechild", true);
        assertEquals(2, count(view));
        // A new bill opened from the list receives the focused org as its dpt parameter.
        assertEquals(id(rd), showBill(view, null).getCustomParam("dpt"));
        // a filter-panel search skips the tree once; the next click filters again
        filterContainerSearchClick(view);
        assertEquals(3, count(view));
        treeNodeClick(view, id(root), id(rd));
        // The count is two again because the include-child checkbox is still on.
        assertEquals(2, count(view));

        listRowClick(view, seller.getPkValue());
        // Clicking a row moves the tree focus to that row's department.
        assertEquals(id(sales), view.getTreeListView().getTreeView().getTreeState().getFocusNode().get("id"));

        itemClick(view, "toolbarap", "reportingrelationship");
        // Before the grant, the item only reports this permission error.
        assertEquals(List.of("无“汇报关系”的“查询”权限，请联系管理员。"), view.getErrors());
        PermissionServiceHelper.grantPermission(USER, null, "bos_reportrelation", "47150e89000000ac");
        itemClick(view, "toolbarap", "reportingrelationship");
        assertEquals("bos_reportrelation", ((ListShowParameter) view.getShownForms().get(1)).getBillFormId());
    }

    @Test
    void setAndCancelMainPosition() {
        ListView view = list(null);
        selectRows(view, manager.getPkValue(), engineer.getPkValue());
        // Both selected rows go through one operation, which shows one success message.
        doOperation(view, "setmainposition");
        assertEquals(List.of("设为主岗成功。"), view.getSuccesses());
        DynamicObject stored = Store.get("bos_position", engineer.getPkValue());
        assertTrue(stored.getBoolean("ismainposition"));
        // Setting the main position leaves the superior untouched.
        assertEquals(manager.getPkValue(), stored.getLong("superiorposition.id"));

        doOperation(view, "cancelmainposition");
        assertEquals("取消主岗成功。", view.getSuccesses().get(1));
        assertFalse(Store.get("bos_position", manager.getPkValue()).getBoolean("ismainposition"));

        DynamicObject disabled = Store.get("bos_position", seller.getPkValue());
        // enable "0" marks the position disabled, which the set-main operation refuses.
        disabled.set("enable", "0");
        Store.save(disabled);
        selectRows(view, seller.getPkValue());
        doOperation(view, "setmainposition");
        assertEquals("禁用的岗位不能设为主岗。", view.getShownResults().get(0).getAllErrorInfo().get(0).getMessage());
        // The refusal adds no success message, so only the two earlier ones remain.
        assertEquals(2, view.getSuccesses().size());
    }

    @Test
    void adminChargeLimitsTreeAndList() {
        PermissionServiceHelper.grantAdmin(USER, false, List.of((Long) rd.getPkValue()), false);
        ListView view = list(Map.of("initRootOrgId", id(sales)));
        // B is out of charge: default root, with only A below
        assertEquals(id(root), view.getTreeListView().getTreeModel().getRoot().getId());
        assertEquals(List.of(id(rd)), loaded(view, root));
        propertyChanged(view, "chkincludechild", true);
        // Only P1 passes; P2 in A1 is left out as well as P3, so the grant of A does not reach A1
        // here.
        assertEquals(1, count(view));

        // a picker is limited only when it is marked isOrgBaseAdmin
        ListShowParameter picker = ShowFormHelper.createShowListForm("bos_position", true);
        // Without the flag, the picker ignores the charge and loads both A and B.
        assertEquals(2, loaded((ListView) open(view, picker), root).size());
        picker.setCustomParam("isOrgBaseAdmin", true);
        assertEquals(1, loaded((ListView) open(view, picker), root).size());

        // an admin of every org, and one in charge of nothing
        RequestContext.get().setCurrUserId(8L);
        // The true flag grants charge over every org, so both children load again.
        PermissionServiceHelper.grantAdmin(8L, true, null, false);
        assertEquals(2, loaded(list(null), root).size());
        RequestContext.get().setCurrUserId(9L);
        PermissionServiceHelper.grantAdmin(9L, false, List.of(), false);
        view = list(null);
        // An admin in charge of no org gets "0" as the new bill's department and a list with no
        // positions, not an unrestricted one.
        assertEquals("0", showBill(view, null).getCustomParam("dpt"));
        assertEquals(0, count(view));
    }

    @Test
    void positionFormDefaultsAndChecks() {
        ListView list = list(null);
        treeNodeClick(list, id(root), id(sales));
        // The focused tree node B becomes the new bill's department.
        FormView form = (FormView) open(list, showBill(list, null));
        assertEquals(sales.getPkValue(), ((DynamicObject) form.getModel().getValue("dpt")).getPkValue());
        // The department picker is marked with the flag that, as the picker check above shows,
        // limits it to the admin's charge.
        assertEquals(Boolean.TRUE, beforeF7Select(form, "dpt").getFormShowParameter().getCustomParam("isOrgBaseAdmin"));

        form.getModel().setValue("dpt", null);
        // Each failed click yields one tip for the first empty field, in the order number, name,
        // department, as the tip list below shows.
        assertFalse(click(form, "btnsave"));
        form.getModel().setValue("number", "P9");
        assertFalse(click(form, "btnsave"));
        form.getModel().setValue("name", "P9");
        assertFalse(click(form, "btnsave"));
        assertEquals(List.of("请填写“编码”。", "请填写“名称”。", "请填写“所属部门”。"), form.getTips());
        form.getModel().setValue("dpt", sales.getPkValue());
        assertTrue(click(form, "btnsave"));
        // A filled form passes the button check and also the save operation itself.
        assertTrue(doOperation(form, "save").isSuccess());

        FormView existing = (FormView) open(list, showBill(list, engineer.getPkValue()));
        assertEquals(manager.getPkValue(), ((DynamicObject) existing.getModel().getValue("superiorposition")).getPkValue());
        // Loading an existing bill must not leave it marked as changed.
        assertFalse(existing.getModel().getDataChanged());

        PermissionServiceHelper.grantAdmin(USER, false, List.of((Long) rd.getPkValue()), false);
        // A dpt parameter outside the charge is dropped, while one inside it is kept.
        assertNull(open("bos_position", Map.of("dpt", id(sales))).getModel().getValue("dpt"));
        assertNotNull(open("bos_position", Map.of("dpt", id(rd))).getModel().getValue("dpt"));
    }

    @Test
    void positionPickerNeedsASelectedRow() {
        FormView parent = (FormView) open("bos_position", (Map<String, Object>) null);
        ListView f7 = (ListView) open(parent, ShowFormHelper.createShowListForm("bos_position", true));
        // With nothing selected, the OK click is refused with a tip and the picker stays open.
        assertFalse(click(f7, "btnok"));
        assertEquals(List.of("请选择一行数据。"), f7.getTips());
        assertFalse(f7.isClosed());
        selectRows(f7, manager.getPkValue(), seller.getPkValue());
        // More than one selected row is accepted.
        assertTrue(click(f7, "btnok"));
    }
}
