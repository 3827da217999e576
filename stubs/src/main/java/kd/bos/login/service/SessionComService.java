// Stand-in for the platform's login session service.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {
    // Ends every session of these users; true when at least one was ended.
    boolean removeSessionByUserId(List<String> userIds);
}
