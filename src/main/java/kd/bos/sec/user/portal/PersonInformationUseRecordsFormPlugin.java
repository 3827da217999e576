/*
 * Before binding, collects every entity type that references the current user's bos_user record.
 * It fills one row per distinct type into the "applicationservices" entry.
 */
package kd.bos.sec.user.portal;

import java.util.EventObject;
import java.util.List;
import java.util.TreeSet;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.context.RequestContext;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 个人信息应用
 */
public class PersonInformationUseRecordsFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long userId = RequestContext.get().getCurrUserId();
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        List<BaseDataRefenceKey> baseDataReFenceKeyList = checker.getAllRefs((BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_user"), userId);
        this.bindData(baseDataReFenceKeyList);

    }

    private void bindData(List<BaseDataRefenceKey> baseDataReFenceKeyList) {
        // TreeSet removes duplicate entity keys and sorts them, so two references from one entity
        // give a single row, in alphabetical order.
        TreeSet<String> refEntityKeySet = new TreeSet<>();
        for (BaseDataRefenceKey baseDataRefenceKey : baseDataReFenceKeyList) {
            String refEntityKey = baseDataRefenceKey.getRefEntityKey();
            refEntityKeySet.add(refEntityKey);
        }
        // No references leaves the entry with no rows and skips the init calls entirely.
        if (refEntityKeySet.isEmpty()) {
            return;
        }
        int i = 0;
        // All rows are created and filled between beginInit and endInit.
        getModel().beginInit();
        getModel().batchCreateNewEntryRow("applicationservices", refEntityKeySet.size());
        for (String refEntityKey : refEntityKeySet) {
            // The row index i follows the TreeSet order, so row 0 holds the smallest key; rows
            // were created in one batch of exactly the set size.
            getModel().setValue("entity", refEntityKey, i++);
        }
        getModel().endInit();
    }
}
