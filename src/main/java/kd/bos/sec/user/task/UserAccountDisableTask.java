/*
 * Scheduled task that finds users whose use end date is before the date from Utils.getDate(0) and
 * who are not yet forbidden. It disables all of them through a single "subscriberdisable"
 * operation on bos_user and logs either the succeeded ids or the error details.
 */
package kd.bos.sec.user.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class UserAccountDisableTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(UserAccountDisableTask.class);
    private static String PREFIX_LOGGER = "UserAccountDisableTask#execute:";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info(PREFIX_LOGGER + "start");
        // The comparison is strict, so a user whose end date equals that date is not selected on
        // this run.
        QFilter expiredFilter = new QFilter("useenddate", "<", Utils.getDate(0));
        QFilter notForbiddenFilter = new QFilter("isforbidden", "=", false);
        QFilter[] filters = {expiredFilter, notForbiddenFilter};
        DynamicObject[] userObjs = BusinessDataServiceHelper.load("bos_user", "id,number,isforbidden,useenddate", filters);
        // With no matching users the operation is never called, and nothing is logged after
        // "start".
        if(userObjs.length <= 0) {
            return;
        }
        // Primary keys are gathered into an Object array because executeOperate takes the ids in
        // that form.
        Object[] userIds = new Object[userObjs.length];
        int index = 0;
        for(DynamicObject userObj : userObjs) {
            userIds[index++] = userObj.getPkValue();
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("subscriberdisable", "bos_user",
                userIds, OperateOption.create());
        // The outcome is only logged at info level; nothing is thrown or retried, so the scheduler
        // sees the run as finished either way.
        if (operationResult.isSuccess()) {
            logger.info(PREFIX_LOGGER + "successUserIds:{}", operationResult.getSuccessPkIds());
        } else {
            logger.info(PREFIX_LOGGER + "fail Message is {},AllErrorInfo is {}", operationResult.getMessage(), operationResult.getAllErrorInfo());
        }
    }
}
