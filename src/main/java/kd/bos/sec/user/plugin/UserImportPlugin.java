/*
 * Import pre-save step that drops rows whose user type reference fails validation before the batch
 * is saved. beforeSave sets a context option and then calls checkUserType. checkUserType walks the
 * rows and resolves the reference named by each row's importprop. It looks up each distinct value
 * once, logs failures against their rows and removes those rows from the list that the base class
 * then saves.
 */
package kd.bos.sec.user.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The option is added before the base beforeSave runs, so the base save already sees it.
        ctx.addOption("isNSCountryAllowedNull", true);
        checkUserType(billdatas, logger);
        super.beforeSave(billdatas, logger);
    }

    /**
     *	校验用户类型是否合法:
     *   1) 用户类型必须是启用且可见状态
     *   2) 用户类型不能是id为6的类型
     * */
    private void checkUserType(List<ImportBillData> billdatas, ImportLogger logger) {
        if (CollectionUtils.isEmpty(billdatas)) { return; }
        int count = billdatas.size();
        // Caches each user type value's check result for the whole batch; an empty string marks a
        // value already found valid, so it is not looked up again. Three rows naming the same type
        // cost one query.
        Map<Object, String> userTypeErrorMap = new HashMap<>(count);
        List<ImportBillData> errorBillDataList = new ArrayList<>(count);
        for (ImportBillData billData : billdatas) {
            JSONObject data = billData.getData();
            JSONObject userTypes = data.getJSONObject("usertypes");
            if (StringUtils.isBlank(userTypes)) {
                continue;
            }
            // importprop names the key inside usertypes that holds the reference; rows lacking
            // usertypes, importprop or a value are left to the base import untouched.
            Object importprop = userTypes.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                continue;
            }
            Object userType = userTypes.get(importprop.toString());
            if (StringUtils.isBlank(userType)) {
                continue;
            }
            String errorMsg = userTypeErrorMap.get(userType);
            if (errorMsg == null) {
                errorMsg = checkUserType(importprop.toString(), userType);
                userTypeErrorMap.put(userType, errorMsg);
            }
            if (StringUtils.isNotBlank(errorMsg)) {
                errorBillDataList.add(billData);
                Object number = data.get("number");
                // With number U001 and message M, the logged line reads "U001:M"; rows without a
                // number log the bare message.
                if (StringUtils.isNotBlank(number)) {
                    errorMsg = number + ":" + errorMsg;
                }
                logger.log(billData.getStartIndex(), errorMsg);
                // Each failing row adds one failure to the import log.
                logger.fail();
            }
        }
        // Removing the rows here keeps them out of the save done later by super.beforeSave.
        billdatas.removeAll(errorBillDataList);
    }

    /**
     * Returns an empty string when the value passes or when checkProperty is not id, number or
     * name, otherwise a localized message. The lookup only matches user types with category 1 that
     * are enabled and visible.
     */
    private String checkUserType(String checkProperty, Object checkValue) {
        String checkResult = "";
        if (!"id".equals(checkProperty) && !"number".equals(checkProperty) && !"name".equals(checkProperty)) {
            return checkResult;
        }

        QFilter categoryFilter = new QFilter("category", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        QFilter numberFilter;
        if ("id".equals(checkProperty)) {
            // Ids are compared as Long; no user type has a non-numeric id.
            try {
                numberFilter = new QFilter(checkProperty, "=", Long.valueOf(checkValue.toString()));
            } catch (NumberFormatException e) {
                return UserMessage.getMessage("M00070");
            }
        } else {
            numberFilter = new QFilter(checkProperty, "=", checkValue);
        }
        QFilter[] filters = {categoryFilter, enableFilter, visibleFilter, numberFilter};
        DynamicObject userTypeObj = BusinessDataServiceHelper.loadSingleFromCache("bos_usertype", "id", filters);
        if (userTypeObj == null) {
            checkResult = UserMessage.getMessage("M00070");
        } else if ("6".equals(userTypeObj.getPkValue().toString())) {
            checkResult = UserMessage.getMessage("M00072");
        }
        return checkResult;
    }
}
