/*
 * Checks that the user-disable event handler ends login sessions only for bos_user events that
 * carry user ids. A bos_position event and a bos_user event with a null id list leave every
 * session in place. A bos_user event naming 101 and 102 removes their sessions and keeps those of
 * 103 and 104.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.login.service.impl.SessionComServiceImpl;

class UserDisableEventKickLoginServiceTest {

    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset();
        SessionComServiceImpl.reset();
    }

    @Test
    void eventsOfUserEntitiesEndTheUsersSessions() {
        // User 101 logs in twice, so four users hold five sessions, and both of 101's sessions
        // must go later.
        for (String userId : new String[]{"101", "101", "102", "103", "104"}) {
            SessionComServiceImpl.login(userId);
        }
        UserDisableEventKickLoginService service = new UserDisableEventKickLoginService();
        service.handleEvent(new EntityEvent("bos_position", List.of("101")));
        service.handleEvent(new EntityEvent("bos_user", null));
        assertEquals(5, SessionComServiceImpl.sessions().size());

        service.handleEvent(new EntityEvent("bos_user", List.of("101", "102")));
        assertEquals(Set.of("103", "104"), Set.copyOf(SessionComServiceImpl.sessions().values()));
    }
}
