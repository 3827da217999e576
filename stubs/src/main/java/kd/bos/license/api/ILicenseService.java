// Stand-in for the platform's licence service interface.
package kd.bos.license.api;

import java.util.List;

public interface ILicenseService {
    // Assigns the users to every licence group of the account; answers whether it was granted.
    boolean addUserAllUserLicGroup(List<Long> userIds);
}
