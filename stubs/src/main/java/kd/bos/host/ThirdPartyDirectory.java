// Stand-in for the DingTalk, WeChat Work and WeLink user directories: keeps the users pushed to each platform.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.LogFactory;

public final class ThirdPartyDirectory {
    // platform ("dingtalk", "wxqyh", "welink") -> user key (id, else number, else phone) -> pushed user
    private static final Map<String, Map<String, Map<String, Object>>> DIRS = new LinkedHashMap<>();

    private ThirdPartyDirectory() {
    }

    // Adds the user to the platform's directory, replacing an earlier push of the same user.
    public static synchronized void push(String platform, Map<String, Object> user) {
        Object key = user.get("id");
        key = key != null ? key : user.get("number") != null ? user.get("number") : user.get("phone");
        Map<String, Map<String, Object>> dir = DIRS.computeIfAbsent(platform, p -> new LinkedHashMap<>());
        dir.put(key != null ? String.valueOf(key) : String.valueOf(dir.size() + 1), new LinkedHashMap<>(user));
        LogFactory.getLog(ThirdPartyDirectory.class).info("pushed user {} to {}", key, platform);
    }

    public static synchronized List<Map<String, Object>> users(String platform) {
        List<Map<String, Object>> list = new ArrayList<>();
        DIRS.getOrDefault(platform, Map.of()).values().forEach(u -> list.add(new LinkedHashMap<>(u)));
        return list;
    }

    public static synchronized void reset() {
        DIRS.clear();
    }
}
