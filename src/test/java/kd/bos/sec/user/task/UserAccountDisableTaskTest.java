/*
 * Checks the scheduled task that disables users whose end date has passed. A run marks expired
 * users that are not yet forbidden as forbidden, with the current user as disabler and a disable
 * time. It leaves valid and already-forbidden users alone, and it starts nothing on ThreadPools
 * when no user qualifies.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

class UserAccountDisableTaskTest {
    /**
     * Milliseconds in one day, used to set end dates a whole number of days from now.
     */
    private static final long DAY = 86400000L;

    @BeforeEach
    void reset() {
        Store.reset();
        // Current user 99 is what the task records as userdisablerid.
        RequestContext.reset().setCurrUserId(99L);
        ThreadPools.EXECUTED.clear();
    }

    @Test
    void expiredUsersAreDisabledOthersUntouched() {
        // The three users expired three days ago, stay valid for three more days, and expired but
        // are already forbidden.
        Object expired = user(-3, false), valid = user(3, false), forbidden = user(-3, true);
        new UserAccountDisableTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject user = Store.get("bos_user", expired);
        assertTrue(user.getBoolean("isforbidden"));
        assertEquals(99L, user.getLong("userdisablerid"));
        assertTrue(user.getDate("userdisabletime") != null);
        assertFalse(Store.get("bos_user", valid).getBoolean("isforbidden"));
        // The already-forbidden user is skipped, so it gets no disable time.
        assertNull(Store.get("bos_user", forbidden).getDate("userdisabletime"));
    }

    @Test
    void noExpiredUserRunsNoOperation() {
        Object valid = user(3, false);
        user(-3, true);
        new UserAccountDisableTask().execute(RequestContext.get(), new HashMap<>());
        assertFalse(Store.get("bos_user", valid).getBoolean("isforbidden"));
        assertTrue(ThreadPools.EXECUTED.isEmpty());
    }

    private static Object user(int endDayOffset, boolean forbidden) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // Numbers such as "U-3false" keep the users made in one test distinct.
        user.set("number", "U" + endDayOffset + forbidden);
        user.set("useenddate", new Date(System.currentTimeMillis() + endDayOffset * DAY));
        user.set("isforbidden", forbidden);
        user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 1L);
        return Store.save(user).getPkValue();
    }
}
