/*
 * Dialog that sets the use end date of one or more users. The opener passes a comma-separated
 * userids string, which afterCreateNewData stores on the model and uses to prefill the date: the
 * stored date of a single user, its default when that user has none, or blank for several users.
 * beforeClick cancels OK while the date is empty. click then loads the listed users, writes the
 * date, runs the bos_user save operation, logs each saved user, returns the result to the parent
 * and closes.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Form plugin, for user period setting
 */
public class UserPeriodSetFormPlugin extends AbstractFormPlugin {
	/**
	 * Register listener
	 * @param e event
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// btnok must be registered for both beforeClick and click to fire for it.
		this.addClickListeners("btnok");
	}
	
	/**
	 * Init use end date
	 */
	@Override
    public void afterCreateNewData(EventObject e){
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object userIds = fsp.getCustomParam("userids");
		this.getModel().setValue("userids", userIds);
		initUseEndDate(userIds);
    }
	
	/**
	 * if select one user, set user.useenddate value, else set value null
	 * @param userIds user ids
	 */
	private void initUseEndDate(Object userIds) {
		Date useEndDate = null;
		// "12,34" splits into two ids and leaves the date blank; "12" queries that one user's
		// stored date.
		String[] split = userIds.toString().split(",");
		if(split.length > 1) {
			useEndDate = null;
		}else if(split.length == 1) {
			DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "useenddate", 
					new QFilter[] {new QFilter("id", "=", Long.valueOf(split[0]))});
			useEndDate = userObj.getDate("useenddate");
			if(useEndDate == null) {
				// A single user with no end date is shown the default from Utils.getEndDate.
				useEndDate = Utils.getEndDate();
			}
		}
		this.getModel().setValue("useenddate", useEndDate);
	}
	
    // check message
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button)evt.getSource();
        // Clicks on other buttons pass through without the date check.
        if (ObjectUtils.isEmpty(button) || !"btnok".equals(button.getKey())) {
            return;
        }
        Object useEndDate = this.getModel().getValue("useenddate");
        if (ObjectUtils.isEmpty(useEndDate)) {
        	// The tip names the field by its display name from the bos_usergroup_userperiod
        	// metadata.
        	MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_usergroup_userperiod");
    		DynamicProperty fieldProperty = dataEntityType.getProperty("useenddate");
            
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", 
            		"UserPeriodSetFormPlugin_0", "bos-sec-user"), fieldProperty.getDisplayName()));
            // Cancelling here stops click from running, so click reads useenddate only when it has
            // a value.
            evt.setCancel(true);
            return;
        }
    }
	
	/**
	 * Set user.useenddate value
	 * @param evt click event
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		if (!"btnok".equals(key)) {
			return;
		}
		DynamicObject userPeriodSetObj = this.getModel().getDataEntity();
		DynamicObject[] userObjArr = loadSelectedUserObjs(userPeriodSetObj);
		// The form's date is passed through getDateStartTime with offset 0, and the result is
		// written to each user.
		Date endTime = UserOperationUtils.getDateStartTime(userPeriodSetObj.getDate("useenddate"),0);
		for(DynamicObject userObj : userObjArr) {
            Date oldUseEndDate = userObj.getDate("useenddate");
			userObj.set("useenddate", endTime);
            // When the old date was empty or equals the new one, the field is flagged as
            // business-changed by hand, so the save treats this user's end date as modified too.
            if (oldUseEndDate == null || endTime.compareTo(oldUseEndDate) == 0) {
            	DynamicProperty property = userObj.getDynamicObjectType().getProperty("useenddate");
                DataEntityState dataEntityState = userObj.getDataEntityState();
                dataEntityState.setBizChanged(property.getOrdinal(), true);
            }
		}
		OperateOption operateOption = OperateOption.create();
		// Runs the save operation rather than a plain save, so per-record success comes back in
		// the result.
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bos_user", userObjArr, operateOption);
		addLogs(userObjArr, operationResult);
		// The parent receives the whole result, including any failures.
		this.getView().returnDataToParent(operationResult);
		this.getView().close();
	}
	
	/**
	 * Add logs
	 * @param userObjArr user object array
	 * @param operationResult operation result
	 */
	private void addLogs(DynamicObject[] userObjArr, OperationResult operationResult) {
		// Only users whose primary keys are in the success list get a log entry; with no successes
		// nothing is written.
		List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        List<AppLogInfo> logs = new ArrayList<AppLogInfo>(successPkIds.size());
        String opName = ResManager.loadKDString("用户时效设置", "UserPeriodSetFormPlugin_1",
        		"bos-sec-user");
        String opDescription = ResManager.loadKDString("编号%s，用户时效设置成功。", 
        		"UserPeriodSetFormPlugin_2", "bos-sec-user");
        String appId = this.getView().getFormShowParameter().getAppId();
        for (DynamicObject userObj : userObjArr) {
            Object id = userObj.getPkValue();
            if (successPkIds.contains(id)) {
                AppLogInfo log = new AppLogInfo();
                log.setBizObjID("bos_user");
                log.setOpName(opName);
                // The user's number fills the %s in the description.
                log.setOpDescription(String.format(opDescription, userObj.get("number")));
                log.setBizAppID(appId);
                logs.add(log);
            }
        }
        if (!CollectionUtils.isEmpty(logs)) {
            LogServiceHelper.addBatchLog(logs);
        }
	}

	/**
	 * load selected users
	 * @param userPeriodSetObj user period set object
	 * @return user object array
	 */
	private DynamicObject[] loadSelectedUserObjs(DynamicObject userPeriodSetObj) {
		// An empty userids value loads nothing, so the save runs on an empty array.
		if(StringUtils.isEmpty(userPeriodSetObj.getString("userids"))) {
			return new DynamicObject[0];
		}
		String[] userIdArr = userPeriodSetObj.getString("userids").split(",");
		// Each comma-separated part must parse as a long; the full bos_user type is passed so the
		// loaded users carry all fields for the save.
		List<Long> userIds = Arrays.stream(userIdArr).map(Long::valueOf).collect(Collectors.toList());
		return BusinessDataServiceHelper.load(userIds.toArray(), 
				BusinessDataServiceHelper.newDynamicObject("bos_user").getDynamicObjectType());
	}
}
