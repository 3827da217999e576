/*
 * Appends a separator after the position text of each mobile user-picker row while the list data
 * is packaged.
 */
package kd.bos.sec.user.mobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 *移动端 人员选择f7 在岗位后追加分隔符
 *
 */
public class UserMobileF7ListPlugin extends AbstractMobListPlugin {
    private static final String ENTRYENTITY_POSITION = "entryentity.position";
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        if (rowData == null) {
            return;
        }
        // 没有岗位属性时不处理
        if (rowData.getDataEntityType().getProperties().get(ENTRYENTITY_POSITION) == null) {
            return;
        }
        String position = rowData.getString(ENTRYENTITY_POSITION);
        // The suffix check keeps the separator from being added twice if the same row is packaged
        // again; blank positions are left unchanged, and the separator text comes through
        // ResManager so it can be localized.
        if (StringUtils.isNotBlank(position) && !position.endsWith(ResManager.loadKDString("丨",
            "UserMobileF7ListPlugin_0", "bos-sec-user"))) {
            rowData.set(ENTRYENTITY_POSITION, String.format(ResManager.loadKDString("%1$s丨",
                "UserMobileF7ListPlugin_1", "bos-sec-user"), position));
        }
    }
}
