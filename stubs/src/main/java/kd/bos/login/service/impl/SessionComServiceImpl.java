// Stand-in for the platform's login sessions: sessions kept in memory, ended by user id.
package kd.bos.login.service.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;

public class SessionComServiceImpl implements SessionComService {
    // session id -> user id
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    // Host side: opens a session for the user and returns its id.
    public static String login(String userId) {
        String sessionId = UUID.randomUUID().toString();
        SESSIONS.put(sessionId, userId);
        return sessionId;
    }

    // Host side: the open sessions, session id -> user id.
    public static Map<String, String> sessions() {
        return new LinkedHashMap<>(SESSIONS);
    }

    public static void reset() {
        SESSIONS.clear();
    }

    @Override
    public boolean removeSessionByUserId(List<String> userIds) {
        int before = SESSIONS.size();
        SESSIONS.values().removeIf(userIds::contains);
        int ended = before - SESSIONS.size();
        LogFactory.getLog(SessionComServiceImpl.class).info("ended {} session(s) of users {}", ended, userIds);
        return ended > 0;
    }
}
