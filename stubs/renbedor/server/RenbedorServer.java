// Stand-in for the Renbedor backend server: replaces it for the tests and the example host.
package renbedor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The Renbedor server on 127.0.0.1: state in memory, every answer computed from it. */
public class RenbedorServer {
    private static final String MAIN = "UserMainCurrencyBalance", SECONDARY = "UserSecondaryCurrencyBalance", BAD = "INPUT_VALUES_ERROR";
    public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> inventories = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> positions = new HashMap<String, JSONObject>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final Set<String> orders = new HashSet<String>();
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    public JSONObject store, settings, newUserProfile = new JSONObject();
    private final HttpServer server;

    public RenbedorServer(int port) throws IOException {
        InputStream in = RenbedorServer.class.getResourceAsStream("/renbedor/server/store.json");
        try {
            store = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        store.remove("_about");
        settings = (JSONObject) store.remove("ProfileSettings");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] out = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String body) {
        Map<String, String> f = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        Object data = null;
        try {
            data = act(f);
            a.put("status", "OK");
            a.put("message", "OK");
        } catch (Refusal r) {
            data = r.data;
            a.put("status", data == null ? "ERROR" : "CONFLICT");
            a.put("code", r.getMessage());
            a.put("message", r.getMessage());
        } catch (Exception e) {
            a.put("status", "ERROR");
            a.put("code", BAD);
            a.put("message", String.valueOf(e));
        }
        if (data instanceof JSONObject && ((JSONObject) data).has("_id"))
            a.put("objectID", ((JSONObject) data).opt("_id"));
        if (data != null)
            a.put("data", data);
        return new JSONObject(a).toString();
    }

    /** Applies one action of form f (also each queued write of RETURN_TO_ONTLINE); returns the answer's data. */
    private Object act(Map<String, String> f) throws Exception {
        String rec = f.get("recordID"), p = f.get("params");
        switch (f.get("action")) {
            case "REGISTER_DEVICE":
                return register(new JSONObject(p));
            case "UPDATE_DEVICE":
                JSONObject d = must(devices.get(f.get("deviceUID"))), dp = new JSONObject(p);
                if (!d.get("_id").equals(dp.get("_id")))
                    throw new Refusal(BAD, null);
                merge(d, dp);
                return null;
            case "GET_USER":
                return user(rec);
            case "GET_PROFILE_DATA":
                return must(profiles.get(new JSONObject(f.get("filter")).getString("ProfileDataUserID")));
            case "UPDATE_PROFILE":
                String id = rec != null ? rec : f.get("userID");
                user(id);
                if (!profiles.containsKey(id))
                    profiles.put(id, new JSONObject());
                merge(profiles.get(id), new JSONObject(p));
                return null;
            case "GET_PROFILE_SETTING":
                return settings;
            case "UPDATE_POSITION":
                user(rec);
                positions.put(rec, new JSONObject(p).getJSONObject("UserLocation"));
                return null;
            case "GET_STORE":
                return store;
            case "GET_INVENTORY":
                return inventory(user(new JSONObject(p).getString("_id")).getString("_id"));
            case "DO_IAP_ACTION":
                return iap(new JSONArray(p), f.get("signedData"), f.get("userID"));
            case "UPLOAD_FILE":
                files.put(f.get("className") + "/" + rec + "/" + f.get("fileFieldName"), Base64.getMimeDecoder().decode(f.get("fileData")));
                return null;
            case "SEND_ANALYTICS":
                JSONArray ev = new JSONArray(p);
                for (int i = 0; i < ev.length(); i++)
                    events.add(ev.getJSONObject(i));
                return null;
            case "RETURN_TO_ONTLINE":
                JSONArray w = new JSONArray(p);
                for (int i = 0; i < w.length(); i++) {
                    JSONObject o = w.getJSONObject(i);
                    Map<String, String> g = new HashMap<String, String>(f);
                    g.put("action", o.getString("action"));
                    g.put("className", o.optString("className"));
                    g.put("recordID", o.isNull("objectID") ? null : o.getString("objectID"));
                    g.put("params", String.valueOf(o.opt("params")));
                    act(g);
                }
                return null;
            default:
                throw new Refusal(BAD, null);
        }
    }

    private JSONObject register(JSONObject p) throws JSONException {
        String udid = p.getString("DeviceUdid");
        if (!devices.containsKey(udid)) {
            String id = UUID.randomUUID().toString();
            users.put(id, new JSONObject().put("_id", id).put("UserName", "").put("UserIsRegistered", false)
                    .put("UserIsRegisteredFacebook", false).put(MAIN, 0).put(SECONDARY, 0));
            profiles.put(id, new JSONObject(newUserProfile.toString()).put("ProfileDataUserID", id));
            devices.put(udid, new JSONObject().put("_id", id));
        }
        merge(devices.get(udid), p);
        return users.get(devices.get(udid).getString("_id"));
    }

