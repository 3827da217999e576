/*
 * Clears every user field that a cleaning scheme lists on each user of the operation, then saves
 * one clean record per user naming the user, the scheme, the current user and the time.
 * onPreparePropertys must run first: it reads the scheme id, fills cleanFields from the scheme's
 * field entries and asks for those fields to be loaded. beginOperationTransaction then nulls them
 * on the entities the operation stores, and endOperationTransaction writes the records, so
 * schemeId and cleanFields are instance state shared by all three steps.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.sec.user.utils.UserConsts;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户信息清理操作插件：清空清理方案选择的用户字段，并为每个用户记录一条已清理记录
 */
public class UserInfoCleanOpPlugin extends AbstractOperationServicePlugIn {

    private static final String PRO_USER = "user";

    /** 清理方案选择的用户字段 */
    private final List<String> cleanFields = new ArrayList<>();

    /**
     * Set once from the operation variable and copied into every clean record.
     */
    private Long schemeId;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The scheme comes from the operation variable set by UserInfoCleanTask.
        schemeId = Long.valueOf(getOption().getVariableValue(UserConsts.PARAM_USERINFOCLEANSCHEMEID));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, UserConsts.ENTITY_BOS_INFOCLEANSCHEME);
        for (DynamicObject row : scheme.getDynamicObjectCollection(UserConsts.ENTRY_FIELDENTRY)) {
            cleanFields.add(row.getString(UserConsts.PRO_FIELDNUMBER));
        }
        // The cleaned fields are loaded so the users carry them when beginOperationTransaction
        // sets them to null.
        e.getFieldKeys().addAll(cleanFields);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject user : e.getDataEntities()) {
            for (String field : cleanFields) {
                user.set(field, null);
            }
        }
    }

    /**
     * The clean records keep a later run of the same scheme from cleaning these users again.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Read once, so every record of one run shares the same cleaner and clean time.
        long cleaner = RequestContext.get().getCurrUserId();
        Date cleanTime = new Date();
        List<DynamicObject> cleanRecords = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject user : e.getDataEntities()) {
            DynamicObject cleanRecord = BusinessDataServiceHelper.newDynamicObject(UserConsts.ENTITY_BOS_USER_CLEAN);
            cleanRecord.set(PRO_USER, user.getPkValue());
            cleanRecord.set(UserConsts.PRO_USERINFOCLEANSCHEMEID, schemeId);
            cleanRecord.set(UserConsts.PRO_CLEANER, cleaner);
            cleanRecord.set(UserConsts.PRO_CLEANTIME, cleanTime);
            cleanRecords.add(cleanRecord);
        }
        SaveServiceHelper.save(cleanRecords.toArray(new DynamicObject[0]));
    }
}
