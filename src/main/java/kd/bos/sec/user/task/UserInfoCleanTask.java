/*
 * Scheduled task that handles each enabled clean scheme in turn. For each one it turns the
 * scheme's rule into a filter on bos_user and drops users already recorded as cleaned for that
 * scheme. It then runs the user-info-clean operation on the remaining users. queryHasCleanUserIds
 * reads the scheme's bos_user_clean rows to keep users from being cleaned twice by the same
 * scheme. An unsuccessful operation result is logged and the loop moves on to the next scheme.
 */
package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.sec.user.utils.UserConsts;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 定时清理用户信息任务
 */
public class UserInfoCleanTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(UserInfoCleanTask.class);
    /** 待清理用户列表的初始容量 **/
    protected static final int BATCH_COUNT = 100;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("UserInfoCleanTask#execute start");
        // The enable flag is compared against the string "1", and schemes come from the cache
        // rather than a fresh database read.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> infoCleanSchemeObjs = BusinessDataServiceHelper.loadFromCache(UserConsts.ENTITY_BOS_INFOCLEANSCHEME , new QFilter[] { enableFilter });
        for (Map.Entry<Object, DynamicObject> entry : infoCleanSchemeObjs.entrySet()) {
            // 按启用的清理方案规则生成过滤条件
            DynamicObject infoCleanSchemeObj = entry.getValue();
            String entityNumber = "bos_user";
            // A filter that ObjectUtils reports as empty skips the scheme, so a rule that yields
            // no condition never selects the whole user table.
            QFilter filter = UserOperationUtils.convertRule2Filter(entityNumber, infoCleanSchemeObj.getString("rule"));
            if(ObjectUtils.isEmpty(filter)) {
                continue;
            }
            // 过滤掉已经清理的用户
            List<Object> hasCleanUserIds = queryHasCleanUserIds(infoCleanSchemeObj);
            // The not-in clause is added only when some user was already cleaned; it is and-ed
            // onto this scheme's own filter object.
            if(CollectionUtils.isNotEmpty(hasCleanUserIds)) {
                filter.and(new QFilter("id", "not in", hasCleanUserIds));
            }

            // 符合清理规则的用户
            List<Object> needCleanUserIds = new ArrayList<>(BATCH_COUNT);
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserInfoCleanTask#needCleanUserIds", entityNumber,
                    "id", new QFilter[]{filter}, "")) {
                // When no user matches, the scheme is skipped without calling the operation; the
                // continue still closes the DataSet through try-with-resources.
                if (!ds.hasNext()) {
                    continue;
                }
                for (Row row : ds) {
                    needCleanUserIds.add(row.get("id"));
                }
            }
            OperateOption operateOption = OperateOption.create();
            // A fresh option object per scheme means each call carries only its own scheme id,
            // passed as a string, with validation turned off through the string "false".
            operateOption.setVariableValue(UserConsts.PARAM_USERINFOCLEANSCHEMEID, infoCleanSchemeObj.getPkValue().toString());
            operateOption.setVariableValue(UserConsts.PARAM_NEEDVALIDATE, UserConsts.FALSE);
            OperationResult operationResult = OperationServiceHelper.executeOperate(UserConsts.OPERATION_USERINFOCLEAN,
                    entityNumber, needCleanUserIds.toArray(new Object[needCleanUserIds.size()]), operateOption);
            // A result is also logged when it reports success but still carries error or
            // validation messages, for example when only some users were cleaned.
            if(!operationResult.isSuccess() || CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                logger.info("UserInfoCleanTask#execute operation fail,message:{},error:{}",
                        operationResult.getMessage(), operationResult.getAllErrorOrValidateInfo());
            }
        }
        logger.info("UserInfoCleanTask#execute end");
    }

    /**
     * 查询已经清理的用户
     */
    private List<Object> queryHasCleanUserIds(DynamicObject infoCleanSchemeObj){
        List<Object> res = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserInfoCleanTask#queryHasCleanUserIds",
                UserConsts.ENTITY_BOS_USER_CLEAN, "user", new QFilter[] {new QFilter(UserConsts.PRO_USERINFOCLEANSCHEMEID, "=", infoCleanSchemeObj.getPkValue())},
                "")) {
            if (!dataSet.hasNext()) {
                return res;
            }
            for (Row row : dataSet) {
                res.add(row.get("user"));
            }
        }
        return res;
    }
}
