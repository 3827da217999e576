/*
 * Registers active users that are not yet registered with a cloud platform over HTTP, then writes
 * the returned cloud uid and the registered flag back to each user. execute loads the candidates
 * and hands them to executeSynUser. executeSynUser reads a product instance code from the license
 * entity, locks on it, and sends the users in pages of at most 100 through batchSynUsers: post the
 * users, poll for the result with the returned key, then save uids or fetch per-user failure
 * reasons. A thread-local counter starts at the user count and buildSynFailLog subtracts every
 * user it logs, so getSynShowInfo can report successes. Failure-log entities collect in one list
 * per page and are saved when that page ends.
 */
package kd.bos.sec.user.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 将erp系统中未注册的用户，注册到云平台，并完成erp账号与云平台UID的绑定
 */
public class UserSynToYptTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UserSynToYptTask.class);

    /**
     * Path relative to the "url" system property, joined by getYptApiUrl; posting to it returns
     * the key that the two result endpoints below are queried with.
     */
    private static final String API_USER_SYN = "kdproduct/member/sync/data";

    /**
     * Polled with the key until errcode is 0; its data array lists the accounts that were given a
     * uid.
     */
    private static final String API_USER_SYN_RESULT = "kdproduct/prod_instance/member/sync_result_success";

    /**
     * Queried with the same key to get a reason for each account that failed.
     */
    private static final String API_USER_SYN_FAIL_RESULT = "kdproduct/prod_instance/member/sync_result";

    /**
     * 单次同步最大条数
     */
    private static final Integer API_USER_SYN_MAX = 100;

    /**
     * 同步失败原因记录最大长度
     */
    private static final int SYN_FAIL_REASON_MAX_LENGTH = 200;

    /**
     * System property names; the values go both into every query string and into the posted form
     * body.
     */
    private static final String KEY_CLIENT_ID = "clientId";

    private static final String KEY_CLIENT_SECRET = "clientSecret";

    /**
     * Only the first row's prodinstcode is read, through queryOne with no filter.
     */
    private static final String ENTITY_LICENSE = "lic_license";

    /**
     * 同步需要查询的字段
     */
    private static final String SELECT_LIC_FIELDS = "prodinstcode";

    /**
     * 产品实例编码
     */
    private static final String PROP_LIC_PROD_CODE = "prodinstcode";

    /**
     * One row per failed user per attempt; updateUidToDb deletes the rows of users that later
     * register.
     */
    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";

    private static final String ENTITY_BOS_USER = "bos_user";

    /**
     * execute selects users with isactived true and isregisted false; updateUidToDb sets
     * isregisted to true, so synced users drop out of the next run.
     */
    private static final String KEY_USER_ACTIVE = "isactived";

    private static final String KEY_USER_REG = "isregisted";

    /**
     * Fields loaded in execute; getErpAccount, paramCheck and buildCloudUserDTO read these fields.
     */
    private static final String SELECT_USER_FIELDS = "number,fuid,phone,birthday,enable,email,name,gender,username,idcard,usertype,isregisted,isactived";

    private static final String SYSTEM_TYPE = "bos-sec-user";

    /**
     * Per-thread success counter: set to the batch size, lowered by buildSynFailLog, read by
     * getSynShowInfo, cleared in executeSynUser's finally.
     */
    private static final ThreadLocal<Integer> THREAD_LOCAL = new ThreadLocal<>();

    /**
     * User type ids treated as preset; any other non-blank id in a user's comma-separated usertype
     * makes buildCloudUserDTO set is_remove_network to 1.
     */
    private static final Map<String, String> PRESET_USER_TYPE = new HashMap<>(3);

    /**
     * Primary keys compared as strings in paramCheck; users with these keys are always logged as
     * failures and never sent.
     */
    private static final Set<String> PRESET_ADMIN_USERS = new HashSet<>(4);

    static {
        PRESET_ADMIN_USERS.add("1");
        PRESET_ADMIN_USERS.add("2");
        PRESET_ADMIN_USERS.add("3");
        PRESET_ADMIN_USERS.add("10");

        // Values are localized labels; buildCloudUserDTO only checks whether a type id is present
        // as a key.
        PRESET_USER_TYPE.put("1", ResManager.loadKDString("职员", "UserSynToYptTask_0", SYSTEM_TYPE));
        PRESET_USER_TYPE.put("6", ResManager.loadKDString("机器人", "UserSynToYptTask_1", SYSTEM_TYPE));

    }

    /**
     * @Description 默认执行用户同步方法
     * @Param [context, map]
     * @return void
     **/
    @Override
    public void execute(RequestContext context, Map<String, Object> map) throws KDException {
        // Candidates are users not yet registered but activated.
        QFilter filter = new QFilter(KEY_USER_REG, "=", Boolean.FALSE);
        filter.and(KEY_USER_ACTIVE, "=", Boolean.TRUE);
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER, SELECT_USER_FIELDS, filter.toArray());
        // An empty result returns before any license lookup, lock or log.
        if (users == null || users.length == 0) {
            return;
        }
        // Copied into an ArrayList because buildCloudUserDTO removes through the iterator, and the
        // fixed-size list from Arrays.asList would throw UnsupportedOperationException on remove.
        List<DynamicObject> userList = new ArrayList<>(Arrays.asList(users));
        executeSynUser(context, userList, SynTypeEnum.AUTO);
    }

    /**
     * @Description 同步用户方法，根据用户集合同步到云平台。
     * @Param [context, users, synType]
     * @return java.lang.String
     **/
    public String executeSynUser(RequestContext context, List<DynamicObject> users, SynTypeEnum synType) {
        try {
            // Size is taken before any user is removed, so the counter and the final message count
            // every user passed in.
            int size = users.size();
            THREAD_LOCAL.set(size);
            // A null filter reads an arbitrary single license row.
            DynamicObject license = QueryServiceHelper.queryOne(ENTITY_LICENSE, SELECT_LIC_FIELDS, null);
            // With no instance code, every user is logged and saved as failed at once, and the
            // message reports 0 successes and size failures.
            if (Objects.isNull(license) || StringUtils.isEmpty(license.getString(PROP_LIC_PROD_CODE))) {
                String reason = ResManager.loadKDString("无产品实例码。", "UserSynToYptTask_2", SYSTEM_TYPE);
                writeSynFailLog(buildSynFailLog(context, synType, reason, users));
                return String.format(ResManager.loadKDString("同步成功0条，失败%s条，详情请查看日志。", "UserSynToYptTask_3", SYSTEM_TYPE), size);
            }

            // 按产品实例码加分布式锁
            String prodInstCode = license.getString(PROP_LIC_PROD_CODE);
            // The lock key is the instance code, so syncs for the same instance run one at a time;
            // try-with-resources releases the lock on return or exception.
            try (DLock lock = DLock.create(prodInstCode)) {
                lock.lock();
                LOGGER.info(ResManager.loadKDString("开始同步", "UserSynToYptTask_18", SYSTEM_TYPE));
                // For 100 or fewer users the caller's own list is passed, so users failing
                // paramCheck are removed from it.
                if (size <= API_USER_SYN_MAX) {
                    batchSynUsers(context, users, synType, prodInstCode);
                } else {
                    // Ceiling division: 250 users give 250 % 100 = 50 > 0, so 3 pages, [0,100),
                    // [100,200) and [200,250).
                    int totalPage = size % API_USER_SYN_MAX > 0 ? (size / API_USER_SYN_MAX + 1) : (size / API_USER_SYN_MAX);
                    for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                        int fromIndex = pageNo * API_USER_SYN_MAX;
                        int toIndex = Math.min((pageNo + 1) * API_USER_SYN_MAX, size);
                        // Each page is a copy, so removals made while syncing a page leave users intact.
                        List<DynamicObject> pageUsers = new ArrayList<>(users.subList(fromIndex, toIndex));
                        batchSynUsers(context, pageUsers, synType, prodInstCode);
                    }
                }
                LOGGER.info(ResManager.loadKDString("同步结束", "UserSynToYptTask_19", SYSTEM_TYPE));
                // The counter has by now been lowered by every failure logged on any page.
                return getSynShowInfo(size);

            }

        } finally {
            // Clearing the value keeps a pooled thread from carrying a stale count into its next
            // use.
            THREAD_LOCAL.remove();
        }
    }

    /**
     * Polling runs only when a key came back; the logs gathered by both steps are saved in every
     * case.
     */
    private void batchSynUsers(RequestContext context, List<DynamicObject> users, SynTypeEnum synType, String prodInstCode) {
        List<DynamicObject> failLogs = new ArrayList<>(0);
        String key = sendUserToCloud(context, users, synType, prodInstCode, failLogs);
        if (StringUtils.isNotEmpty(key)) {
            updateCurrentSynResult(context, synType, users, prodInstCode, failLogs, key);
        }
        writeSynFailLog(failLogs);
    }

    /**
     * Returns an empty string on every failure path, which batchSynUsers treats as a reason not to
     * poll.
     */
    private String sendUserToCloud(RequestContext context, List<DynamicObject> users, SynTypeEnum synType, String prodInstCode, List<DynamicObject> failLogs) {
        List<CloudUserDTO> cloudUserDTOS = buildCloudUserDTO(context, users, synType, failLogs);
        // When paramCheck rejects every user, no request is made; their logs are already in
        // failLogs.
        if (CollectionUtils.isEmpty(cloudUserDTOS)) {
            return "";
        }
        String synUrl = getYptApiUrl(API_USER_SYN, prodInstCode);
        CloudUserSynInfo cloudUserSynInfo = buildSynParams(prodInstCode);
        // The whole DTO list is sent as one JSON string in the data field.
        String data = JSON.toJSONString(cloudUserDTOS);
        cloudUserSynInfo.setData(data);
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        String key = "";
        try {
            // A JSON round trip turns the info object's serialized properties into the form
            // parameters map.
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(cloudUserSynInfo), Map.class);
            String result = HttpClientUtils.post(synUrl, header, params);
            // An empty body logs every user of the page with a hint to check clientId and
            // clientSecret.
            if (StringUtils.isEmpty(result)) {
                String reason = ResManager.loadKDString("发送数据至云平台返回空值,请检查clientId和clientSecret的配置。", "UserSynToYptTask_4", SYSTEM_TYPE);
                failLogs.addAll(buildSynFailLog(context, synType, reason, users));
                return key;
            }
            JSONObject json = JSON.parseObject(result);
            Integer errCode = json.getInteger("errcode");
            // A nonzero errcode logs every user with the platform's description, in Chinese when
            // the current request language is zh_CN.
            if (!errCode.equals(0)) {
                String reason = Lang.zh_CN == RequestContext.get().getLang() ? json.getString("description_cn") : json.getString("description");
                failLogs.addAll(buildSynFailLog(context, synType, reason, users));
                return key;
            }
            key = json.getJSONObject("data").getString("key");
            // With no key, every user is logged, and the empty key returned stops batchSynUsers
            // from polling.
            if (StringUtils.isEmpty(key)) {
                String reason = ResManager.loadKDString("云平台未返回同步的key值。", "UserSynToYptTask_5", SYSTEM_TYPE);
                failLogs.addAll(buildSynFailLog(context, synType, reason, users));
            }
        } catch (Exception e) {
            String reason = String.format(ResManager.loadKDString("同步用户至云平台时，调用同步接口失败，异常消息：%s", "UserSynToYptTask_6", SYSTEM_TYPE), e.getMessage());
            failLogs.addAll(buildSynFailLog(context, synType, reason, users));
            // Every user of the page has already been logged with the exception message; this line
            // only writes it to the server log.
            LOGGER.info(
                    ResManager.loadKDString("同步用户至云平台时，调用同步接口失败，调用接口为：",
                            "UserSynToYptTask_20", SYSTEM_TYPE) + API_USER_SYN
                            + getExcMsg() + e.getMessage());
        }
        return key;
    }

    /**
     * Builds the localized separator ", exception message:" used in the server log lines.
     */
    private String getExcMsg() {
        return new StringBuilder("，").append(ResManager.loadKDString("异常消息", "UserSynToYptTask_7", SYSTEM_TYPE)).append("：").toString();
    }


    /**
     * Polls the result endpoint with the key, then either saves uids or, when no uid came back,
     * asks for failure reasons.
     */
    private void updateCurrentSynResult(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> users, String prodInstCode, List<DynamicObject> failLogs, String key) {
        String synResultUrl = getSynUserResultUrl(prodInstCode, key);
        try {
            long startTime = System.currentTimeMillis();
            String synResult = HttpClientUtils.get(synResultUrl);
            // 轮询同步结果，超过5分钟记为失败
            while (!getErrCode(synResult).equals(0)) {
                // 300000 ms is 5 minutes; with a 1 s sleep per round that allows about 300
                // requests plus their own time.
                if (System.currentTimeMillis() - startTime > 300000L) {
                    String reason = ResManager.loadKDString("调用获取同步结果接口超时，请30分钟后重试。", "UserSynToYptTask_8", SYSTEM_TYPE);
                    failLogs.addAll(buildSynFailLog(context, synType, reason, users));
                    return;
                }
                // An interrupt during the sleep throws, and the catch below logs every user of the
                // page.
                Thread.sleep(1000L);
                synResult = HttpClientUtils.get(synResultUrl);
            }
            JSONObject json = JSON.parseObject(synResult);
            JSONArray array = json.getJSONArray("data");

            // An empty data array means no account got a uid, so failure reasons are fetched for
            // all the users.
            if (CollectionUtils.isEmpty(array)) {
                buildSynFailUserReason(context, synType, users, prodInstCode, failLogs, key);
                return;
            }
            updateUidToDb(context, synType, users, failLogs, array, key, prodInstCode);
        } catch (Exception e) {
            String reason = String.format(ResManager.loadKDString("调用云平台获取同步结果接口异常，异常消息：%s","UserSynToYptTask_9", SYSTEM_TYPE), e.getMessage());
            failLogs.addAll(buildSynFailLog(context, synType, reason, users));
            LOGGER.info(
                    ResManager.loadKDString("调用云平台获取同步结果接口异常，接口地址：",
                            "UserSynToYptTask_21", SYSTEM_TYPE) + API_USER_SYN_RESULT
                            + getExcMsg() + e.getMessage());

        }
    }

    /**
     * Matches the returned uid records to users by erp account, saves them, and sends the
     * unmatched rest to buildSynFailUserReason.
     */
    private void updateUidToDb(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> users, List<DynamicObject> failLogs, JSONArray array, String key, String prodInstCode) {
        List<DynamicObject> needUpdateUsers = new ArrayList<>(users.size());
        List<Long> userIds = new ArrayList<>(users.size());
        // Keyed by getErpAccount; when two users share an account, only the later one stays in the
        // map.
        Map<String, DynamicObject> erpAccUserMap = getErpAccUserMap(users);
        for (Object data : array) {
            JSONObject uidInfo = JSON.parseObject(data.toString());
            String erpAccount = uidInfo.getString("erp_account");
            DynamicObject user = erpAccUserMap.get(erpAccount);
            // Records whose account matches no user of this page are ignored.
            if (user != null) {
                user.set("fuid", uidInfo.getInteger("uid"));
                user.set(KEY_USER_REG, true);
                needUpdateUsers.add(user);
                userIds.add(Long.valueOf(user.getPkValue().toString()));
                // Removing each matched account leaves in the map exactly the users that the
                // platform did not return.
                erpAccUserMap.remove(erpAccount);
            }
        }
        // The uid and registered flag are saved first, then a history entry is written for the
        // same ids.
        SaveServiceHelper.save(needUpdateUsers.toArray(new DynamicObject[0]));
        UserHistoryUtils.saveUserHistory(userIds);

        // 删除之前同步失败记录
        DeleteServiceHelper.delete(ENTITY_USER_SYN_FAIL_LOG, new QFilter[]{new QFilter("user", "in", userIds)});

        // Leftovers count as failures and get their reasons from the failure endpoint.
        Collection<DynamicObject> values = erpAccUserMap.values();
        if (CollectionUtils.isNotEmpty(values)) {
            buildSynFailUserReason(context, synType, values, prodInstCode, failLogs, key);
        }

    }


    /**
     * Fetches a reason for each failed account; accounts the platform does not mention get a
     * generic "not processed" reason.
     */
    private void buildSynFailUserReason(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> users, String prodInstCode, List<DynamicObject> failLogs, String key) {
        String synUserFailUrl = getSynUserFailUrl(prodInstCode, key);
        try {
            String result = HttpClientUtils.get(synUserFailUrl);
            JSONObject json = JSON.parseObject(result);
            // A nonzero errcode or an empty data array logs all the given users with one generic
            // parse-failure reason.
            if (!getErrCode(result).equals(0) || CollectionUtils.isEmpty(json.getJSONArray("data"))) {
                String reason = ResManager.loadKDString("云平台解析同步数据失败。", "UserSynToYptTask_10", SYSTEM_TYPE);
                failLogs.addAll(buildSynFailLog(context, synType, reason, users));
                return;
            }
            Map<String, DynamicObject> erpAccUserMap = getErpAccUserMap(users);
            JSONArray data = json.getJSONArray("data");
            for (Object element : data) {
                JSONObject failUser = JSON.parseObject(element.toString());
                String erpAccount = failUser.getString("erp_account");
                // remove both finds the user and drops it, so the map ends up holding only
                // accounts the platform did not mention.
                DynamicObject user = erpAccUserMap.remove(erpAccount);
                String reason = failUser.getString("reason");
                failLogs.addAll(buildSynFailLog(context, synType, reason, Collections.singletonList(user)));
            }
            // If the map is empty here, buildSynFailLog adds nothing and subtracts 0 from the
            // counter.
            String reason = ResManager.loadKDString("云平台未处理的数据。", "UserSynToYptTask_11", SYSTEM_TYPE);
            failLogs.addAll(buildSynFailLog(context, synType, reason, erpAccUserMap.values()));
        } catch (Exception e) {
            // Any exception, including a non-JSON body, logs all the given users with its message.
            String reason = String.format(ResManager.loadKDString("调用云平台获取同步失败结果接口异常，异常消息：%s", "UserSynToYptTask_12", SYSTEM_TYPE), e.getMessage());
            failLogs.addAll(buildSynFailLog(context, synType, reason, users));
            LOGGER.info(
                    ResManager.loadKDString("调用云平台获取同步失败结果接口异常，接口地址：",
                            "UserSynToYptTask_22", SYSTEM_TYPE) + API_USER_SYN_FAIL_RESULT
                            + getExcMsg() + e.getMessage());
        }
    }

    /**
     * erp账号与 user实体一一对应
     **/
    private Map<String, DynamicObject> getErpAccUserMap(Collection<DynamicObject> users) {
        // Built fresh on each call, so the caller can remove matched entries without touching
        // users.
        Map<String, DynamicObject> map = new HashMap<>(users.size());
        for (DynamicObject user : users) {
            String account = getErpAccount(user);
            map.put(account, user);
        }
        return map;
    }

    /**
     * The account is the username, else the phone, else the email; username "", phone "p1", email
     * "e1" gives "p1".
     */
    private String getErpAccount(DynamicObject user) {
        String email = user.getString("email");
        String phone = user.getString("phone");
        String username = user.getString("username");
        if (StringUtils.isEmpty(username)) {
            username = StringUtils.isNotEmpty(phone) ? phone : email;
        }
        return username;
    }

    /**
     * An empty response maps to Integer.MAX_VALUE so that callers treat it as not yet successful.
     */
    private Integer getErrCode(String synResult) {
        if (StringUtils.isEmpty(synResult)) {
            return Integer.MAX_VALUE;
        }
        JSONObject json = JSON.parseObject(synResult);
        return json.getInteger("errcode");
    }

    /**
     * With 250 users and 3 logged failures the counter is 247, so the message reports 247
     * successes and 3 failures; it reports plain completion only when nothing was logged.
     */
    private String getSynShowInfo(int total) {
        Integer success = THREAD_LOCAL.get();
        if (success.equals(total)) {
            return ResManager.loadKDString("同步完成。", "UserSynToYptTask_13", SYSTEM_TYPE);
        }
        return String.format(ResManager.loadKDString("同步成功%1$s条，失败%2$s条，详情请查看日志。", "UserSynToYptTask_14", SYSTEM_TYPE), success, total - success);
    }

    private CloudUserSynInfo buildSynParams(String prodInstCode) {
        // The same credentials are also put into the URL by getYptApiUrl.
        String clientId = System.getProperty(KEY_CLIENT_ID);
        String clientSecret = System.getProperty(KEY_CLIENT_SECRET);
        return new CloudUserSynInfo(clientId, clientSecret, prodInstCode);
    }


    /**
     * Turns each user that passes paramCheck into a DTO and removes the others from users, each
     * with one failure log already added.
     */
    private List<CloudUserDTO> buildCloudUserDTO(RequestContext context, List<DynamicObject> users, SynTypeEnum synType, List<DynamicObject> failLogs) {
        List<CloudUserDTO> result = new ArrayList<>(users.size());

        Iterator<DynamicObject> iterator = users.iterator();
        while (iterator.hasNext()) {
            DynamicObject user = iterator.next();
            // Removing through the iterator also removes the user from the caller's list (a page
            // copy when paging). Later steps such as updateCurrentSynResult and getErpAccUserMap
            // then see only the users that passed the checks.
            if (!paramCheck(context, synType, user, failLogs)) {
                // Removing through the iterator also removes the user from the caller's list (a
                // page copy when paging). Later steps such as updateCurrentSynResult and
                // getErpAccUserMap then see only the users that passed the checks.
                iterator.remove();
                continue;
            }

            CloudUserDTO dto = new CloudUserDTO();
            // paramCheck has already made sure that this default-language name is not empty.
            String name = user.getLocaleString("name").getDefaultItem();
            dto.setName(name);
            dto.setEmail(user.getString("email"));
            dto.setPhone(user.getString("phone"));
            dto.setErp_account(getErpAccount(user));

            Date birthday = user.getDate("birthday");
            if (!Objects.isNull(birthday)) {
                // The birthday is converted in the server's default time zone and sent as
                // yyyy-MM-dd.
                LocalDateTime localDateTime = LocalDateTime.ofInstant(birthday.toInstant(), ZoneId.systemDefault());
                dto.setBirthday(DateTimeFormatter.ISO_LOCAL_DATE.format(localDateTime));
            }

            dto.setMid(user.getString("number"));
            dto.setIdno(user.getString("idcard"));
            dto.setGender(getGender(user));
            // Users are always sent as not deleted; status is 1 for enabled users, else 0.
            dto.setIs_delete(0);
            dto.setStatus(user.getBoolean("enable") ? 1 : 0);

            String userType = user.getString("usertype");
            dto.setIs_remove_network(0);
            // "1,6" keeps 0 because both ids are preset; "1,3" gives 1 because "3" is not a preset
            // key; blank pieces are skipped.
            String[] types = userType.split(",");
            for (String type : types) {
                if (StringUtils.isNotBlank(type) && Objects.isNull(PRESET_USER_TYPE.get(type))) {
                    dto.setIs_remove_network(1);
                    break;
                }
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * Maps the stored gender to the platform's code: 2 becomes 1, and 1 or any other value becomes
     * 0.
     */
    private int getGender(DynamicObject user) {
        int gender = user.getInt("gender");
        if (gender == 1) {
            gender = 0;
        } else if (gender == 2) {
            gender = 1;
        } else {
            gender = 0;
        }
        return gender;
    }

    /**
     * Checks run in order and the first failing one logs and returns, so a rejected user gets
     * exactly one log and lowers the counter once.
     */
    private boolean paramCheck(RequestContext context, SynTypeEnum type, DynamicObject user, List<DynamicObject> failLogs) {
        if (PRESET_ADMIN_USERS.contains(user.getPkValue().toString())) {
            String reason = ResManager.loadKDString("预置管理员数据不用同步。", "UserSynToYptTask_15", SYSTEM_TYPE);
            List<DynamicObject> log = buildSynFailLog(context, type, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }

        String name = user.getLocaleString("name").getDefaultItem();
        if (StringUtils.isEmpty(name)) {
            // The message names the request language, since the check uses the name's default
            // item.
            String reason = String.format(ResManager.loadKDString("用户在当前语言(%s)下没有名称,无法同步。", "UserSynToYptTask_16", SYSTEM_TYPE), context.getLang());
            List<DynamicObject> log = buildSynFailLog(context, type, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }

        String email = user.getString("email");
        String phone = user.getString("phone");
        if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
            String reason = ResManager.loadKDString("手机邮箱不能都为空。", "UserSynToYptTask_17", SYSTEM_TYPE);
            List<DynamicObject> log = buildSynFailLog(context, type, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        return true;
    }


    /**
     * Appended with "&" because getYptApiUrl already ends in a query string.
     */
    private String getSynUserResultUrl(String prodInstCode, String key) {
        String yptApiUrl = getYptApiUrl(API_USER_SYN_RESULT, prodInstCode);
        return String.format("%s&key=%s", yptApiUrl, key);
    }

    private String getSynUserFailUrl(String prodInstCode, String key) {
        String yptApiUrl = getYptApiUrl(API_USER_SYN_FAIL_RESULT, prodInstCode);
        return String.format("%s&key=%s", yptApiUrl, key);
    }

    private String getYptApiUrl(String api, String prodInstCode) {
        String clientId = System.getProperty(KEY_CLIENT_ID);
        String clientSecret = System.getProperty(KEY_CLIENT_SECRET);
        String cloudUrl = System.getProperty("url");
        if (null != cloudUrl && !cloudUrl.endsWith("/")) {
            cloudUrl = cloudUrl + '/';
        }
        return String.format("%s%s?client_secret=%s&client_id=%s&prod_inst_code=%s", cloudUrl, api, clientSecret, clientId, prodInstCode);
    }


    /**
     * Builds one unsaved log entity per user, all with the same timestamp and reason, and lowers
     * the counter by the number of users.
     */
    private List<DynamicObject> buildSynFailLog(RequestContext context, SynTypeEnum synType, String reason, Collection<DynamicObject> users) {
        Date date = new Date(System.currentTimeMillis());
        List<DynamicObject> failLogs = new ArrayList<>(users.size());
        for (DynamicObject user : users) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_SYN_FAIL_LOG);
            // Reasons are cut to 200 characters; a 250-character reason keeps its first 200.
            reason = SYN_FAIL_REASON_MAX_LENGTH > reason.length() ? reason : reason.substring(0, SYN_FAIL_REASON_MAX_LENGTH);
            log.set("reason", reason);
            log.set("opuser", context.getUserId());
            log.set("type", synType.getValue());
            log.set("user", user);
            log.set("createtime", date);
            failLogs.add(log);
        }
        // A null counter means no sync is running on this thread, so nothing is subtracted.
        Integer count = THREAD_LOCAL.get();
        if (null != count) {
            THREAD_LOCAL.set(count - users.size());
        }

        return failLogs;
    }

    /**
     * Saves only when the list is not empty; an empty list makes no save call.
     */
    private void writeSynFailLog(List<DynamicObject> failLogs) {
        if (CollectionUtils.isNotEmpty(failLogs)) {
            SaveServiceHelper.save(failLogs.toArray(new DynamicObject[0]));
        }
    }

}
