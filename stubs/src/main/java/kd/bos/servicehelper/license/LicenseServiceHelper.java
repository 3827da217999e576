// Stand-in for the platform's licence helper: keeps every request and grants nothing.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.license.api.ILicenseService;
import kd.bos.logging.LogFactory;

public final class LicenseServiceHelper {
    // One line per request: "<what> <user ids>" (host side can read and clear it).
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    public static final ILicenseService SERVICE = userIds -> refuse("addUserAllUserLicGroup", userIds);

    private LicenseServiceHelper() {
    }

    public static boolean addUsers2LicGroupDif(Set<Long> userIds) {
        return refuse("addUsers2LicGroupDif", userIds);
    }

    private static boolean refuse(String what, Collection<Long> userIds) {
        REQUESTS.add(what + " " + new ArrayList<>(userIds == null ? List.of() : userIds));
        LogFactory.getLog(LicenseServiceHelper.class).info("licence request {} for users {} refused: no licence in this stand-in", what, userIds);
        return false;
    }
}
