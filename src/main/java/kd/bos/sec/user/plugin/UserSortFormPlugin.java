/*
 * Dialog for editing the sort numbers of chosen users. afterCreateNewData fills one entry row per
 * user found for the userIds custom parameter, showing picture, name, number, gender, enable and
 * sort number. On OK, beforeClick checks every row's sort number, writes the values onto the
 * matching bos_user records, saves them and returns "save" to the parent. A single out-of-range
 * row cancels the click, and then nothing is saved.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 *  Formplugin, 用户排序处理.<br>
 *
 */
public class UserSortFormPlugin extends AbstractFormPlugin {

    private static final String SORT_NUMBER = "sortnumber";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }
    
    /**
     * 初始化用户分录
     * @param e 事件类
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initUserEntryEntity();
    }

    /**
     * 监听按钮点击事件.<br>
     * @param evt 按钮点击事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control c = (Control)evt.getSource();
        // Keys are lower-cased before the switch, so a key differing only in case still matches
        // btnok.
        String itemKey = c.getKey().toLowerCase();
        switch (itemKey) {
            case "btnok":
                save(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Runs inside beforeClick so that evt.setCancel can stop the click when input is bad.
     */
    private void save(BeforeClickEvent evt) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With no rows, nothing is saved and nothing is returned to the parent.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<Long, Integer> userSortNumbers = new HashMap<>(32);
        for (DynamicObject dynamicObject : entryEntity) {
            String sortNumber = dynamicObject.get(SORT_NUMBER).toString();
            // Accepts 0 through 9999999 inclusive, a range that fits the later Integer.parseInt.
            // "-1" or "10000000" shows the tip and cancels, and rows already checked were only
            // collected, not written.
            if (!(Long.parseLong(sortNumber) < 0
                    || Long.parseLong(sortNumber) > 9999999)) {
                long userId = dynamicObject.getLong("user");
                // Keyed by user id, so when one user appears in two rows the later row's number
                // wins.
                userSortNumbers.put(userId, Integer.parseInt(sortNumber));
                continue;
            }
            this.getView().showTipNotification(ResManager.loadKDString("排序码只能是0到9999999的整数。",
                    "UserSortFormPlugin_0", "bos-sec-user"));
            evt.setCancel(true);
            return;
        }

        String userSelectFields = "id,name,number,gender,enable,sortnumber";
        QFilter userFilters = new QFilter("id", "in", userSortNumbers.keySet());
        // Reloads the users by id, passing sortnumber as the order field, and overwrites only
        // sortnumber on each before saving.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                "bos_user",
                userSelectFields,
                userFilters.toArray(),
                SORT_NUMBER);
        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            DynamicObject userObj = userEntry.getValue();
            long userId = userObj.getLong("id");
            userObj.set(SORT_NUMBER, userSortNumbers.get(userId));
        }
        SaveServiceHelper.save(userMap.values().toArray(new DynamicObject[0]));
        this.getView().returnDataToParent("save");
    }

    private void initUserEntryEntity() {
        // The parameter value goes straight into the in filter; an empty or missing value leaves
        // the entry empty.
        Object userIds = this.getView().getFormShowParameter().getCustomParam("userIds");
        if (ObjectUtils.isEmpty(userIds)) {
            return;
        }
        String userSelectFields = "id,picturefield,name,number,gender,enable,sortnumber";
        QFilter userFilters = new QFilter("id", "in", userIds);
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                "bos_user",
                userSelectFields,
                userFilters.toArray(),
                SORT_NUMBER);
        if (userMap.isEmpty()) {
            return;
        }
        int userCount = userMap.size();
        IDataModel model = this.getModel();
        // Creates all rows in one batch, then fills them by index in the map's iteration order,
        // one row per loaded user.
        model.batchCreateNewEntryRow("entryentity", userCount);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int rowIndex = 0;
        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            DynamicObject userObj = userEntry.getValue();
            DynamicObject row = entryEntity.get(rowIndex);
            long userId = userObj.getLong("id");
            String name = userObj.getString("name");
            String number = userObj.getString("number");
            Object gender = userObj.get("gender");
            Object sortNumber = userObj.get(SORT_NUMBER);
            Object enable = userObj.get("enable");
            Object pictureField = userObj.get("picturefield");
            row.set("user", userId);
            row.set("number", number);
            row.set("name", name);
            row.set("gender", gender);
            row.set("enable", enable);
            row.set("picturefield", pictureField);
            // An empty sort number or one equal to 1000000 is not copied, so the row keeps its own
            // default for that field.
            if (!(sortNumber.toString().isEmpty()) && Integer.parseInt(sortNumber.toString()) != 1000000) {
                row.set(SORT_NUMBER, sortNumber);
            }
            rowIndex++;
        }
        // Refreshes the entry so that the rows filled on the model show on screen.
        this.getView().updateView("entryentity");
    }
}
