// Stand-in for the app's backend, which can't be had: the in-memory state behind the /App/...
// endpoints the app calls (params and answer fields as the app's code sends and reads them), seeded from stubs/server/seed.json.
// Every answer is computed from this state; the writes change what later reads return.
package com.elrifen.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static final String UNSET = "0001-01-01 00:00:00";
    /** Host the server names in the image and page URLs it hands out. */
    public static final String BASE = "http://app.shop.example";

    public JSONObject config;
    public String regionVersion;
    public List<JSONObject> regions, menus, products, banners, articles, logistics, memberTypes, users,
            applications, addresses, orders, suborders, messages, scores, attachments;
    /** deviceid → userid, bound at Login / WeiXinLogin (seeded users are bound by their "device"). */
    public final Map<String, String> devices = new HashMap<>();
    /** Uploaded files by name, served under /upload/. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 50000;

    public Store(String seedText) {
        JSONObject seed = JSON.parseObject(seedText);
        config = seed.getJSONObject("config");
        regionVersion = seed.getString("regionVersion");
        regions = list(seed, "regions");
        menus = list(seed, "menus");
        products = list(seed, "products");
        banners = list(seed, "banners");
        articles = list(seed, "articles");
        logistics = list(seed, "logistics");
        memberTypes = list(seed, "memberTypes");
        users = list(seed, "users");
        applications = list(seed, "applications");
        addresses = list(seed, "addresses");
        orders = new ArrayList<>();
        suborders = new ArrayList<>();
        messages = new ArrayList<>();
        scores = new ArrayList<>();
        attachments = list(seed, "attachments");

        for (JSONObject r : regions) {
            JSONObject parent = find(regions, "id", s(r, "parentid"));
            r.put("title", parent == null ? s(r, "name") : s(parent, "title") + " " + s(r, "name"));
            r.put("version", regionVersion);
        }
        for (JSONObject p : products) {
            p.put("createtime", ago(p.getIntValue("hot") % 90));
            p.put("flag", p.getIntValue("flag"));
        }
        for (JSONObject o : banners) o.put("createtime", ago(o.getIntValue("daysago")));
        for (JSONObject o : articles) {
            o.put("createtime", ago(o.getIntValue("daysago")));
            o.put("hits", 0);
        }
        JSONObject favs = seed.getJSONObject("favs");
        for (JSONObject u : users) {
            u.put("createtime", ago(u.getIntValue("daysago")));
            u.put("partnertime", u.containsKey("partnerdaysago") ? ago(u.getIntValue("partnerdaysago")) : "");
            if (!u.containsKey("status")) u.put("status", 1);
            u.put("visitcount", u.getIntValue("visitcount"));
            u.put("jifen", u.getIntValue("jifen"));
            if (!u.containsKey("regions")) u.put("regions", new JSONArray());
            JSONArray f = favs.getJSONArray(s(u, "userid"));
            u.put("favs", f == null ? new JSONArray() : f);
        }
        for (JSONObject a : addresses) fillAddress(a);
        for (JSONObject a : applications) {
            a.put("createtime", ago(a.getIntValue("daysago")));
            a.put("logs", new JSONArray());
            a.put("result", "");
            for (String k : new String[]{"address", "contactno", "typeid"}) if (!a.containsKey(k)) a.put(k, "");
            a.put("startdate", a.containsKey("startdate") ? s(a, "startdate") + " 00:00:00" : UNSET);
            a.put("enddate", a.containsKey("enddate") ? s(a, "enddate") + " 00:00:00" : UNSET);
            if (a.containsKey("approvedby")) {
                log(a, user(s(a, "approvedby")), "审核通过", ago(a.getIntValue("approveddaysago")));
            }
        }
        for (JSONObject m : list(seed, "messages")) {
            addMessage("", m.getIntValue("type"), s(m, "title"), s(m, "title2"), s(m, "contents"), "",
                    ago(m.getIntValue("daysago")));
        }
        // Seeded orders go through the same steps as the app's own calls, at past times.
        for (JSONObject so : list(seed, "orders")) {
            long t = System.currentTimeMillis() - so.getIntValue("daysago") * 86400000L;
            JSONObject u = user(s(so, "userid"));
            JSONArray lines = new JSONArray();
            for (Object l : so.getJSONArray("lines")) {
                JSONArray la = (JSONArray) l;
                lines.add(line(la.getString(0), la.getIntValue(1), la.getString(2)));
            }
            JSONObject o = addOrder(u, lines, find(addresses, "id", s(so, "addressid")), so.getIntValue("flag"), fmt(t));
            int status = so.getIntValue("status");
            if (status >= 1) {
                JSONObject a = o.getJSONObject("address");
                JSONObject sub = accept(o, sellerOf(u), "", s(a, "name"), s(a, "mobile"), s(a, "fulladdress"),
                        o.getJSONArray("lines"), fmt(t + 3600000L));
                if (status >= 2) ship(sub, s(logistics.get(0), "name"), "SF" + sub.getString("id") + "8", fmt(t + 86400000L));
                if (status >= 8) complete(sub, fmt(t + 3 * 86400000L));
            }
        }
    }

    // ------------------------------------------------------------------ dispatch

    /** Answers /App/&lt;name&gt;; null for an unknown name. */
    public JSONObject call(String name, Map<String, String> q) {
        JSONObject me = me(q);
        switch (name) {
            case "SysConfig": return sysConfig();
            case "Homeurllist": return homeUrlList(q);
            case "MenuList": return menuList();
            case "Login":
            case "WeiXinLogin": return login(q);
            case "RegionList": return regionList(q);
            case "SmsCode": return ok();
            case "UpdateMemberStatus": return updateMember(me, q, "status");
            case "UpdateMemberNickname": return updateMember(me, q, "nickname");
            case "UploadData": return uploadData(q);
            case "UpdateSubOrders": return updateSubOrders(me, q);
            case "ProductsList": return productsList(me, q);
            case "UserInfo": return userInfo(me, q);
            case "MemberScore": return memberScore(me, q);
            case "UserInfoRegion": return userInfoRegion(me, q);
            case "MyAddressInfo": return myAddressInfo(me, q);
            case "AddPartner": return addPartner(me, q);
            case "GetSeller": return getSeller(me, q);
            case "AddSubOrders": return addSubOrders(me, q);
            case "AddOrders": return addOrders(me, q);
            case "GetSubOrdersById": return getSubOrdersById(q);
            case "GetOrdersStat": return getOrdersStat(me);
            case "GetMembers": return getMembers(me, q);
            case "GetOrders2": return getOrders(me, q);
            case "GetMessage": return getMessage(me, q);
            case "UpdateMessageRead": return updateMessageRead(me, q);
            case "UpdateOrdersLogistics": return updateOrdersLogistics(me, q);
            case "GetOrdersStatus": return getOrdersStatus(q);
            case "GetOrdersById": return getOrdersById(me, q);
            case "CancelOrders": return cancelOrders(me, q);
            case "GetManageRegion": return getManageRegion(me);
            case "ApplyInfo": return applyInfo(me, q);
            case "ApplyAuditInfo": return applyAuditInfo(me, q);
            case "ApplyAudit": return applyAudit(me, q);
            case "ApplyAttach": return applyAttach(me, q);
            case "GetApplyAttach": return getApplyAttach(me, q);
            case "GetMemberType": return rows(memberTypes);
            case "GetLogistics": return getLogistics();
            case "TopicalList": return topicalList(q);
            case "TopicalHits": return topicalHits(q);
            case "GetOrdersCount": return getOrdersCount(me);
            case "GetAuditList": return getAuditList(me, q);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ endpoints

    private JSONObject sysConfig() {
        JSONObject r = ok();
        r.putAll(config);
        return r;
    }

    private JSONObject homeUrlList(Map<String, String> q) {
        String type = p(q, "type");
        JSONArray data = new JSONArray();
        for (JSONObject b : banners) {
            if (!type.equals(s(b, "type"))) continue;
            String id = s(b, "id");
            JSONObject row = pick(b, "id", "title", "createtime", "type");
            if ("200".equals(type)) {
                row.put("imgurl", img("material" + id, 1080, 1920));
                row.put("imgurl2", img("material" + id, 300, 300));
            } else if ("202".equals(type)) {
                row.put("imgurl", "");
                row.put("imgurl2", "");
            } else {
                row.put("imgurl", img("banner" + id, 750, 360));
                row.put("imgurl2", s(b, "imgurl2"));
            }
            data.add(row);
        }
        return ok(data);
    }

    private JSONObject menuList() {
        JSONArray data = new JSONArray();
        for (JSONObject m : menus) {
            JSONObject row = pick(m, "id", "name", "code", "type", "parentid", "title", "lev");
            row.put("createtime", ago(30));
            row.put("url", img("menu" + s(m, "id"), 300, 300));
            row.put("imgurl2", img("menubanner" + s(m, "id"), 750, 300));
            data.add(row);
        }
        return ok(data);
    }

    private JSONObject login(Map<String, String> q) {
        String device = p(q, "deviceid");
        JSONObject u = me(q);
        if (u == null) {
            u = new JSONObject();
            String id = id();
            u.put("userid", id);
            u.put("typeid", "1");
            u.put("username", "茶友" + id);
            u.put("mobile", "");
            u.put("userno", "");
            u.put("regionid", "");
            u.put("regions", new JSONArray());
            u.put("status", 1);
            u.put("visitcount", 0);
            u.put("jifen", 0);
            u.put("favs", new JSONArray());
            u.put("createtime", now());
            u.put("partnertime", "");
            users.add(u);
        }
        if (u.getIntValue("status") == 0) return fail("账号已被冻结，请联系业务员");
        devices.put(device, s(u, "userid"));
        JSONObject r = session(u);
        r.put("token", "token-" + s(u, "userid"));
        return r;
    }

    private JSONObject regionList(Map<String, String> q) {
        JSONArray data = new JSONArray();
        if (!regionVersion.equals(p(q, "ver"))) {
            for (JSONObject g : regions) data.add(pick(g, "id", "name", "level", "parentid", "version", "title"));
        }
        return ok(data);
    }

    private JSONObject updateMember(JSONObject me, Map<String, String> q, String field) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject u = user(p(q, "userid"));
        if (u == null) return fail("用户不存在");
        if ("status".equals(field)) u.put("status", pi(q, "status", 1));
        else u.put("nickname", p(q, "nickname"));
        return ok();
    }

    private JSONObject uploadData(Map<String, String> q) {
        String[] uids = p(q, "userid").split(";");
        String[] pids = p(q, "pid").split(";");
        String[] flags = p(q, "flag").split(";");
        for (int i = 0; i < pids.length && i < uids.length && i < flags.length; i++) {
            JSONObject u = user(uids[i]);
            if (u == null || pids[i].isEmpty()) continue;
            JSONArray favs = u.getJSONArray("favs");
            favs.remove(pids[i]);
            if ("1".equals(flags[i])) favs.add(0, pids[i]);
        }
        return ok();
    }

    private JSONObject updateSubOrders(JSONObject me, Map<String, String> q) {
        JSONObject sub = find(suborders, "id", p(q, "ordersid"));
        if (sub == null) return fail("订单不存在");
        if (sub.getIntValue("status") != 2) return fail("订单当前状态不能确认收货");
        complete(sub, now());
        return ok();
    }

    private JSONObject productsList(JSONObject me, Map<String, String> q) {
        List<JSONObject> list = new ArrayList<>();
        if (!p(q, "id").isEmpty()) {
            JSONObject p = find(products, "id", p(q, "id"));
            if (p != null) list.add(p);
        } else if ("1".equals(p(q, "fav"))) {
            if (me != null) {
                for (Object pid : me.getJSONArray("favs")) {
                    JSONObject p = find(products, "id", (String) pid);
                    if (p != null) list.add(p);
                }
            }
        } else if (!p(q, "top6").isEmpty()) {
            for (JSONObject p : products) if (p.getIntValue("flag") == 0) list.add(p);
            sort(list, "hot", true);
            if (list.size() > 6) list = new ArrayList<>(list.subList(0, 6));
        } else {
            int flag = "1".equals(p(q, "flag")) ? 1 : 0;
            String other = p(q, "other");
            String typeid = p(q, "typeid");
            String typename = p(q, "typename");
            String menucode = p(q, "menucode");
            String key = p(q, "searchkey");
            double price1 = pd(q, "price1", -1), price2 = pd(q, "price2", -1);
            for (JSONObject p : products) {
                if (p.getIntValue("flag") != flag) continue;
                if (!other.isEmpty() && !"0".equals(other) && !p.getJSONArray("other").contains(toInt(other))) continue;
                if (!typeid.isEmpty() && !typeid.equals(s(p, "typeid"))) continue;
                if (!typename.isEmpty() && !typename.equals(s(p, "typename"))) continue;
                if (!menucode.isEmpty() && !s(p, "menucode").startsWith(menucode) && !menucode.equals(s(p, "typename"))) continue;
                if (!key.isEmpty() && !(s(p, "title") + s(p, "contents") + s(p, "labels") + menuName(p)).contains(key)) continue;
                if (price1 >= 0 && p.getDoubleValue("price") < price1) continue;
                if (price2 >= 0 && p.getDoubleValue("price") > price2) continue;
                list.add(p);
            }
            String[] order = p(q, "orderby").split(" ");
            String field = "hottime".equals(order[0]) ? "hot" : "aromatime".equals(order[0]) ? "aroma" : order[0];
            if ("hot".equals(field) || "aroma".equals(field) || "price".equals(field)) {
                sort(list, field, order.length > 1 && "desc".equals(order[1]));
            }
        }
        JSONArray data = new JSONArray();
        List<JSONObject> page = page(list, q);
        for (JSONObject p : page) data.add(product(p, me));
        return ok(data, list.size());
    }

    private JSONObject userInfo(JSONObject me, Map<String, String> q) {
        if (me == null) {
            JSONObject r = fail("登录已失效，请重新登录");
            r.put("code", "1");
            return r;
        }
        if ("update".equals(p(q, "action"))) {
            String url = saveFile(p(q, "base64"));
            me.put("imgurl", url);
            JSONObject r = ok();
            r.put("imgurl", url);
            return r;
        }
        if ("1".equals(p(q, "visit"))) me.put("visitcount", me.getIntValue("visitcount") + 1);
        return session(me);
    }

    private JSONObject memberScore(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject sc : scores) if (s(sc, "userid").equals(s(me, "userid"))) list.add(sc);
        sort(list, "createtime", true);
        JSONArray data = new JSONArray();
        for (JSONObject sc : page(list, q)) data.add(pick(sc, "id", "name", "createtime", "imgurl", "score", "ordersid"));
        return ok(data, list.size());
    }

    private JSONObject userInfoRegion(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        if (find(regions, "id", p(q, "regionid")) == null) return fail("请选择有效地区");
        if (!p(q, "username").isEmpty()) me.put("username", p(q, "username"));
        me.put("regionid", p(q, "regionid"));
        JSONObject r = session(me);
        r.put("token", "token-" + s(me, "userid"));
        return r;
    }

    private JSONObject myAddressInfo(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        String action = p(q, "action");
        String uid = s(me, "userid");
        if ("query".equals(action)) {
            JSONArray data = new JSONArray();
            for (JSONObject a : addresses) {
                if (uid.equals(s(a, "userid"))) {
                    data.add(pick(a, "id", "userid", "provinceid", "province", "cityid", "city", "regionid", "region",
                            "address", "name", "mobile", "createtime", "isdefault"));
                }
            }
            return ok(data, data.size());
        }
        JSONObject a = find(addresses, "id", p(q, "id"));
        if (a != null && !uid.equals(s(a, "userid"))) return fail("地址不存在");
        if ("update".equals(action)) {
            if (a == null) {
                a = new JSONObject();
                a.put("id", id());
                a.put("userid", uid);
                a.put("isdefault", pi(q, "isdefault", 0));
                addresses.add(a);
            }
            a.put("regionid", p(q, "regionid"));
            a.put("name", p(q, "name"));
            a.put("mobile", p(q, "mobile"));
            a.put("address", p(q, "address"));
            fillAddress(a);
            for (String k : new String[]{"provinceid", "province", "cityid", "city", "region"}) {
                if (!p(q, k).isEmpty()) a.put(k, p(q, k));
            }
            return ok();
        }
        if (a == null) return fail("地址不存在");
        if ("delete".equals(action)) {
            addresses.remove(a);
            return ok();
        }
        if ("setdefault".equals(action)) {
            for (JSONObject b : addresses) if (uid.equals(s(b, "userid"))) b.put("isdefault", b == a ? 1 : 0);
            return ok();
        }
        return fail("未知操作");
    }

    private JSONObject addPartner(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject seller = user(p(q, "manager"));
        JSONObject u = user(p(q, "userid"));
        if (seller == null || !"3".equals(s(seller, "typeid"))) return fail("业务员不存在");
        if (u == null) return fail("用户不存在");
        u.put("managerid", s(seller, "userid"));
        return ok();
    }

    private JSONObject getSeller(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : sellersOf(me)) {
            if (!p(q, "userid").isEmpty() && !p(q, "userid").equals(s(u, "userid"))) continue;
            JSONObject row = pick(u, "userid", "createtime", "userno", "username", "typeid", "mobile", "imgurl", "target");
            row.put("id", s(u, "userid"));
            row.put("userstatus", "" + u.getIntValue("status"));
            row.put("regionname", regionNames(u));
            double amount = sum(yearOrders(validOrders(ordersFor(u)), 0));
            row.put("amount", plain(amount));
            row.put("amountvalue", amount);
            list.add(row);
        }
        String[] order = p(q, "orderby").split(" ");
        if (!order[0].isEmpty()) {
            sort(list, "amount".equals(order[0]) ? "amountvalue" : order[0], order.length > 1 && "desc".equals(order[1]));
        }
        return ok(list, list.size());
    }

    private JSONObject addSubOrders(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject o = find(orders, "id", p(q, "ordersid"));
        if (o == null) return fail("订单不存在");
        if (orderStatus(o) != 0) return fail("订单已受理或已取消");
        String[] pids = p(q, "productsids").split("\\|");
        String[] qtys = p(q, "quantitys").split("\\|");
        JSONArray lines = new JSONArray();
        for (int i = 0; i < pids.length; i++) {
            if (pids[i].isEmpty()) continue;
            int n = i < qtys.length ? toInt(qtys[i]) : 0;
            JSONObject ol = lineOf(o, pids[i]);
            if (ol == null) return fail("订单中没有该商品");
            if (n > remaining(o, pids[i])) return fail("受理数量超过订购数量");
            if (n <= 0) continue;
            JSONObject l = (JSONObject) ol.clone();
            l.put("quantity", n);
            lines.add(l);
        }
        if (lines.isEmpty()) return fail("请选择受理的商品数量");
        accept(o, me, p(q, "subno"), p(q, "name"), p(q, "mobile"), p(q, "address"), lines, now());
        return ok();
    }

    private JSONObject addOrders(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        if (!"2".equals(s(me, "typeid"))) return fail("只有星伙伴可以下单");
        JSONObject address = find(addresses, "id", p(q, "addressid"));
        if (address == null || !s(address, "userid").equals(s(me, "userid"))) return fail("请选择收货地址");
        int flag = pi(q, "flag", 0);
        String[] pids = p(q, "productsids").split("\\|");
        String[] qtys = p(q, "quantitys").split("\\|");
        String[] memos = p(q, "memos").split("\\|", -1);
        JSONArray lines = new JSONArray();
        for (int i = 0; i < pids.length; i++) {
            if (pids[i].isEmpty()) continue;
            JSONObject p = find(products, "id", pids[i]);
            int n = i < qtys.length ? toInt(qtys[i]) : 0;
            if (p == null || p.getIntValue("flag") != flag) return fail("商品不存在或已下架");
            if (n <= 0) return fail("商品数量不正确");
            lines.add(line(pids[i], n, i < memos.length ? memos[i] : ""));
        }
        if (lines.isEmpty()) return fail("请选择商品");
        if (flag == 1) {
            double need = 0;
            for (Object l : lines) need += ((JSONObject) l).getDoubleValue("price") * ((JSONObject) l).getIntValue("quantity");
            if (need > me.getIntValue("jifen")) return fail("积分不足");
        }
        JSONObject o = addOrder(me, lines, address, flag, now());
        o.put("remarks", p(q, "remarks"));
        return ok();
    }

    private JSONObject getSubOrdersById(Map<String, String> q) {
        JSONObject sub = find(suborders, "id", p(q, "subid"));
        if (sub == null) return fail("订单不存在");
        JSONObject o = find(orders, "id", s(sub, "ordersid"));
        JSONObject data = new JSONObject();
        data.put("id", s(sub, "id"));
        data.put("ordersid", s(sub, "ordersid"));
        data.put("status", sub.getIntValue("status"));
        data.put("statusname", statusName(sub.getIntValue("status")));
        data.put("total", money(total(sub.getJSONArray("lines"))));
        data.put("quantity", quantity(sub.getJSONArray("lines")));
        data.put("subno", s(sub, "subno"));
        data.put("createtime", s(sub, "createtime"));
        data.put("flag", o.getIntValue("flag"));
        data.put("detail", lines(sub.getJSONArray("lines"), o, null));
        JSONArray manager = new JSONArray();
        JSONObject handler = user(s(sub, "handler"));
        if (handler != null) manager.add(card(handler));
        JSONObject r = ok();
        r.put("data", data);
        r.put("manager", manager);
        return r;
    }

    private JSONObject getOrdersStat(JSONObject me) {
        if (!isStaff(me)) return fail("没有权限");
        List<JSONObject> valid = validOrders(ordersFor(me));
        JSONArray data = new JSONArray();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -5);
        for (int i = 0; i < 6; i++) {
            String ym = new SimpleDateFormat("yyyy-MM").format(c.getTime());
            double total = 0;
            int count = 0;
            for (JSONObject o : valid) {
                if (s(o, "createtime").startsWith(ym)) {
                    total += total(o.getJSONArray("lines"));
                    count++;
                }
            }
            JSONObject row = new JSONObject();
            row.put("month", (c.get(Calendar.MONTH) + 1) + "月");
            row.put("total", plain(round(total / 10000, 2)));
            row.put("count", count);
            row.put("date1", ym + "-01");
            row.put("date2", ym + "-" + c.getActualMaximum(Calendar.DAY_OF_MONTH));
            data.add(row);
            c.add(Calendar.MONTH, 1);
        }
        return ok(data);
    }

    private JSONObject getMembers(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        String typeid = p(q, "status").isEmpty() ? "1" : p(q, "status");
        String key = p(q, "searchkey");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users) {
            if (!p(q, "userid").isEmpty()) {
                if (!p(q, "userid").equals(s(u, "userid"))) continue;
            } else {
                if (!typeid.equals(s(u, "typeid")) || !serves(me, u)) continue;
                if (!key.isEmpty() && !(s(u, "username") + s(u, "mobile") + s(u, "nickname")).contains(key)) continue;
            }
            list.add(u);
        }
        sort(list, "createtime", true);
        JSONArray data = new JSONArray();
        for (JSONObject u : page(list, q)) {
            JSONObject row = pick(u, "userid", "username", "createtime", "imgurl", "nickname", "status", "mobile");
            row.put("id", s(u, "userid"));
            row.put("regionname", regionName(s(u, "regionid")));
            data.add(row);
        }
        return ok(data, list.size());
    }

    private JSONObject getOrders(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        int status = pi(q, "status", -1);
        String date1 = p(q, "date1"), date2 = p(q, "date2");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : ordersFor(me)) {
            if (status != -1 && orderStatus(o) != status) continue;
            String day = s(o, "createtime").substring(0, 10);
            if (!date1.isEmpty() && day.compareTo(date1.length() > 10 ? date1.substring(0, 10) : date1) < 0) continue;
            if (!date2.isEmpty() && day.compareTo(date2.length() > 10 ? date2.substring(0, 10) : date2) > 0) continue;
            list.add(orderRow(o));
        }
        String[] order = p(q, "orderby").split(" ");
        if (order[0].isEmpty()) sort(list, "createtime", true);
        else sort(list, "name".equals(order[0]) ? "username" : "total".equals(order[0]) ? "totalvalue" : order[0],
                order.length > 1 && "desc".equals(order[1]));
        return ok(page(list, q), list.size());
    }

    private JSONObject getMessage(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        boolean top1 = !p(q, "top1").isEmpty();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            String to = s(m, "recevier");
            if (!to.isEmpty() && !to.equals(s(me, "userid"))) continue;
            if (top1 && m.getIntValue("type") != 10) continue;
            list.add(m);
        }
        sort(list, "createtime", true);
        if (top1 && list.size() > 1) list = new ArrayList<>(list.subList(0, 1));
        JSONArray data = new JSONArray();
        for (JSONObject m : page(list, q)) {
            JSONObject row = pick(m, "id", "title", "createtime", "title2", "imgurl", "contents", "type", "pid", "typename", "recevier");
            row.put("isread", m.getJSONArray("readers").contains(s(me, "userid")) ? 1 : 0);
            data.add(row);
        }
        return ok(data, list.size());
    }

    private JSONObject updateMessageRead(JSONObject me, Map<String, String> q) {
        JSONObject m = find(messages, "id", p(q, "msgid"));
        if (me == null || m == null) return fail("消息不存在");
        if (!m.getJSONArray("readers").contains(s(me, "userid"))) m.getJSONArray("readers").add(s(me, "userid"));
        return ok();
    }

    private JSONObject updateOrdersLogistics(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject sub = find(suborders, "id", p(q, "ordersid"));
        if (sub == null) return fail("订单不存在");
        if (sub.getIntValue("status") != 1) return fail("订单已发货");
        if (p(q, "logname").isEmpty() || p(q, "logno").isEmpty()) return fail("请填写物流信息");
        ship(sub, p(q, "logname"), p(q, "logno"), now());
        return ok();
    }

    private JSONObject getOrdersStatus(Map<String, String> q) {
        String id = p(q, "ordersid");
        JSONObject o = find(orders, "id", id);
        JSONObject sub = find(suborders, "id", id);
        if (o == null && sub == null) return fail("订单不存在");
        List<JSONObject> subs = sub != null ? Collections.singletonList(sub) : subsOf(o);
        if (o == null) o = find(orders, "id", s(sub, "ordersid"));
        JSONArray status = new JSONArray();
        JSONArray address = new JSONArray();
        JSONArray logs = new JSONArray();
        String shipped = "", done = "";
        boolean allDone = !subs.isEmpty();
        for (JSONObject x : subs) {
            if (!s(x, "shiptime").isEmpty()) {
                if (shipped.isEmpty()) shipped = s(x, "shiptime");
                JSONObject l = pick(x, "logname", "logno");
                l.put("createtime", s(x, "shiptime"));
                l.put("logo", logo(s(x, "logname")));
                logs.add(l);
            }
            if (x.getIntValue("status") == 8) done = s(x, "donetime");
            else allDone = false;
        }
        if (allDone) status.add(step(8, done, "订单已完成", "已确认收货，感谢您的支持"));
        if (!shipped.isEmpty()) status.add(step(2, shipped, "订单已发货", "商品已交给物流公司，请注意查收"));
        if (!subs.isEmpty()) status.add(step(1, sub != null ? s(sub, "createtime") : s(o, "dealtime"), "订单已受理", "业务员已受理您的订单，正在备货"));
        if (o.getBooleanValue("cancelled")) status.add(step(4, s(o, "canceltime"), "订单已取消", "订单已取消"));
        status.add(step(0, s(o, "createtime"), "订单已提交", "订单已提交，等待业务员受理"));
        if (sub != null) {
            JSONObject a = pick(sub, "name", "mobile");
            a.put("fulladdress", s(sub, "address"));
            address.add(a);
        } else {
            address.add(pick(o.getJSONObject("address"), "name", "mobile", "fulladdress"));
        }
        JSONObject r = ok();
        r.put("status", status);
        r.put("address", address);
        r.put("logistics", logs);
        return r;
    }

    private JSONObject getOrdersById(JSONObject me, Map<String, String> q) {
        JSONObject o = find(orders, "id", p(q, "ordersid"));
        if (o == null) return fail("订单不存在");
        JSONObject buyer = user(s(o, "userid"));
        JSONObject row = pick(o, "id", "ordersno", "userid", "createtime", "dealtime", "remarks", "flag");
        int st = orderStatus(o);
        row.put("status", st);
        row.put("statusname", statusName(st));
        row.put("total", money(total(o.getJSONArray("lines"))));
        row.put("quantity", quantity(o.getJSONArray("lines")));
        row.put("name", s(buyer, "username"));
        JSONArray manager = new JSONArray();
        Set<String> staff = new LinkedHashSet<>();
        for (JSONObject sub : subsOf(o)) staff.add(s(sub, "handler"));
        if (staff.isEmpty() && sellerOf(buyer) != null) staff.add(s(sellerOf(buyer), "userid"));
        for (String sid : staff) if (user(sid) != null) manager.add(card(user(sid)));
        JSONArray subs = new JSONArray();
        for (JSONObject sub : subsOf(o)) {
            JSONObject x = new JSONObject();
            x.put("id", s(sub, "id"));
            x.put("status", sub.getIntValue("status"));
            x.put("statusname", statusName(sub.getIntValue("status")));
            x.put("subno", s(sub, "subno"));
            x.put("quantity", quantity(sub.getJSONArray("lines")));
            x.put("total", money(total(sub.getJSONArray("lines"))));
            x.put("detail", lines(sub.getJSONArray("lines"), o, null));
            subs.add(x);
        }
        JSONObject r = ok();
        r.put("orders", row);
        r.put("manager", manager);
        r.put("suborders", subs);
        r.put("data", lines(o.getJSONArray("lines"), o, o));
        return r;
    }

    private JSONObject cancelOrders(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        JSONObject o = find(orders, "id", p(q, "ordersid"));
        if (o == null) return fail("订单不存在");
        if (orderStatus(o) != 0) return fail("订单已受理或已取消，不能再取消");
        o.put("cancelled", true);
        o.put("canceltime", now());
        JSONObject buyer = user(s(o, "userid"));
        if (o.getIntValue("flag") == 1) {
            int points = (int) total(o.getJSONArray("lines"));
            buyer.put("jifen", buyer.getIntValue("jifen") + points);
            addScore(buyer, "积分退回（订单取消）", points, s(o, "id"), now());
        }
        boolean byStaff = isStaff(me);
        addMessage(s(buyer, "userid"), 1, byStaff ? "订单未受理" : "订单已取消", "订单号：" + s(o, "ordersno"),
                byStaff ? "您的订单" + s(o, "ordersno") + "未被受理，请联系业务员。" : "您已取消订单" + s(o, "ordersno") + "。",
                s(o, "id"), now());
        return ok();
    }

    private JSONObject getManageRegion(JSONObject me) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject r = ok();
        r.put("data", regionNames(me));
        return r;
    }

    private JSONObject applyInfo(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        JSONObject pending = null;
        for (JSONObject a : applications) {
            if (s(a, "userid").equals(s(me, "userid")) && a.getIntValue("status") == 0) pending = a;
        }
        if ("query".equals(p(q, "action"))) {
            JSONObject r = ok();
            r.put("total", pending == null ? 0 : 1);
            return r;
        }
        if (!"1".equals(s(me, "typeid"))) return fail("只有星茶友可以申请");
        if (pending != null) return fail("您已提交过申请，请等待审核");
        if (p(q, "name").isEmpty() || p(q, "mobile").isEmpty()) return fail("请填写经营主体和联系电话");
        JSONObject a = new JSONObject();
        a.put("id", id());
        a.put("userid", s(me, "userid"));
        a.put("name", p(q, "name"));
        a.put("mobile", p(q, "mobile"));
        a.put("contents", p(q, "contents"));
        a.put("regionid", s(me, "regionid"));
        a.put("address", "");
        a.put("contactno", "");
        a.put("startdate", UNSET);
        a.put("enddate", UNSET);
        a.put("typeid", "");
        a.put("status", 0);
        a.put("result", "");
        a.put("createtime", now());
        a.put("logs", new JSONArray());
        applications.add(a);
        for (JSONObject staff : users) {
            if (serves(staff, me)) {
                addMessage(s(staff, "userid"), 20, "新的星伙伴申请", s(me, "username") + "：" + p(q, "name"),
                        s(me, "username") + "申请成为星伙伴，请尽快审核。", s(a, "id"), now());
            }
        }
        return ok();
    }

    private JSONObject applyAuditInfo(JSONObject me, Map<String, String> q) {
        if (me == null) return fail("请先登录");
        if ("update".equals(p(q, "action"))) {
            if (!isStaff(me)) return fail("没有权限");
            JSONObject a = find(applications, "id", p(q, "pid"));
            if (a == null) return fail("申请不存在");
            if (a.getIntValue("status") != 0) return fail("该申请已审核");
            if (pi(q, "status", 0) == 1) {
                approve(a, me, p(q, "result").isEmpty() ? "审核通过" : p(q, "result"));
            } else {
                if (p(q, "result").isEmpty()) return fail("请填写审核意见");
                a.put("status", 3);
                a.put("result", p(q, "result"));
                log(a, me, p(q, "result"), now());
                addMessage(s(a, "userid"), 20, "申请未通过", "星伙伴申请", "您的星伙伴申请未通过：" + p(q, "result"), s(a, "id"), now());
            }
            return ok();
        }
        if (!p(q, "pid").isEmpty()) {
            JSONObject a = find(applications, "id", p(q, "pid"));
            if (a == null) return fail("申请不存在");
            JSONObject r = ok();
            r.put("data", logRows(a));
            return r;
        }
        if (q.containsKey("id")) {
            JSONObject a = p(q, "id").isEmpty() ? applicationOf(me) : find(applications, "id", p(q, "id"));
            if (a == null) return fail("资料不存在");
            JSONObject u = user(s(a, "userid"));
            JSONArray data = new JSONArray();
            data.add(applicationRow(a));
            List<JSONObject> valid = validOrders(ordersFor(u));
            int done = 0;
            for (JSONObject o : valid) if (orderStatus(o) == 8) done++;
            JSONObject parner = new JSONObject();
            parner.put("status8", "" + done);
            parner.put("amount", plain(sum(valid)));
            parner.put("jifen", "" + u.getIntValue("jifen"));
            JSONObject r = ok();
            r.put("total", 1);
            r.put("data", data);
            r.put("parner", parner);
            return r;
        }
        if (!isStaff(me)) return fail("没有权限");
        String status = p(q, "status");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : applications) {
            int st = a.getIntValue("status");
            if ("0".equals(status) && st != 0) continue;
            if ("1".equals(status) && st == 0) continue;
            if ("2".equals(status) && st != 2) continue;
            if (!serves(me, user(s(a, "userid")))) continue;
            list.add(applicationRow(a));
        }
        String[] order = p(q, "orderby").split(" ");
        if (order[0].isEmpty()) sort(list, "createtime", true);
        else sort(list, "amount".equals(order[0]) ? "amountvalue" : order[0], order.length > 1 && "desc".equals(order[1]));
        return ok(page(list, q), list.size());
    }

    private JSONObject applyAudit(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject a = find(applications, "id", p(q, "applyid"));
        if (a == null) return fail("申请不存在");
        if (find(regions, "id", p(q, "regionid")) == null) return fail("请选择有效地区");
        JSONObject type = find(memberTypes, "id", p(q, "mtype"));
        if (type == null) return fail("请选择合作类型");
        a.put("regionid", p(q, "regionid"));
        a.put("mobile", p(q, "mobile"));
        a.put("address", p(q, "address"));
        a.put("contactno", p(q, "contactno"));
        a.put("startdate", dateTime(p(q, "startdate")));
        a.put("enddate", dateTime(p(q, "enddate")));
        a.put("typeid", s(type, "id"));
        for (String attId : p(q, "attach_del").split(";")) {
            JSONObject att = find(attachments, "id", attId);
            if (att != null && s(att, "applyid").equals(s(a, "id"))) attachments.remove(att);
        }
        if ("4".equals(s(me, "typeid")) && a.getIntValue("status") != 2) {
            approve(a, me, "审核通过");
        } else if (a.getIntValue("status") != 2) {
            log(a, me, "业务员已提交合作资料，等待经理审核", now());
        }
        return ok();
    }

    private JSONObject applyAttach(JSONObject me, Map<String, String> q) {
        if (!isStaff(me)) return fail("没有权限");
        JSONObject a = find(applications, "id", p(q, "applyid"));
        if (a == null) return fail("申请不存在");
        JSONObject att = new JSONObject();
        att.put("id", id());
        att.put("applyid", s(a, "id"));
        att.put("typeid", p(q, "typeid"));
        att.put("filepath", saveFile(p(q, "base64")));
        attachments.add(att);
        return ok();
    }

    private JSONObject getApplyAttach(JSONObject me, Map<String, String> q) {
        JSONObject a = p(q, "applyid").isEmpty() ? applicationOf(me) : find(applications, "id", p(q, "applyid"));
        JSONArray data = new JSONArray();
        if (a != null) {
            for (JSONObject att : attachments) {
                if (s(att, "applyid").equals(s(a, "id"))) data.add(pick(att, "id", "typeid", "filepath"));
            }
        }
        return ok(data);
    }

    private JSONObject getLogistics() {
        JSONArray data = new JSONArray();
        for (JSONObject l : logistics) {
            JSONObject row = pick(l, "id", "name");
            row.put("logo", img("logistics" + s(l, "id"), 96, 96));
            data.add(row);
        }
        return ok(data);
    }

    private JSONObject topicalList(Map<String, String> q) {
        String type = p(q, "type");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : articles) if (type.isEmpty() || type.equals(s(a, "type"))) list.add(a);
        sort(list, "createtime", true);
        JSONArray data = new JSONArray();
        for (JSONObject a : page(list, q)) {
            JSONObject row = pick(a, "id", "title", "summary", "createtime", "type");
            boolean wide = "4".equals(s(a, "type"));
            row.put("width", wide ? 750 : 240);
            row.put("height", wide ? 400 : 180);
            row.put("imgurl", img("article" + s(a, "id"), row.getIntValue("width"), row.getIntValue("height")));
            row.put("url", "http://app.teashop.example/page/article/" + s(a, "id"));
            data.add(row);
        }
        return ok(data, list.size());
    }

    private JSONObject topicalHits(Map<String, String> q) {
        JSONObject a = find(articles, "id", p(q, "id"));
        if (a == null) return fail("文章不存在");
        a.put("hits", a.getIntValue("hits") + 1);
        return ok();
    }

    private JSONObject getOrdersCount(JSONObject me) {
        if (me == null) return fail("请先登录");
        String year = now().substring(0, 4), month = now().substring(0, 7);
        List<JSONObject> all = ordersFor(me);
        List<JSONObject> valid = validOrders(all);
        double thisYear = sum(yearOrders(valid, 0));
        double lastYear = sum(yearOrders(valid, 1));
        List<JSONObject> partners = new ArrayList<>(), friends = new ArrayList<>(), sellers = sellersOf(me);
        int friendTotal = 0, audit = 0;
        for (JSONObject u : users) {
            if ("1".equals(s(u, "typeid"))) friendTotal++;
            if (!serves(me, u)) continue;
            if ("2".equals(s(u, "typeid"))) partners.add(u);
            if ("1".equals(s(u, "typeid"))) friends.add(u);
        }
        for (JSONObject a : applications) if (a.getIntValue("status") == 0 && serves(me, user(s(a, "userid")))) audit++;
        int[] byStatus = new int[9];
        for (JSONObject o : all) byStatus[orderStatus(o)]++;
        int target = me.getIntValue("target");
        double yeji = round(thisYear / 10000, 2);
        JSONObject r = ok();
        r.put("jifen", "" + me.getIntValue("jifen"));
        r.put("status", byStatus[1] + byStatus[2]);
        r.put("status0", byStatus[0]);
        r.put("status1", byStatus[1]);
        r.put("status2", byStatus[2]);
        r.put("audit", audit);
        r.put("parner", partners.size());
        r.put("friend", friends.size());
        r.put("seller", sellers.size());
        r.put("friendtotal", friendTotal);
        r.put("friend_100", friendTotal == 0 ? 0 : Math.round(friends.size() * 100.0 / friendTotal));
        int members = partners.size() + friends.size();
        r.put("parner2", members == 0 ? 0 : Math.round(partners.size() * 100.0 / members));
        r.put("parner_100", r.get("parner2"));
        r.put("parner_year", countSince(partners, "partnertime", year));
        r.put("parner_month", countSince(partners, "partnertime", month));
        r.put("seller_year", countSince(sellers, "createtime", year));
        r.put("seller_month", countSince(sellers, "createtime", month));
        int reached = 0;
        for (JSONObject sl : sellers) {
            if (sum(yearOrders(validOrders(ordersFor(sl)), 0)) >= sl.getIntValue("target") * 10000.0) reached++;
        }
        r.put("seller2", sellers.isEmpty() ? 0 : Math.round(reached * 100.0 / sellers.size()));
        r.put("seller_100", r.get("seller2"));
        r.put("yeji", yeji);
        r.put("target", target);
        r.put("yeji_100", target == 0 ? 0 : round(yeji * 100 / target, 1));
        r.put("yeji_last", round(lastYear / 10000, 2));
        r.put("yeji_last_100", lastYear == 0 ? 0 : round((thisYear - lastYear) * 100 / lastYear, 1));
        double total = sum(valid);
        r.put("orderscount", valid.size());
        r.put("orderstotal", Math.round(total));
        r.put("orderstotal2", valid.isEmpty() ? 0 : Math.round(total / valid.size()));
        r.put("ordersallcount", all.size());
        r.put("seller_avg_ordermoney", sellers.isEmpty() ? 0 : Math.round(total / sellers.size()));
        r.put("seller_avg_ordercount", sellers.isEmpty() ? 0 : valid.size() / sellers.size());
        return r;
    }

    private JSONObject getAuditList(JSONObject me, Map<String, String> q) {
        JSONObject a = p(q, "applyid").isEmpty() ? applicationOf(me) : find(applications, "id", p(q, "applyid"));
        JSONObject r = ok();
        r.put("data", a == null ? new JSONArray() : logRows(a));
        return r;
    }

    // ------------------------------------------------------------------ pages

    /** HTML for /App/Agreement, /App/Statement and /page/article|product/&lt;id&gt;; null if unknown. */
    public String page(String path) {
        String title, body;
        if (path.equals("/App/Agreement")) {
            title = "使用协议";
            body = "<p>欢迎使用本应用。使用本应用即表示您同意遵守本协议的各项条款。</p><p>本应用提供茶叶商品浏览、下单与会员服务。</p>";
        } else if (path.equals("/App/Statement")) {
            title = "用户声明";
            body = "<p>我们重视您的隐私，仅在提供服务所必需的范围内使用您的信息。</p>";
        } else if (path.startsWith("/page/article/") && find(articles, "id", path.substring(14)) != null) {
            JSONObject a = find(articles, "id", path.substring(14));
            title = s(a, "title");
            body = "<p>" + s(a, "createtime") + "</p><p>" + s(a, "summary") + "</p><img src=\"" + img("article" + s(a, "id"), 750, 400) + "\" width=\"100%\">";
        } else if (path.startsWith("/page/product/") && find(products, "id", path.substring(14)) != null) {
            JSONObject p = find(products, "id", path.substring(14));
            title = s(p, "title");
            body = "<p>￥" + plain(p.getDoubleValue("price")) + "</p><p>" + s(p, "contents") + "</p><img src=\"" + img("p" + s(p, "id"), 400, 400) + "\" width=\"100%\">";
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    // ------------------------------------------------------------------ order steps

    private JSONObject addOrder(JSONObject u, JSONArray lines, JSONObject address, int flag, String time) {
        JSONObject o = new JSONObject();
        String id = id();
        o.put("id", id);
        o.put("ordersno", "D" + time.substring(0, 10).replace("-", "") + id);
        o.put("userid", s(u, "userid"));
        o.put("flag", flag);
        o.put("lines", lines);
        o.put("address", (JSONObject) address.clone());
        o.put("remarks", "");
        o.put("createtime", time);
        o.put("dealtime", UNSET);
        o.put("cancelled", false);
        orders.add(o);
        if (flag == 1) {
            int points = (int) total(lines);
            u.put("jifen", u.getIntValue("jifen") - points);
            addScore(u, "积分兑换", -points, id, time);
        }
        addMessage(s(u, "userid"), 1, "订单已提交", "订单号：" + s(o, "ordersno"), "您的订单已提交，等待业务员受理。", id, time);
        JSONObject seller = sellerOf(u);
        if (seller != null) {
            addMessage(s(seller, "userid"), 1, "新订单待受理", s(u, "username") + "：" + s(o, "ordersno"),
                    s(u, "username") + "提交了新订单，请尽快受理。", id, time);
        }
        return o;
    }

    private JSONObject accept(JSONObject o, JSONObject staff, String subno, String name, String mobile, String address,
                              JSONArray lines, String time) {
        JSONObject sub = new JSONObject();
        String id = id();
        sub.put("id", id);
        sub.put("ordersid", s(o, "id"));
        sub.put("subno", subno.isEmpty() ? "S" + time.substring(0, 10).replace("-", "") + id : subno);
        sub.put("name", name);
        sub.put("mobile", mobile);
        sub.put("address", address);
        sub.put("lines", lines);
        sub.put("status", 1);
        sub.put("handler", s(staff, "userid"));
        sub.put("createtime", time);
        sub.put("shiptime", "");
        sub.put("donetime", "");
        sub.put("logname", "");
        sub.put("logno", "");
        suborders.add(sub);
        if (UNSET.equals(s(o, "dealtime"))) o.put("dealtime", time);
        addMessage(s(o, "userid"), 2, "订单已受理", "订单号：" + s(sub, "subno"), s(staff, "username") + "已受理您的订单，正在备货。", id, time);
        return sub;
    }

    private void ship(JSONObject sub, String logname, String logno, String time) {
        sub.put("status", 2);
        sub.put("logname", logname);
        sub.put("logno", logno);
        sub.put("shiptime", time);
        JSONObject o = find(orders, "id", s(sub, "ordersid"));
        addMessage(s(o, "userid"), 2, "订单已发货", logname + " " + logno, "您的订单" + s(sub, "subno") + "已发货，" + logname + "运单号" + logno + "。", s(sub, "id"), time);
    }

    private void complete(JSONObject sub, String time) {
        sub.put("status", 8);
        sub.put("donetime", time);
        JSONObject o = find(orders, "id", s(sub, "ordersid"));
        JSONObject u = user(s(o, "userid"));
        for (Object l : sub.getJSONArray("lines")) {
            JSONObject p = find(products, "id", ((JSONObject) l).getString("id"));
            if (p != null) p.put("hot", p.getIntValue("hot") + ((JSONObject) l).getIntValue("quantity"));
        }
        if (o.getIntValue("flag") == 0) {
            int points = (int) total(sub.getJSONArray("lines"));
            u.put("jifen", u.getIntValue("jifen") + points);
            addScore(u, "订单完成获得积分", points, s(sub, "id"), time);
        }
        JSONObject handler = user(s(sub, "handler"));
        if (handler != null) {
            addMessage(s(handler, "userid"), 2, "订单已完成", "订单号：" + s(sub, "subno"), s(u, "username") + "已确认收货。", s(sub, "id"), time);
        }
    }

    private void approve(JSONObject a, JSONObject staff, String memo) {
        JSONObject u = user(s(a, "userid"));
        a.put("status", 2);
        a.put("result", memo);
        log(a, staff, memo, now());
        u.put("typeid", "2");
        u.put("partnertime", now());
        u.put("regionid", s(a, "regionid"));
        if (s(u, "managerid").isEmpty() && sellerOf(u) != null) u.put("managerid", s(sellerOf(u), "userid"));
        addMessage(s(u, "userid"), 20, "申请已通过", "星伙伴申请", "恭喜您成为星伙伴，请重新登录。", s(a, "id"), now());
    }

    // ------------------------------------------------------------------ rows

    private JSONObject session(JSONObject u) {
        JSONObject data = pick(u, "userid", "typeid", "username", "userno", "imgurl", "mobile", "regionid", "visitcount");
        data.put("typename", typeName(s(u, "typeid")));
        data.put("username2", s(u, "nickname").isEmpty() ? s(u, "username") : s(u, "nickname"));
        data.put("regionname", regionName(s(u, "regionid")));
        JSONObject region = find(regions, "id", s(u, "regionid"));
        data.put("fullregionname", region == null ? "" : s(region, "title"));
        JSONObject r = ok();
        r.put("data", data);
        JSONObject manager = "4".equals(s(u, "typeid")) ? null
                : "3".equals(s(u, "typeid")) ? user(s(u, "managerid")) : sellerOf(u);
        if (manager != null) r.put("manager", card(manager));
        return r;
    }

    private JSONObject card(JSONObject staff) {
        JSONObject c = pick(staff, "username", "userid", "userno", "mobile", "imgurl", "regionid");
        c.put("id", s(staff, "userid"));
        c.put("typename", typeName(s(staff, "typeid")));
        return c;
    }

    private JSONObject product(JSONObject p, JSONObject me) {
        String id = s(p, "id");
        JSONObject r = pick(p, "id", "title", "createtime", "price", "price2", "contents", "menucode", "typeid",
                "typename", "typename2", "recommend", "level", "standard", "barcode", "itemno", "flag");
        r.put("menuname", menuName(p));
        r.put("imgurl", img("p" + id, 400, 400));
        r.put("imgurl2", img("p" + id + "d1", 750, 1000) + ";" + img("p" + id + "d2", 750, 600));
        r.put("imgurl2wh", "750*1000;750*600");
        r.put("imgurl3", img("p" + id + "c1", 750, 720) + ";" + img("p" + id + "c2", 750, 720) + ";" + img("p" + id + "c3", 750, 720));
        StringBuilder files = new StringBuilder();
        for (String label : s(p, "labels").split(";")) {
            if (!label.isEmpty()) files.append(img("label" + Integer.toHexString(label.hashCode()), 48, 48)).append(';');
        }
        r.put("labelname", s(p, "labels"));
        r.put("labelfiles", files.toString());
        r.put("labelname2", "外包装;茶汤");
        r.put("labelfiles2", img("p" + id + "s1", 200, 200) + ";" + img("p" + id + "s2", 200, 200));
        r.put("favcount", me != null && me.getJSONArray("favs").contains(id) ? 1 : 0);
        r.put("quantity", 0);
        r.put("quantity2", 0);
        r.put("total", "");
        r.put("memo", "");
        r.put("shareurl", "http://app.teashop.example/page/product/" + id);
        return r;
    }

    /** An order line as stored: product id, quantity, memo and the prices at order time. */
    private JSONObject line(String pid, int quantity, String memo) {
        JSONObject p = find(products, "id", pid);
        JSONObject l = new JSONObject();
        l.put("id", pid);
        l.put("quantity", quantity);
        l.put("memo", memo == null ? "" : memo.replace("|", ""));
        l.put("price", p == null ? 0 : p.getDoubleValue("price"));
        l.put("price2", p == null ? 0 : p.getDoubleValue("price2"));
        return l;
    }

    /** Lines rendered as products; with an order given as `remainingOf`, quantity2 is what is left to accept. */
    private JSONArray lines(JSONArray lines, JSONObject o, JSONObject remainingOf) {
        JSONArray out = new JSONArray();
        for (Object x : lines) {
            JSONObject l = (JSONObject) x;
            JSONObject p = find(products, "id", l.getString("id"));
            JSONObject r = p == null ? new JSONObject() : product(p, null);
            r.put("id", l.getString("id"));
            r.put("quantity", l.getIntValue("quantity"));
            r.put("quantity2", remainingOf == null ? l.getIntValue("quantity") : remaining(remainingOf, l.getString("id")));
            r.put("memo", l.getString("memo"));
            r.put("price", l.getDoubleValue("price"));
            r.put("price2", l.getDoubleValue("price2"));
            r.put("total", money(l.getDoubleValue("price") * l.getIntValue("quantity")));
            r.put("flag", o.getIntValue("flag"));
            out.add(r);
        }
        return out;
    }

    private JSONObject orderRow(JSONObject o) {
        JSONObject buyer = user(s(o, "userid"));
        JSONObject r = pick(o, "id", "userid", "ordersno", "remarks", "createtime", "flag");
        int st = orderStatus(o);
        double total = total(o.getJSONArray("lines"));
        r.put("status", st);
        r.put("statusname", statusName(st));
        r.put("quantity", quantity(o.getJSONArray("lines")));
        r.put("amount", money(total));
        r.put("shipping", "0.00");
        r.put("total", money(total));
        r.put("totalvalue", total);
        r.put("username", s(buyer, "username"));
        r.put("addressid", pick(o.getJSONObject("address"), "id", "name", "mobile", "province", "city", "region", "fulladdress"));
        r.put("imgurl", s(buyer, "imgurl"));
        JSONArray subs = new JSONArray();
        for (JSONObject sub : subsOf(o)) {
            if (sub.getIntValue("status") != 1) continue;
            StringBuilder text = new StringBuilder("订单号：" + s(sub, "subno"));
            for (Object l : sub.getJSONArray("lines")) {
                JSONObject p = find(products, "id", ((JSONObject) l).getString("id"));
                text.append('\n').append(p == null ? "" : s(p, "title")).append(" x").append(((JSONObject) l).getIntValue("quantity"));
            }
            JSONObject x = new JSONObject();
            x.put("text", text.toString());
            x.put("subid", s(sub, "id"));
            subs.add(x);
        }
        r.put("suborders", subs);
        JSONArray items = new JSONArray();
        for (Object x : lines(o.getJSONArray("lines"), o, null)) items.add(x);
        r.put("items", items);
        return r;
    }

    private JSONObject applicationRow(JSONObject a) {
        JSONObject u = user(s(a, "userid"));
        JSONObject r = pick(a, "id", "userid", "name", "mobile", "contents", "createtime", "result", "status",
                "regionid", "address", "contactno", "startdate", "enddate", "typeid");
        r.put("statusname", a.getIntValue("status") == 2 ? "审核通过" : a.getIntValue("status") == 3 ? "未通过" : "待审核");
        JSONObject type = find(memberTypes, "id", s(a, "typeid"));
        r.put("typename", type == null ? "" : s(type, "name"));
        r.put("regionname", regionName(s(a, "regionid")));
        r.put("username", s(u, "username"));
        r.put("nickname", s(u, "nickname"));
        r.put("imgurl", s(u, "imgurl"));
        r.put("userstatus", u.getIntValue("status"));
        double amount = sum(validOrders(ordersFor(u)));
        r.put("amount", plain(amount));
        r.put("amountvalue", amount);
        JSONObject seller = user(s(u, "managerid"));
        r.put("managerid", seller == null ? "" : s(seller, "userid"));
        r.put("managername", seller == null ? "" : s(seller, "username"));
        return r;
    }

    private JSONArray logRows(JSONObject a) {
        JSONArray rows = new JSONArray();
        for (Object x : a.getJSONArray("logs")) rows.add(0, x);
        return rows;
    }

    private void log(JSONObject a, JSONObject staff, String memo, String time) {
        JSONObject l = new JSONObject();
        l.put("id", id());
        l.put("userid", s(staff, "userid"));
        l.put("username", s(staff, "username"));
        l.put("memo", memo);
        l.put("statusname", a.getIntValue("status") == 2 ? "审核通过" : a.getIntValue("status") == 3 ? "未通过" : "待审核");
        l.put("createtime", time);
        a.getJSONArray("logs").add(l);
    }

    private JSONObject step(int status, String time, String title, String contents) {
        JSONObject r = new JSONObject();
        r.put("status", status);
        r.put("createtime", time);
        r.put("title", title);
        r.put("contents", contents);
        return r;
    }

    private void addMessage(String to, int type, String title, String title2, String contents, String pid, String time) {
        JSONObject m = new JSONObject();
        m.put("id", id());
        m.put("recevier", to);
        m.put("type", type);
        m.put("typename", type == 10 ? "系统公告" : type == 20 ? "审核消息" : "订单消息");
        m.put("title", title);
        m.put("title2", title2);
        m.put("contents", contents);
        m.put("pid", pid);
        m.put("imgurl", img("message" + type, 96, 96));
        m.put("createtime", time);
        m.put("readers", new JSONArray());
        messages.add(m);
    }

    private void addScore(JSONObject u, String name, int score, String ordersid, String time) {
        JSONObject sc = new JSONObject();
        sc.put("id", id());
        sc.put("userid", s(u, "userid"));
        sc.put("name", name);
        sc.put("score", score);
        sc.put("ordersid", ordersid);
        sc.put("imgurl", img(score > 0 ? "scoreplus" : "scoreminus", 96, 96));
        sc.put("createtime", time);
        scores.add(sc);
    }

    private void fillAddress(JSONObject a) {
        JSONObject district = find(regions, "id", s(a, "regionid"));
        JSONObject city = district == null ? null : find(regions, "id", s(district, "parentid"));
        JSONObject province = city == null ? null : find(regions, "id", s(city, "parentid"));
        a.put("region", district == null ? "" : s(district, "name"));
        a.put("cityid", city == null ? "" : s(city, "id"));
        a.put("city", city == null ? "" : s(city, "name"));
        a.put("provinceid", province == null ? "" : s(province, "id"));
        a.put("province", province == null ? "" : s(province, "name"));
        a.put("fulladdress", s(a, "province") + s(a, "city") + s(a, "region") + s(a, "address"));
        if (!a.containsKey("createtime")) a.put("createtime", now());
    }

    // ------------------------------------------------------------------ users and scope

    /** The account of the request's deviceid: bound at login, or a seeded "device" (exact or "&lt;device&gt;-&lt;release&gt;"). */
    public JSONObject me(Map<String, String> q) {
        String device = p(q, "deviceid");
        if (devices.containsKey(device)) return user(devices.get(device));
        for (JSONObject u : users) {
            String d = s(u, "device");
            if (!d.isEmpty() && (device.equals(d) || device.startsWith(d + "-"))) return u;
        }
        return null;
    }

    public JSONObject user(String userid) {
        return find(users, "userid", userid);
    }

    private boolean isStaff(JSONObject u) {
        return u != null && ("3".equals(s(u, "typeid")) || "4".equals(s(u, "typeid")));
    }

    private boolean covers(JSONObject staff, String regionid) {
        JSONArray own = staff.getJSONArray("regions");
        for (JSONObject r = find(regions, "id", regionid); r != null; r = find(regions, "id", s(r, "parentid"))) {
            if (own.contains(s(r, "id"))) return true;
        }
        return false;
    }

    /** Whether a seller (his own partners, or unassigned users of his regions) or a manager (his regions) looks after u. */
    private boolean serves(JSONObject staff, JSONObject u) {
        if (staff == null || u == null || staff == u) return false;
        if ("3".equals(s(staff, "typeid"))) {
            return s(u, "managerid").equals(s(staff, "userid"))
                    || (s(u, "managerid").isEmpty() && covers(staff, s(u, "regionid")));
        }
        if ("4".equals(s(staff, "typeid"))) {
            JSONObject seller = user(s(u, "managerid"));
            return covers(staff, s(u, "regionid")) || (seller != null && s(seller, "managerid").equals(s(staff, "userid")));
        }
        return false;
    }

    private JSONObject sellerOf(JSONObject u) {
        JSONObject seller = user(s(u, "managerid"));
        if (seller != null && "3".equals(s(seller, "typeid"))) return seller;
        for (JSONObject x : users) {
            if ("3".equals(s(x, "typeid")) && covers(x, s(u, "regionid"))) return x;
        }
        return null;
    }

    private List<JSONObject> sellersOf(JSONObject manager) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users) {
            if ("3".equals(s(u, "typeid")) && (s(u, "managerid").equals(s(manager, "userid")) || serves(manager, u))) list.add(u);
        }
        return list;
    }

    private JSONObject applicationOf(JSONObject me) {
        JSONObject found = null;
        if (me != null) for (JSONObject a : applications) if (s(a, "userid").equals(s(me, "userid"))) found = a;
        return found;
    }

    private List<JSONObject> ordersFor(JSONObject me) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders) {
            JSONObject buyer = user(s(o, "userid"));
            if (buyer == me || serves(me, buyer)) list.add(o);
        }
        return list;
    }

    private List<JSONObject> validOrders(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) if (!o.getBooleanValue("cancelled") && o.getIntValue("flag") == 0) out.add(o);
        return out;
    }

    /** Orders of this year (yearsBack 0) or of last year up to today's date (yearsBack 1). */
    private List<JSONObject> yearOrders(List<JSONObject> list, int yearsBack) {
        String now = now();
        String year = "" + (Integer.parseInt(now.substring(0, 4)) - yearsBack);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            String t = s(o, "createtime");
            if (t.startsWith(year) && t.substring(5).compareTo(now.substring(5)) <= 0) out.add(o);
        }
        return out;
    }

    private int countSince(List<JSONObject> list, String field, String prefix) {
        int n = 0;
        for (JSONObject u : list) if (s(u, field).startsWith(prefix)) n++;
        return n;
    }

    private List<JSONObject> subsOf(JSONObject o) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject sub : suborders) if (s(sub, "ordersid").equals(s(o, "id"))) list.add(sub);
        return list;
    }

    private int orderStatus(JSONObject o) {
        if (o.getBooleanValue("cancelled")) return 4;
        int st = 99;
        for (JSONObject sub : subsOf(o)) st = Math.min(st, sub.getIntValue("status"));
        return st == 99 ? 0 : st;
    }

    private JSONObject lineOf(JSONObject o, String pid) {
        for (Object l : o.getJSONArray("lines")) if (pid.equals(((JSONObject) l).getString("id"))) return (JSONObject) l;
        return null;
    }

    private int remaining(JSONObject o, String pid) {
        JSONObject l = lineOf(o, pid);
        int n = l == null ? 0 : l.getIntValue("quantity");
        for (JSONObject sub : subsOf(o)) {
            for (Object x : sub.getJSONArray("lines")) if (pid.equals(((JSONObject) x).getString("id"))) n -= ((JSONObject) x).getIntValue("quantity");
        }
        return n;
    }

    private double sum(List<JSONObject> list) {
        double t = 0;
        for (JSONObject o : list) t += total(o.getJSONArray("lines"));
        return t;
    }

    private static double total(JSONArray lines) {
        double t = 0;
        for (Object l : lines) t += ((JSONObject) l).getDoubleValue("price") * ((JSONObject) l).getIntValue("quantity");
        return t;
    }

    private static int quantity(JSONArray lines) {
        int n = 0;
        for (Object l : lines) n += ((JSONObject) l).getIntValue("quantity");
        return n;
    }

    private static String statusName(int status) {
        switch (status) {
            case 0: return "待受理";
            case 1: return "待发货";
            case 2: return "已发货";
            case 4: return "已取消";
            case 8: return "已完成";
            default: return "";
        }
    }

    private static String typeName(String typeid) {
        switch (typeid) {
            case "1": return "星茶友";
            case "2": return "星伙伴";
            case "3": return "业务员";
            case "4": return "区域经理";
            default: return "";
        }
    }

    private String regionName(String id) {
        JSONObject r = find(regions, "id", id);
        return r == null ? "" : s(r, "name");
    }

    private String regionNames(JSONObject staff) {
        StringBuilder b = new StringBuilder();
        for (Object id : staff.getJSONArray("regions")) {
            JSONObject r = find(regions, "id", (String) id);
            if (r != null) b.append(b.length() == 0 ? "" : "、").append(s(r, "title"));
        }
        return b.toString();
    }

    private String menuName(JSONObject p) {
        JSONObject m = find(menus, "code", s(p, "menucode"));
        return m == null ? s(p, "typename") : s(m, "name");
    }

    private String logo(String logname) {
        JSONObject l = find(logistics, "name", logname);
        return img("logistics" + (l == null ? "0" : s(l, "id")), 96, 96);
    }

    private String saveFile(String base64) {
        String name = id() + ".jpg";
        files.put(name, Base64.getMimeDecoder().decode(base64));
        return BASE + "/upload/" + name;
    }

    // ------------------------------------------------------------------ helpers

    private String id() {
        return "" + (nextId++);
    }

    static String img(String key, int w, int h) {
        return BASE + "/img/" + key + "_" + w + "x" + h + ".png";
    }

    static JSONObject ok() {
        JSONObject r = new JSONObject();
        r.put("code", "0");
        r.put("text", "");
        return r;
    }

    static JSONObject ok(Object data) {
        JSONObject r = ok();
        r.put("data", data);
        return r;
    }

    static JSONObject ok(Object data, int total) {
        JSONObject r = ok(data);
        r.put("total", total);
        return r;
    }

    static JSONObject fail(String text) {
        JSONObject r = new JSONObject();
        r.put("code", "2");
        r.put("text", text);
        return r;
    }

    private static JSONObject rows(List<JSONObject> list) {
        JSONObject r = ok();
        r.put("data", list);
        return r;
    }

    private static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        if (a != null) for (Object o : a) out.add((JSONObject) o);
        return out;
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject o : list) if (value.equals(o.getString(key))) return o;
        return null;
    }

    /** A copy of the given keys, "" for missing ones. */
    private static JSONObject pick(JSONObject o, String... keys) {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.get(k) == null ? "" : o.get(k));
        return r;
    }

    private static List<JSONObject> page(List<JSONObject> list, Map<String, String> q) {
        int index = Math.max(1, pi(q, "pageindex", 1));
        int size = pi(q, "pagesize", 0);
        if (size <= 0) return list;
        int from = Math.min(list.size(), (index - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static void sort(List<JSONObject> list, final String key, final boolean desc) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                Object x = a.get(key), y = b.get(key);
                int c;
                if (x instanceof Number && y instanceof Number) {
                    c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                } else {
                    c = String.valueOf(x == null ? "" : x).compareTo(String.valueOf(y == null ? "" : y));
                }
                return desc ? -c : c;
            }
        });
    }

    static String s(JSONObject o, String key) {
        if (o == null) return "";
        String v = o.getString(key);
        return v == null ? "" : v;
    }

    static String p(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v.trim();
    }

    static int pi(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(p(q, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double pd(Map<String, String> q, String key, double def) {
        try {
            return Double.parseDouble(p(q, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int toInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    /** 12.0 → "12", 12.5 → "12.5". */
    static String plain(double v) {
        return v == Math.rint(v) ? "" + (long) v : "" + round(v, 2);
    }

    private static String dateTime(String date) {
        return date.isEmpty() ? UNSET : date.length() == 10 ? date + " 00:00:00" : date;
    }

    static String now() {
        return fmt(System.currentTimeMillis());
    }

    static String ago(int days) {
        return fmt(System.currentTimeMillis() - days * 86400000L);
    }

    static String fmt(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
