/*
 * Shared string keys for the user module: entity numbers, property names, operation names and
 * option-variable names read by the user tasks and utilities.
 */
package kd.bos.sec.user.utils;

public interface UserConsts {

	/** 接口参数-用户ID集合 */
	String PARAM_USER_IDS = "userids";

	/**
	 * Holds the same value as PARAM_USER_IDS.
	 */
	String PRO_USER_IDS = "userids";

	String PRO_USE_ENDDATE = "useenddate";
	
	/** 系统类别 */
	String SYSTEM_TYPE = "bos-sec-user";

	/** 用户组限有效期表 */
	String ENTITY_BOS_USERGROUP_USERPERIOD = "bos_usergroup_userperiod";

	/** 用户组限有效期配置项 */
	String ITEM_USER_PERIOD = "user_period";

	String ENTITY_BOS_USER_CLEAN = "bos_user_clean";

	String ENTITY_BOS_USER_TOCLEAN = "bos_user_toclean";

	/** 清理人 */
	String PRO_CLEANER = "cleaner";

	/** 清理时间 */
	String PRO_CLEANTIME = "cleantime";

	/** 清理方案 */
	String ENTITY_BOS_INFOCLEANSCHEME = "bos_user_infocleanscheme";

	/** 用户信息管理 */
	Long PK_BOS_USER_INFOMGR = 1692874349519880192L;

	/** 系统对象名称 */
	String PRO_ENTITYID = "entityid";

	/** 保留天数 */
	String PRO_RETAINDAY = "retainday";

	String PRO_FIELDNUMBER = "fieldnumber";

	String PRO_FIELDNAME = "fieldname";

	/** 清理规则 */
	String PRO_RULE = "rule";

	/** 用户选择字段 */
	String ENTRY_FIELDENTRY = "fieldentry";

	/**
	 * Shares its string with PRO_USERINFOCLEANSCHEMEID. This one names the operation option
	 * variable, and the other names the scheme property used to filter bos_user_clean rows.
	 */
	String PARAM_USERINFOCLEANSCHEMEID = "userinfocleanschemeid";

	String PARAM_NEEDVALIDATE = "needvalidate";

	/**
	 * Boolean flags are kept as strings because operation option variables are set as string
	 * values, as with needvalidate.
	 */
	String FALSE = "false";

	String TRUE = "true";
	
	String PRO_USERINFOCLEANSCHEMEID = "userinfocleanschemeid";

	String ENTITY_BOS_USE_CHOOSEFIELD = "bos_user_choosefield";

	String OPERATION_USERINFOCLEAN = "userinfoclean";

}
