/*
 * Extends the user operation pipeline: it widens the loaded fields, registers a validator, and
 * after the transaction clears position caches, saves change records and user history, and records
 * license differences. genSelectedUserChangeInfo, called before the transaction, fills
 * userChangeList, and afterExecuteOperationTransaction saves that list on a thread pool, so the
 * list carries state between the two phases of one operation. The Yzj helpers gather open ids and
 * user models from the selected users and call a user service that is created on first use.
 * Partner-user handling runs inside the transaction through an overridable hook that does nothing
 * here.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.sec.user.utils.YptSynLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.user.cache.UserCache;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

public class UserOperPlugin extends AbstractOperationServicePlugIn {
    protected static Log logger = LogFactory.getLog(UserOperPlugin.class);
    /**
     * Created on first call of getYzjUserService, or replaced through setYzjUserService; every Yzj
     * call in this class goes through the getter.
     */
    private IYzjUserService yzjUserService;

    //用户信息变更
    protected List<Map<String, Object>> userChangeList = new ArrayList<>();

    /**
     * Adds fields that later steps read or write: the user type entries drive the partner, staff
     * and employee checks, and the three disable fields are set by genSelectedUserChangeInfo for
     * change types 13 and 12.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        if (!fieldKeys.contains("usertype")) {
            //人员类型
            fieldKeys.add("usertype");
        }
        if (!fieldKeys.contains("usertypes")) {
            //人员类型
            fieldKeys.add("usertypes");
        }
        //禁用状态
        e.getFieldKeys().add("isforbidden");
        //禁用者
        e.getFieldKeys().add("userdisablerid");
        //禁用时间
        e.getFieldKeys().add("userdisabletime");


    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserOperationValidator());
    }


    /**
     * Partner handling runs only when the option variable isFrom_bos_user_Page is "1"; if the
     * variable is absent the default "0" skips it.
     */
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);

        DynamicObject[] dataEntities = event.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0)
            return;

        boolean isOperationFromPage = "1".equals(this.getOption().getVariableValue("isFrom_bos_user_Page", "0"));
        if (isOperationFromPage) {
            //从用户列表页面发起的操作，进行商务伙伴绑定人员处理
            operateBizPartnerUser(dataEntities);
        }

    }

    /**
     * Collects the id of each user with at least one usertypes entry whose base data has category
     * "2"; the break adds each user once even if several entries match, and users with no type
     * entries are skipped.
     */
    private void operateBizPartnerUser(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);

        for (DynamicObject userObj : dataEntities) {
            //用户类型
            DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
            if (CollectionUtils.isEmpty(userTypesCol))
                continue;

            for (DynamicObject usertypesObj : userTypesCol) {
                DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
                if (usertypeObj == null)
                    continue;

                String category = usertypeObj.getString("category");
                //类型为商务伙伴
                if ("2".equals(category)) {
                    userIds.add(userObj.getLong("id"));
                    break;
                }
            }
        }

        // The hook is called only when some user matched; any exception it throws is rethrown as
        // KDBizException whose message is the localized prefix followed by the original message.
        if (!userIds.isEmpty()) {
            try {
                operateBizPartnerUser(userIds);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("处理商务伙伴用户时发生异常，请重试或者根据提示处理：",
                        "UserOperPlugin_0", "bos-sec-user") + e.getMessage());
            }

        }
    }

    // 商务伙伴用户处理，此处为空实现
    protected void operateBizPartnerUser(List<Long> userIds)
    {
    }

    /**
     * Returns at once when there are no selected rows, so none of the cache, history or license
     * steps run.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getSelectedRows();
        String operationKey = e.getOperationKey().toLowerCase();
        //此处加空保护
        if (Utils.isListEmpty(selectRows)) {
            return;
        }
        // Stays true only if no selected row was loaded from the database; one existing row among
        // new ones makes the batch count as an update. For example rows [new, existing] give
        // isAddNew false, and saveUserHistory gets true.
        boolean isAddNew = true;

        //同步人员所在单位ID缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache
                .getDataEntityType("bos_userposition"));
        // Clears the cached position data for the whole bos_userposition type before each user's
        // main-organization cache entry is refreshed.
        cacheManager.removeByDt();

        List<Long> userIds = new ArrayList<>(selectRows.size());
        for (ExtendedDataEntity dataEntity : selectRows) {
            DynamicObject user = dataEntity.getDataEntity();
            if ((isAddNew) && (user.getDataEntityState().getFromDatabase())) {
                isAddNew = false;
            }
            userIds.add(user.getLong("id"));
            //同步用户和默认mainsaid、主岗位所在单位
            UserCache.updateUserMainOrgIdCache(user.getString("id"), null);
        }

        // Saves the change records gathered before the transaction on a thread pool, passing the
        // first selected entity with the whole list.
        ThreadPools.executeOnce("UserOperPlugin.saveUserChange",
                () -> UserOperationUtils.saveUserChange(selectRows.get(0).getDataEntity(), userChangeList));

        // The set drops duplicate ids before they reach the license call; the history calls get
        // the list as it is.
        Set<Long> userIdSet = new HashSet<>(userIds);
        // Delete stores deletion history and removes the Yzj sync log rows for the users; any
        // other key saves normal history, and every key except disable also queues the license
        // difference update.
        if ("delete".equalsIgnoreCase(operationKey)) {
            logger.debug(operationKey + "：开始记录执行了删除操作的人员历史数据。");
            UserHistoryUtils.saveUserDeleteHistory(userIds);
            // 删除云之家日志记录
            YptSynLogUtils.deleteLogByUserIds(userIds);
        } else {
            if (!"disable".equalsIgnoreCase(operationKey)) {
                logger.debug(operationKey + "：人员执行操作后记录许可差量信息。");
                ThreadPools.executeOnce("UserOperPlugin.addUsers2LicGroupDif",
                        () -> LicenseServiceHelper.addUsers2LicGroupDif(userIdSet));
            }
            logger.debug(operationKey + "：开始记录人员操作后的历史记录。");
            //记录人员操作后历史记录
            UserHistoryUtils.saveUserHistory(userIds, !isAddNew);

        }
    }

    /**
     * Returns true at once when there are no open ids. Each model carries only an open id; after
     * the service call, the first model with a non-blank operMsg sets cancel message M00030 and
     * makes the method return false. An exception also sets that message and returns false, so the
     * caller can tell from the result whether to go on.
     */
    public boolean delYzjUser(BeforeOperationArgs operArgs, List<String> openIds) {
        if (CollectionUtils.isEmpty(openIds))
            return true;

        logger.info("@......开始删除云之家人员。");
        List<YzjUserModel> userList = new ArrayList<>(openIds.size());
        for (String openId : openIds) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(openId);
            userList.add(userModel);
        }

        try {
            this.getYzjUserService().delete(userList);
            for (YzjUserModel userModel : userList) {
                String msg = userModel.getOperMsg();
                if (StringUtils.isNotBlank(msg)) {
                    operArgs.setCancelMessage(UserMessage.getMessage("M00030", msg));
                    return false;
                }
            }
            logger.info("@......完成删除云之家人员。");
            return true;
        } catch (Exception e) {
            logger.info("@......删除云之家人员错误：" + e.getMessage());
            operArgs.setCancelMessage(UserMessage.getMessage("M00030", e.getMessage()));
            return false;
        }
    }

    /**
     * Reloads the full bos_user objects of the valid rows, and for each user collects open ids,
     * appends a change record to userChangeList and sets fields by change type. The changed
     * objects are returned and not saved here. Returns null or an empty array unchanged when
     * nothing is selected.
     */
    public DynamicObject[] genSelectedUserChangeInfo(BeforeOperationArgs e, String userChangeType, boolean findByPhone, List<String> openIds, List<YzjUserModel> addUserList) {
        DynamicObject[] userArr = getSelectedUserInfo(e);
        if (userArr == null || userArr.length == 0)
            return userArr;
        // The id and time are read once, so every user in the batch gets the same disabler and
        // timestamp.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<YzjUserModel> noOpenIdUserList = new ArrayList<>();
        for (DynamicObject user : userArr) {
            findYzjOpenIds(openIds, noOpenIdUserList, user);
            this.userChangeList.add(UserOperationUtils.genUserChange(user, userChangeType));

            // Type "4" clears fuid and useropenid and records the disabler; "5" clears the
            // disabler. Any type other than 4, 5, 13 and 12 changes no fields.
            if ("4".equals(userChangeType)) {
                user.set("fuid", 0L);
                user.set("useropenid", "");
                user.set("disabler", currUserId);
                user.set("disabledate", date);
            } else if ("5".equals(userChangeType)) {
                user.set("disabler", 0L);
                user.set("disabledate", null);
            }
            //用户禁用
            else if ("13".equals(userChangeType)) {
                user.set("isforbidden", 1L);
                user.set("userdisablerid", currUserId);
                user.set("userdisabletime", date);
            }
            //用户启用
            else if ("12".equals(userChangeType)) {
                user.set("isforbidden", 0L);
                user.set("userdisablerid", 0L);
                user.set("userdisabletime", null);
            }
        }

        // Models are built and phone lookup runs only when the configured sync mode is 3. A null
        // addUserList skips model building but not the phone lookup.
        boolean syncToYzj = (3 == getYzjUserService().getConfig().getSyncMode());
        if (syncToYzj && addUserList != null) {
            for (DynamicObject user : userArr) {
                if (!this.isEmployee(user)) {
                    continue;
                }
                YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(user);
                // The status comes from isforbidden when isDisableuser is off and from enable when
                // it is on; for example isforbidden true gives "0", and enable true gives "1".
                if (!getYzjUserService().getConfig().isDisableuser()) {
                    String status = user.getBoolean("isforbidden") ? "0" : "1";
                    yzjUserModel.setStatus(status);
                } else {
                    String status = user.getBoolean("enable") ? "1" : "0";
                    yzjUserModel.setStatus(status);
                }
                addUserList.add(yzjUserModel);
            }
        }

        if (syncToYzj && findByPhone) {
            getOpenIdByPhone(noOpenIdUserList, openIds);
        }

        return userArr;
    }

    /**
     * True when any usertypes entry points to base data whose primary key is "1"; no entries or
     * only null references give false.
     */
    private boolean isEmployee(DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }
        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj == null)
                continue;
            if ("1".equals(userTypeObj.getPkValue().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only users with a type entry of category "1" are considered. A blank open id becomes a model
     * holding just the phone, for the later lookup; otherwise the open id is added to openIds if
     * it is not already there.
     */
    private void findYzjOpenIds(List<String> openIds, List<YzjUserModel> noOpenIdUserList, DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol))
            return;
        boolean isStaff = false;

        for (DynamicObject usertypesObj : userTypesCol) {
            DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
            if (usertypeObj == null)
                continue;
            String category = usertypeObj.getString("category");
            if ("1".equals(category)) {
                isStaff = true;
                break;
            }
        }

        if (!isStaff)
            return;

        String openId = userObj.getString("useropenid");
        if (StringUtils.isBlank(openId)) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setPhone(userObj.getString("phone"));
            noOpenIdUserList.add(userModel);
            return;
        }

        if (!openIds.contains(openId)) {
            openIds.add(openId);
        }
    }

    /**
     * Loads the users again by id with the full bos_user type, so fields the operation did not
     * prepare can still be read; returns null when there are no valid rows.
     */
    private DynamicObject[] getSelectedUserInfo(BeforeOperationArgs e) {
        List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
        if (Utils.isListEmpty(dataEntityList)) {
            return null;
        }

        List<Long> userIds = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity obj : dataEntityList) {
            DynamicObject userObj = obj.getDataEntity();
            userIds.add(userObj.getLong("id"));
        }

        return BusinessDataServiceHelper.load(userIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bos_user").getDataEntityType());
    }

    /**
     * getUser is expected to fill open id and status into the given models, which are read back
     * after the call; only a non-blank open id with status "1" that is not yet listed is added.
     */
    private void getOpenIdByPhone(List<YzjUserModel> noOpenIdUserList, List<String> openIds) {
        if (noOpenIdUserList.isEmpty()) {
            return;
        }

        getYzjUserService().getUser(0, noOpenIdUserList);
        for (YzjUserModel userModel : noOpenIdUserList) {
            String openId = userModel.getOpenId();
            if ((StringUtils.isNotBlank(openId)) && ("1".equals(userModel.getStatus())) && (!openIds.contains(openId))) {
                openIds.add(openId);
            }
        }
    }

    public IYzjUserService getYzjUserService() {
        if (this.yzjUserService == null) {
            this.yzjUserService = YzjServiceFactory.getUserService();
        }
        return this.yzjUserService;
    }

    public void setYzjUserService(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }

}
