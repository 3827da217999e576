/*
 * Save operation for users built on UserOperPlugin: it adds save and Yzj-sync validators, lets
 * UserOperationExecutor check each valid row before the transaction, and afterwards records the
 * ids of newly inserted users. newStaffUserIds is filled in endOperationTransaction and read in
 * afterExecuteOperationTransaction, so those two steps must run in that order on the same
 * instance.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.license.api.ILicenseService;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationExecutor;
import kd.bos.service.ServiceFactory;

public class UserSaveServicePlugin extends UserOperPlugin {

    private Set<Long> newStaffUserIds = new HashSet<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {


        super.onAddValidators(e);
        // The sources option may be null when the caller does not set it; it is passed to the
        // validator as is.
        String sources = getOption().getVariableValue("sources", null);
        UserSaveValidator userSaveValidator = new UserSaveValidator();
        userSaveValidator.setSource(sources);
        e.addValidator(userSaveValidator);
        e.addValidator(new UserSyncYzjValidator(getYzjUserService()));
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getValidExtDataEntities();
        if(Utils.isListEmpty(selectRows)){
            return ;
        }

        UserOperationExecutor executor = new UserOperationExecutor();
        DynamicObject user;
        String msg;
        // The loop keeps going after a cancel, so every row is checked, change records from later
        // rows are still added, and the last non-blank message is the one that remains.
        for (ExtendedDataEntity entityObj : selectRows) {
            user = entityObj.getDataEntity();
            msg = executor.beforeSaveOperation(user, this.userChangeList);
            if(StringUtils.isNotBlank(msg)){
                e.setCancelMessage(msg);
                e.cancel = true;
            }
        }
    }


    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Partner handling in the parent has already run; the rest applies only to the exact key
        // "save".
        if (!"save".equals(operationKey))
            return;
        boolean fromDatabase;
        long userId;
        boolean isStaff;
        Set<Long> newUserIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
            // Rows not loaded from the database are inserts; their key is parsed as a long, and
            // users of type 1 are also kept as new staff.
            if (!fromDatabase) {
                userId = Long.parseLong(dynamicObject.getPkValue().toString());
                isStaff = UserUtils.checkUserType(dynamicObject, 1L);
                newUserIds.add(userId);
                if (isStaff)
                    this.newStaffUserIds.add(userId);
            }
        }

        // 添加用户事件
        Map<String, Object> interNationalEventParam = new HashMap<>(1);
        // Stored as JSON with the single key newUserIds; an empty set is still written, so the
        // variable is always present after a save.
        interNationalEventParam.put("newUserIds", newUserIds);
        String userSaveEventOperationParams = SerializationUtils.toJsonString(interNationalEventParam);
        this.getOption().setVariableValue("userSaveEventOperationParams", userSaveEventOperationParams);
    }


    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The parent's cache, history and license steps run first; the all-users license group is
        // granted only when this save inserted staff users.
        if (this.newStaffUserIds.isEmpty())
            return;
        ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        service.addUserAllUserLicGroup(new ArrayList<>(this.newStaffUserIds));
    }

}
