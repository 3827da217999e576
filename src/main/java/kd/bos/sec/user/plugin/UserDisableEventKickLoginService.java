/*
 * Handles business events by ending the login sessions of the users whose IDs arrive as the
 * event's business keys. It acts only on entity events for bos_user or bos_usergroup_user. Other
 * events, other entities and empty key lists do nothing, and the method always returns null.
 */
package kd.bos.sec.user.plugin;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;

/**
 * 禁用用户后踢出用户
 */
public class UserDisableEventKickLoginService implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(UserDisableEventKickLoginService.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
            if(evt instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent)evt;
                List<String> userIds = entityEvent.getBusinesskeys();
                String entityNumber = entityEvent.getEntityNumber();
                boolean isRightEntity = "bos_usergroup_user".equals(entityNumber) ||
                                        "bos_user".equals(entityNumber);
                // CollectionUtils.isEmpty treats a null key list the same as an empty one, so
                // neither case reaches the session service.
                if(isRightEntity && (!CollectionUtils.isEmpty(userIds))) {
                    SessionComService service = new SessionComServiceImpl();
                    boolean isSuccess = service.removeSessionByUserId(userIds);
                    // A false result is not logged; only success is reported.
                    if(isSuccess) {
                        logger.info("kicking user is working.");
                    }
                }
            }
        } catch(Exception exception) {
            // Any exception here is caught and logged at info level, so it does not reach the
            // event caller.
            logger.info("cause unknown exception, kicking user is fail from system." + exception.getMessage());
        }
        return null;
    }

}
