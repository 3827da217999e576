/*
 * Checks the filters that the mobile user list form bos_user_mobf7 puts on its bill list. Each
 * check opens the form with a ListShowParameter, applies the list's QFilters to the stored users
 * and compares the sorted user numbers. The setup saves two departments and four users that differ
 * in department and user type, and stores type 7 with category "2". That way each assertion
 * isolates one filter: the admin charge from grantAdmin, the externalUserType and
 * isOnlyShowExternalUser lookup parameters, or the buildTreeUserTypeFilter tree selection.
 */
package kd.bos.sec.user.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class UserControllerTest {
    private long d1;
    private long d2;

    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset().setCurrUserId(1L);
        // Only type 7 gets a bos_usertype record; types 1 and 6 used below have none.
        DynamicObject external = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
        external.set("id", 7L);
        external.set("category", "2");
        Store.save(external);
        d1 = org("D1");
        d2 = org("D2");
        // A and E share D1 while B and R share D2, so a charge over one department and a type
        // filter each drop a known set of users.
        user("A", d1, 1L);
        user("B", d2, 1L);
        user("E", d1, 7L);
        user("R", d2, 6L);
    }

    @Test
    void lookupAlwaysGetsChargeFilterAndTypesFollowParameters() {
        // With no admin charge, E (type 7, category "2") is the only user left out.
        assertEquals("[A, B, R]", f7(Map.of()));
        PermissionServiceHelper.grantAdmin(1L, false, List.of(d1), false);
        // A charge over D1 leaves only A, since E is still excluded by its type.
        assertEquals("[A]", f7(Map.of()));
        assertEquals("[A, E]", f7(Map.of("externalUserType", "all")));
        // With "x" in the type list, type 7 still matches, and showing only external users drops
        // A.
        assertEquals("[E]", f7(Map.of("externalUserType", "7,x", "isOnlyShowExternalUser", true)));
        assertEquals("[E]", f7(Map.of("externalUserType", "all", "isOnlyShowExternalUser", true)));
        // an unknown type string falls back to the category-1 types
        assertEquals("[A]", f7(Map.of("externalUserType", "abc")));
    }

    @Test
    void plainListGetsChargeFilterOnlyForAdmins() {
        ListShowParameter plain = new ListShowParameter();
        assertEquals("[A, B, R]", users(plain));
        assertNull(plain.getCustomParam("isOrgBaseAdmin"));

        PermissionServiceHelper.grantAdmin(1L, false, List.of(d2), false);
        ListShowParameter admin = new ListShowParameter();
        admin.setCustomParam("buildTreeUserTypeFilter", new ArrayList<>(List.of(6L, 7L)));
        // Types 6 and 7 within D2 leave only R, since E sits in D1.
        assertEquals("[R]", users(admin));
        // The plain list sets this flag on its own parameter once the current user is an admin.
        assertEquals(Boolean.TRUE, admin.getCustomParam("isOrgBaseAdmin"));
        // a tree selection is narrowed to the types the parameters allow
        assertEquals("[B]", f7(Map.of("buildTreeUserTypeFilter", new ArrayList<>(List.of(1L, 7L)))));
    }

    private static String f7(Map<String, Object> params) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setLookUp(true);
        params.forEach(lsp::setCustomParam);
        return users(lsp);
    }

    /** The users that the user list opened with lsp shows. */
    private static String users(ListShowParameter lsp) {
        BillList list = ((ListView) FormHost.open("bos_user_mobf7", lsp)).getBillList();
        TreeSet<String> numbers = new TreeSet<>();
        // A TreeSet sorts the numbers, so the string form, such as "[A, B, R]", does not depend on
        // the store's order.
        for (DynamicObject user : Store.find("bos_user", list.getFilters().toArray(new QFilter[0]))) {
            numbers.add(user.getString("number"));
        }
        return numbers.toString();
    }

    private static long org(String number) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        return (Long) Store.save(org).getPkValue();
    }

    private static void user(String number, long dpt, long type) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        // Each user gets one department row and one type row.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", type);
        Store.save(user);
    }
}
