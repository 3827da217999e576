/*
 * Tests the user info clean task against the in-memory Store by seeding users and clean schemes,
 * running the task and then reading the stored records back. Each test starts from an empty Store
 * and a fresh RequestContext whose current user is 99, so clean records and the cleaner id start
 * from a known state. Users matching a scheme's rule are expected to have only that scheme's
 * fields emptied and to get exactly one clean record. That record names the scheme and the current
 * user as cleaner. A scheme with a blank rule is expected to be passed over without stopping the
 * schemes after it.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UserInfoCleanTaskTest {
    /**
     * Both conditions must hold for a user to match: U1 (forbidden, ends 2020) matches, U3 is not
     * forbidden and U4 ends in 2031, so neither of those two matches.
     */
    private static final String RULE = "[{\"field\":\"isforbidden\",\"cp\":\"=\",\"value\":true},"
            + "{\"field\":\"useenddate\",\"cp\":\"<\",\"value\":\"2030-01-01\"}]";

    @BeforeEach
    void reset() {
        Store.reset();
        // The id 99 set here is what each clean record's cleaner.id must equal.
        RequestContext.reset().setCurrUserId(99L);
    }

    @Test
    void matchingUsersAreCleanedOnce() {
        Object u1 = user("U1", true, "2020-05-01"), u2 = user("U2", true, "2021-05-01");
        Object enabled = user("U3", false, "2020-05-01"), later = user("U4", true, "2031-05-01");
        Object scheme = scheme(RULE, "phone", "idcard");
        run();

        for (Object id : new Object[]{u1, u2}) {
            DynamicObject user = Store.get("bos_user", id);
            // Joining both scheme fields checks in one assertion that phone and idcard were both
            // emptied, since "" + "" is the only way to get "".
            assertEquals("", user.getString("phone") + user.getString("idcard"));
            // Email is not in the scheme's field list, so it must keep the value the helper
            // seeded.
            assertEquals("mail", user.getString("email"));
            DynamicObject[] records = Store.find("bos_user_clean", new QFilter("user", "=", id));
            assertEquals(1, records.length);
            assertEquals(scheme, records[0].getLong("userinfocleanschemeid"));
            assertEquals(99L, records[0].getLong("cleaner.id"));
        }
        // The two non-matching users must still hold the phone "138" the helper gave them.
        for (Object id : new Object[]{enabled, later}) {
            assertEquals("138", Store.get("bos_user", id).getString("phone"));
        }

        // A second run finds them in the clean records and leaves them alone.
        DynamicObject user = Store.get("bos_user", u1);
        // Giving U1 a new phone after the first run shows whether a second run would clean it
        // again, which would empty "139".
        user.set("phone", "139");
        Store.save(user);
        run();
        assertEquals("139", Store.get("bos_user", u1).getString("phone"));
        // Still two records in total, one per matching user, so the second run added none.
        assertEquals(2, Store.find("bos_user_clean").length);
    }

    @Test
    void blankRuleSchemeIsSkippedAndLaterSchemesRun() {
        Object u1 = user("U1", true, "2020-05-01");
        // The blank-rule scheme is saved before the real one, so it is met first and must not stop
        // the later scheme.
        scheme("", "phone");
        Object scheme = scheme(RULE, "phone");
        run();
        assertEquals("", Store.get("bos_user", u1).getString("phone"));
        // The only clean record must point at the second scheme, not the blank one.
        assertEquals(scheme, Store.find("bos_user_clean")[0].getLong("userinfocleanschemeid"));
        assertEquals(1, Store.find("bos_user_clean").length);
    }

    private static void run() {
        // Runs the task as the scheduler would, with the current context and no parameters.
        new UserInfoCleanTask().execute(RequestContext.get(), new HashMap<>());
    }

    /**
     * Every user gets phone, email and idcard filled, so a cleaned field shows up as a change from
     * these values.
     */
    private static Object user(String number, boolean forbidden, String endDate) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("phone", "138");
        user.set("email", "mail");
        user.set("idcard", "id");
        user.set("isforbidden", forbidden);
        // The fully qualified java.sql.Date is needed because java.util.Date is imported; valueOf
        // parses the yyyy-mm-dd text.
        user.set("useenddate", java.sql.Date.valueOf(endDate));
        return Store.save(user).getPkValue();
    }

    /**
     * Saves a scheme with the rule and one fieldentry row per field to clean, and returns its pk.
     */
    private static Object scheme(String rule, String... fields) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bos_user_infocleanscheme");
        scheme.set("rule", rule);
        for (String field : fields) {
            scheme.getDynamicObjectCollection("fieldentry").addNew().set("fieldnumber", field);
        }
        return Store.save(scheme).getPkValue();
    }
}
