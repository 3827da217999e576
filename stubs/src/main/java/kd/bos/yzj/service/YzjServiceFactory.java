// Stand-in for the platform's Yzj service factory: an in-memory Yzj user directory and its config.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.logging.LogFactory;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public final class YzjServiceFactory {
    private static final Map<String, YzjUserModel> USERS = new LinkedHashMap<>();
    private static YzjConfig config = new YzjConfig();

    private static final IYzjUserService SERVICE = new IYzjUserService() {
        public YzjConfig getConfig() {
            return config;
        }

        public void delete(List<YzjUserModel> users) {
            synchronized (USERS) {
                for (YzjUserModel u : users) {
                    boolean removed = u.getOpenId() != null && USERS.remove(u.getOpenId()) != null;
                    u.setOperMsg(removed ? null : "云之家中不存在人员：" + u.getOpenId());
                    LogFactory.getLog(YzjServiceFactory.class).info("Yzj delete {}: {}", u.getOpenId(), removed ? "done" : u.getOperMsg());
                }
            }
        }

        public void getUser(int type, List<YzjUserModel> users) {
            synchronized (USERS) {
                for (YzjUserModel u : users) {
                    YzjUserModel found = USERS.values().stream().filter(s -> type == 0
                            ? u.getPhone() != null && u.getPhone().equals(s.getPhone())
                            : Objects.equals(u.getOpenId(), s.getOpenId())).findFirst().orElse(null);
                    if (found != null) {
                        u.setOpenId(found.getOpenId());
                        u.setName(found.getName());
                        u.setStatus(found.getStatus());
                    }
                }
            }
        }
    };

    private YzjServiceFactory() {
    }

    public static IYzjUserService getUserService() {
        return SERVICE;
    }

    public static void setConfig(YzjConfig newConfig) {
        config = newConfig == null ? new YzjConfig() : newConfig;
    }

    // Host side: puts a user into the directory (an openId is made when blank) and returns its openId.
    public static String addUser(YzjUserModel user) {
        YzjUserModel u = user.copy();
        if (u.getOpenId() == null || u.getOpenId().isBlank()) {
            u.setOpenId(UUID.randomUUID().toString().replace("-", ""));
        }
        synchronized (USERS) {
            USERS.put(u.getOpenId(), u);
        }
        return u.getOpenId();
    }

    // Host side: copies of the users in the directory.
    public static List<YzjUserModel> users() {
        synchronized (USERS) {
            List<YzjUserModel> list = new ArrayList<>();
            USERS.values().forEach(u -> list.add(u.copy()));
            return list;
        }
    }

    public static void reset() {
        synchronized (USERS) {
            USERS.clear();
        }
        config = new YzjConfig();
    }
}
