/*
 * Narrows the user list or F7 lookup that this base-data controller serves by appending two
 * QFilters to the event: one from the current user's admin charge scope and one on user type. The
 * type filter comes from the custom params externalUserType, isOnlyShowExternalUser and
 * buildTreeUserTypeFilter on the list show parameter. The event source decides whether an
 * unspecified type still restricts the result.
 */
package kd.bos.sec.user.controller;

import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户过滤控制器
 *
 */
public class UserController extends AbstractBasedataController {
    private static final Log log = LogFactory.getLog(UserController.class);

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // The parent's core filters are built first; the two filters below are appended to the
        // same event filter list.
        super.buildBaseDataCoreFilter(event);
        ListShowParameter listShowParameter = event.getListShowParameter();
        IFormView formView = BaseUtils.getFormViewByControllerEvent(event);
        // Stays null when the event yields no form view, and is passed on to the charge-scope
        // helper as it is.
        IPageCache pageCache = null;
        if (formView != null) {
            pageCache = formView.getPageCache();
        }
        // 增加管控范围内的人员过滤
        addAdminChargeUsersFilter(event.getQfilters(), listShowParameter, pageCache);
        // 按用户类型过滤
        addUserTypeFilter(event);
    }

    /**
     * 增加管控范围过滤
     */
    private void addAdminChargeUsersFilter(List<QFilter> filters,
                                           ListShowParameter listShowParameter, IPageCache pageCache) {
        long userId = RequestContext.get().getCurrUserId();
        // Non-lookup lists apply the charge scope only for admin users and mark the request with
        // isOrgBaseAdmin; lookups apply it for every user.
        if (!listShowParameter.isLookUp()) {
            if (!PermissionServiceHelper.isAdminUser(userId)) {
                return;
            }
            listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        }
        // 获取管控范围内的人员过滤
        QFilter filter = UserUtils.getAdminChargeUsersFilter(userId,
            listShowParameter, pageCache);
        // A null filter from the helper adds no restriction.
        if (filter != null) {
            filters.add(filter);
        }
    }

    /**
     * 添加用户类型过滤
     */
    private void addUserTypeFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        // 指定显示外部用户
        String externalUserType = (String) listShowParameter.getCustomParam("externalUserType");
        Boolean isOnlyShowExternalUser = (Boolean) listShowParameter
                .getCustomParam("isOnlyShowExternalUser");
        if (isOnlyShowExternalUser == null) { // 为null, 则默认不是指定显示外部用户
            isOnlyShowExternalUser = false;
        }

        List<Long> paramUserTypeIds = null;
        // With no externalUserType, a LIST source leaves the ids null so the tree filter alone
        // decides; other sources get category "2" when only external users are wanted and "1"
        // otherwise.
        if (StringUtils.isBlank(externalUserType)) {
            if (event.getSourceEnum() != BasedataControllerSourceEnum.LIST) {
                if (isOnlyShowExternalUser) { // 只显示外部用户
                    paramUserTypeIds = UserUtils.getUserTypeByCategory("2");
                } else {
                    paramUserTypeIds = UserUtils.getUserTypeByCategory("1");
                }
            }
        } else if ("all".equalsIgnoreCase(externalUserType)) {
            if (isOnlyShowExternalUser) {
                paramUserTypeIds = UserUtils.getUserTypeByCategory("2");
            } else {
                paramUserTypeIds = UserUtils.getUserTypeByCategory(null);
            }
        } else {
            paramUserTypeIds = getExternalUserTypeFilter(externalUserType, isOnlyShowExternalUser);
        }

        // Tree-node ids are intersected in place with the parameter ids, which changes the list
        // held in the custom param; e.g. tree [1,2,3] and params [2,3,4] leave [2,3]. If either
        // side is null, the other is used alone.
        List<Long> listTreeNodeFilter =
            (List<Long>) listShowParameter.getCustomParam("buildTreeUserTypeFilter");
        if (listTreeNodeFilter == null) {
            listTreeNodeFilter = paramUserTypeIds;
        } else if (paramUserTypeIds != null) {
            listTreeNodeFilter.retainAll(paramUserTypeIds);
        }

        QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(listTreeNodeFilter);

        // When the helper gives no filter, a not-equals join filter on type "7" is used instead,
        // so this method always appends one filter.
        if (userTypesFilter == null) {
            userTypesFilter = UserUtils.getUserTypeJoinNotEqualsFilter("7");
        }
        log.info("【人员过滤控制器】控制器的人员类型过滤条件：" + userTypesFilter);
        event.getQfilters().add(userTypesFilter);
    }

    private List<Long> getExternalUserTypeFilter(String externalUserType, Boolean isOnlyShowExternalUser) {
        // The ids found for the given type text are the base list; when external-only is off, the
        // category "1" ids are appended to that same list.
        List<Long> userTypeIds = UserOperationUtils.getUserTypeIds(externalUserType);
        if(isOnlyShowExternalUser){
            return userTypeIds;
        }else{
            if (userTypeIds.isEmpty()) {  // 防止用户输入错误的user type 查询
                return UserUtils.getUserTypeByCategory("1");
            }
            userTypeIds.addAll(UserUtils.getUserTypeByCategory("1"));
            return userTypeIds;
        }
    }

}
