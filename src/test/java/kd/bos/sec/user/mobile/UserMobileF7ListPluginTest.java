/*
 * Checks that the mobile user picker's packageData appends the separator "丨" to a row's
 * entryentity.position value exactly once, even when it is called twice on the same row. A row
 * queried without the position field keeps its name unchanged.
 */
package kd.bos.sec.user.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class UserMobileF7ListPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset();
    }

    @Test
    void positionGetsTheSeparatorOnce() {
        // Name and position start equal, so the assertion below can compare the packaged position
        // with the untouched name.
        for (String position : new String[] {"经理", "工程师"}) {
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("name", position);
            user.getDynamicObjectCollection("entryentity").addNew().set("position", position);
            Store.save(user);
        }
        IFormView view = FormHost.open("bos_user_mobf7", (java.util.Map<String, Object>) null);
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,name,entryentity.position", null)) {
            FormHost.packageData(view, row);
            FormHost.packageData(view, row);
            assertEquals(row.getString("name") + "丨", row.getString("entryentity.position"));
        }
        // This row is queried without entryentity.position, the case where packageData has no
        // position to change.
        DynamicObject noPosition = QueryServiceHelper.query("bos_user", "id,name", null).get(0);
        FormHost.packageData(view, noPosition);
        assertEquals("经理", noPosition.getString("name"));
    }
}
