/*
 * List plugin for info-clean schemes that opens user lists for the selected schemes. preOpenForm
 * admits only administrators unless a custom parameter marks a special-user opening. After the
 * cleaneduser or tocleanuser operation, afterDoOperation collects the selected scheme keys and
 * opens a list in a new main tab. That list shows either the users already cleaned under those
 * schemes or the users matched by the schemes' rules, minus those already cleaned.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * list plugin，信息清理方案列表插件
 */
public class UserInfoCleanSchemeListPlugin extends AbstractListPlugin {

    private static final String OPERATION_CLEANEDUSER = "cleaneduser";
    private static final String OPERATION_TOCLEANUSER = "tocleanuser";


    /**
     * @param e pre open form event
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        // Only the exact string "true" skips the admin check; any other value, or none, falls
        // through to it.
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // 系统管理员才可以点开
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * @param evt after do operation event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The ids are read from the selection as it stands after the operation has run.
        List<Object> ids = new ArrayList<Object>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            ids.add(primaryKeyValue);
        }
        // Operation keys other than the two constants do nothing here.
        switch (operateKey) {
            case OPERATION_CLEANEDUSER:
                showCleanedUserList(ids);
                break;
            case OPERATION_TOCLEANUSER:
                showToCleanUserF7List(ids);
                break;
            default:
                break;
        }
    }

    /**
     * 展示要清理的用户列表
     *
     * @param ids param
     */
    private void showToCleanUserF7List(List<Object> ids) {
        // Stays null until the first scheme yields a rule filter; later rule filters are joined
        // onto that one with or, so a user matching any selected scheme's rule is listed.
        QFilter filter = null;
        Map<Object, DynamicObject> userInfoCleanSchemeObjs = BusinessDataServiceHelper.loadFromCache(
                ids.toArray(new Object[ids.size()]),
                "bos_user_infocleanscheme");
        for (Map.Entry<Object, DynamicObject> entry : userInfoCleanSchemeObjs.entrySet()) {
            DynamicObject userInfoCleanSchemeObj = entry.getValue();
            String rule = userInfoCleanSchemeObj.getString("rule");
            QFilter temp = UserOperationUtils.convertRule2Filter("bos_user", rule);
            // A scheme whose rule converts to no filter adds nothing to the union.
            if (temp == null) {
                continue;
            }
            if (filter == null) {
                filter = temp;
            } else {
                filter.or(temp);
            }
        }
        List<QFilter> filters = new ArrayList<QFilter>();
        if (filter == null) {
            // When no scheme gives a filter, 1 != 1 is never true, so the list opens empty rather
            // than unfiltered.
            filter = new QFilter("1", "!=", 1);
        }
        filters.add(filter);

        // Users already recorded as cleaned under these schemes are excluded; the not-in filter is
        // only added when at least one such user exists.
        List<Object> cleanedUserIds = queryHasCleanUserIds(ids);
        if (!CollectionUtils.isEmpty(cleanedUserIds)) {
            filters.add(new QFilter("id", "not in", cleanedUserIds));
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user_toclean", false, 2, false);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setListFilterParameter(new ListFilterParameter(filters, null));
        this.getView().showForm(lsp);
    }

    /**
     * 展示清理过人员列表
     *
     * @param ids param
     */
    private void showCleanedUserList(List<Object> ids) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user_clean", false, 2, false);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Clean records are matched by scheme id, so records from all selected schemes appear in
        // one list.
        QFilter filter = new QFilter("userinfocleanschemeid", "in", ids);
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(filter);
        lsp.setListFilterParameter(new ListFilterParameter(filters, null));
        this.getView().showForm(lsp);
    }

    /**
     * 查询已经清理过的人员id
     *
     * @param ids param
     * @return 已清理的人员id
     */
    private List<Object> queryHasCleanUserIds(List<Object> ids) {
        List<Object> res = new ArrayList<Object>();
        // try-with-resources closes the data set on every path. The user field of each clean
        // record is collected, so a user cleaned under two selected schemes appears twice, which
        // the later not-in filter tolerates.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserInfoCleanSchemeListPlugin#queryHasCleanUserIds", "bos_user_clean", "user", new QFilter[]{new QFilter("userinfocleanschemeid", "in", ids) }, "")) {
            if (!dataSet.hasNext())
                return res;
            for (Row row : dataSet)
                res.add(row.get("user"));
        }
        return res;
    }
}
