// Stand-in for the cloud platform's member API: a small HTTP server on 127.0.0.1 that takes synced members.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class CloudUserApiServer {
    private static final Log LOG = LogFactory.getLog(CloudUserApiServer.class);
    private static HttpServer server;
    // product instance code -> erp_account -> member (the fields sent plus uid)
    private static final Map<String, Map<String, JSONObject>> MEMBERS = new HashMap<>();
    // sync key -> {"success": [...], "fail": [...]}
    private static final Map<String, JSONObject> JOBS = new HashMap<>();
    private static int nextUid = 100001;

    private CloudUserApiServer() {
    }

    // Starts the server on a free port of 127.0.0.1 (once) and returns its base URL, e.g. http://127.0.0.1:40123/
    public static synchronized String start() {
        if (server == null) {
            try {
                // Unlike the cloud service it imitates, this binds a free port on the loopback
                // address and speaks plain HTTP, so only this machine reaches it, and callers must
                // use the URL that start returns.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/kdproduct/member/sync/data", ex -> handle(ex, CloudUserApiServer::sync));
            server.createContext("/kdproduct/prod_instance/member/sync_result_success", ex -> handle(ex, q -> result(q, "success")));
            server.createContext("/kdproduct/prod_instance/member/sync_result", ex -> handle(ex, q -> result(q, "fail")));
            server.start();
            LOG.info("cloud user API listening on {}", baseUrl());
        }
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // Host side: the members taken so far for a product instance.
    public static synchronized List<JSONObject> members(String prodInstCode) {
        List<JSONObject> list = new ArrayList<>();
        MEMBERS.getOrDefault(prodInstCode, Map.of()).values().forEach(m -> list.add(new JSONObject(m)));
        return list;
    }

    public static synchronized void reset() {
        MEMBERS.clear();
        JOBS.clear();
    }

    private interface Handler {
        JSONObject answer(Map<String, String> params);
    }

    // Query and form body parameters go into one map; the answer is sent as JSON.
    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        JSONObject answer;
        // Members and sync jobs live only in static maps in this JVM, so stop leaves them but
        // reset or a new JVM loses them, unlike the cloud service, which keeps its data between
        // runs.
        synchronized (CloudUserApiServer.class) {
            answer = handler.answer(params);
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject error(int code, String en, String cn) {
        JSONObject o = new JSONObject();
        o.put("errcode", code);
        o.put("description", en);
        o.put("description_cn", cn);
        return o;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    // Takes each member (the same erp_account again updates it), or reports why not: no erp_account, or a phone or email another member already has.
    private static JSONObject sync(Map<String, String> p) {
        String clientId = p.getOrDefault("clientId", p.get("client_id"));
        String secret = p.getOrDefault("clientSecret", p.get("client_secret"));
        String inst = p.getOrDefault("prodInstCode", p.get("prod_inst_code"));
        // Any clientId and clientSecret pass here unless blank or the literal text null; the cloud
        // service checks them against the client it registered.
        if (blank(clientId) || blank(secret) || "null".equals(clientId) || "null".equals(secret)) {
            return error(40001, "invalid clientId or clientSecret", "clientId或clientSecret无效");
        }
        JSONArray data = JSON.parseArray(p.get("data"));
        Map<String, JSONObject> members = MEMBERS.computeIfAbsent(inst, k -> new LinkedHashMap<>());
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (Object item : data) {
            JSONObject m = item instanceof JSONObject o ? o : JSON.parseObject(String.valueOf(item));
            String account = m.getString("erp_account");
            String reason = null;
            if (blank(account)) {
                reason = "erp_account为空";
            } else {
                for (JSONObject other : members.values()) {
                    if (account.equals(other.getString("erp_account"))) {
                        continue;
                    }
                    if (!blank(m.getString("phone")) && m.getString("phone").equals(other.getString("phone"))) {
                        reason = "手机号" + m.getString("phone") + "已被成员" + other.getString("erp_account") + "使用";
                    } else if (!blank(m.getString("email")) && m.getString("email").equalsIgnoreCase(other.getString("email"))) {
                        reason = "邮箱" + m.getString("email") + "已被成员" + other.getString("erp_account") + "使用";
                    }
                    if (reason != null) {
                        break;
                    }
                }
            }
            if (reason != null) {
                JSONObject f = new JSONObject();
                f.put("erp_account", account);
                f.put("reason", reason);
                fail.add(f);
                continue;
            }
            JSONObject old = members.get(account);
            m.put("uid", old != null ? old.getInteger("uid") : nextUid++);
            members.put(account, m);
            JSONObject s = new JSONObject();
            s.put("erp_account", account);
            s.put("uid", m.getInteger("uid"));
            s.put("mid", m.getString("mid"));
            success.add(s);
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        JSONObject job = new JSONObject();
        job.put("inst", inst);
        job.put("success", success);
        job.put("fail", fail);
        JOBS.put(key, job);
        LOG.info("sync {} of instance {}: {} taken, {} refused", key, inst, success.size(), fail.size());
        JSONObject answer = error(0, "ok", "成功");
        answer.put("data", Map.of("key", key));
        return answer;
    }

    // Answers a result call by key: the members taken ("success") or refused with their reasons ("fail").
    private static JSONObject result(Map<String, String> p, String part) {
        JSONObject job = JOBS.get(p.get("key"));
        if (job == null || !Objects.equals(job.getString("inst"), p.get("prod_inst_code"))) {
            return error(40004, "unknown sync key", "同步key不存在");
        }
        JSONObject answer = error(0, "ok", "成功");
        answer.put("data", job.getJSONArray(part));
        return answer;
    }
}