    /** Applies IapActions all-or-nothing on copies of the holdings; answers the holdings of the last user. */
    private JSONObject iap(JSONArray actions, String signedData, String who) throws Exception {
        Map<String, JSONObject> us = new HashMap<String, JSONObject>(), inv = new HashMap<String, JSONObject>();
        Set<String> credited = new HashSet<String>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.getJSONObject(i);
            who = a.optString("IapActionUserID", who);
            if (!us.containsKey(who)) {
                us.put(who, new JSONObject(user(who).toString()));
                inv.put(who, new JSONObject(String.valueOf(inventories.containsKey(who) ? inventories.get(who) : "{}")));
            }
            JSONObject u = us.get(who), in = inv.get(who);
            String item = a.optString("IapActionItemID");
            int cur = a.optInt("IapActionCurrency"), q = a.optInt("IapActionQuantity"), n = a.optInt("IapActionAmount");
            switch (a.getString("IapActionType")) {
                case "GIVE_CURRENCY":
                    add(u, balance(cur), n);
                    break;
                case "USE_CURRENCY":
                    add(u, balance(cur), -n);
                    break;
                case "BUY_GOOD":
                    add(u, balance(cur), -q * find("VirtualGood", item).getInt(cur == 1 ? "VirtualGoodMainCurrencyPrice" : "VirtualGoodSecondaryCurrencyPrice"));
                    add(in, item, q);
                    break;
                case "USE_GOOD":
                    q = -q;
                case "GIVE_GOOD":
                    find("VirtualGood", item);
                    add(in, item, q);
                    break;
                case "PURCHASE_CURRENCY":
                    JSONObject c = purchase(item, a.optString("IapActionData", signedData), credited);
                    add(u, balance(c.getInt("VirtualCurrencyKind")), c.getInt("VirtualCurrencyCredit"));
                    break;
                default:
                    throw new Refusal(BAD, null);
            }
            if (negative(u) || negative(in))
                throw new Refusal("CONFLICT_ERROR", new JSONObject().put(MAIN, users.get(who).getInt(MAIN))
                        .put(SECONDARY, users.get(who).getInt(SECONDARY)).put("Inventory", inventory(who)));
        }
        users.putAll(us);
        inventories.putAll(inv);
        orders.addAll(credited);
        return new JSONObject().put(MAIN, user(who).getInt(MAIN)).put(SECONDARY, user(who).getInt(SECONDARY)).put("Inventory", inventory(who));
    }

    /** The store currency of a Play purchase whose order was never credited, else SERVER_PURCHASE_VERIFICATION_FAILED. */
    private JSONObject purchase(String item, String signedData, Set<String> credited) throws Refusal {
        try {
            JSONObject s = new JSONObject(signedData), c = find("VirtualCurrency", item);
            String order = s.getString("orderId");
            if (s.getString("productId").equals(c.getString("VirtualCurrencyGoogleIdentifier")) && !orders.contains(order) && credited.add(order))
                return c;
        } catch (Exception e) {
        }
        throw new Refusal("SERVER_PURCHASE_VERIFICATION_FAILED", null);
    }

    private JSONObject find(String kind, String id) throws JSONException, Refusal {
        JSONArray a = store.getJSONArray(kind);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("_id").equals(id))
                return a.getJSONObject(i);
        throw new Refusal(BAD, null);
    }

    private JSONArray inventory(String id) throws JSONException {
        JSONArray a = new JSONArray();
        JSONObject inv = inventories.get(id);
        if (inv != null)
            for (Iterator<String> k = inv.keys(); k.hasNext();) {
                String g = k.next();
                a.put(new JSONObject().put("UserInventoryGoodID", g).put("UserInventoryQuantity", inv.getInt(g)));
            }
        return a;
    }

    private JSONObject user(String id) throws Refusal {
        return must(users.get(id));
    }

    private static JSONObject must(JSONObject o) throws Refusal {
        if (o == null)
            throw new Refusal(BAD, null);
        return o;
    }

    private static String balance(int currency) throws Refusal {
        if (currency == 1)
            return MAIN;
        if (currency == 2)
            return SECONDARY;
        throw new Refusal(BAD, null);
    }

    private static void add(JSONObject o, String key, int n) throws JSONException {
        o.put(key, o.optInt(key) + n);
    }

    private static boolean negative(JSONObject o) {
        for (Iterator<String> k = o.keys(); k.hasNext();) {
            Object v = o.opt(k.next());
            if (v instanceof Number && ((Number) v).doubleValue() < 0)
                return true;
        }
        return false;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> k = from.keys(); k.hasNext();) {
            String key = k.next();
            into.put(key, from.get(key));
        }
    }

    /** A refused action: an ERROR with its code, or a CONFLICT carrying the user's holdings. */
    private static class Refusal extends Exception {
        final JSONObject data;

        Refusal(String code, JSONObject data) {
            super(code);
            this.data = data;
        }
    }
}
