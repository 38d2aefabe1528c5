/*
 * Keeps the signed-in user's profile in one process-wide object, with each field cached in memory
 * and mirrored to WYUtils storage under a key equal to the field's name. A getter returns the
 * cached value and, while that is empty, loads it from storage, so values written by the setters
 * come back on first read after a restart. saveUserInfo fills every field from the "data" object
 * of a JSON reply and hands the reply to ManagerService for its database. clear empties every
 * field, so the user then reads as a tourist.
 */
package com.elrifen.app.application;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.entitys.ManagerEntity;
import com.elrifen.app.service.ManagerService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

public class UserSessionInfo {
    private static UserSessionInfo instance = null;
    /**
     * Fields start as "" rather than null, so TextUtils.isEmpty in the getters treats a never-set
     * field and a cleared field the same way and falls through to storage.
     */
    private String token = "";
    private String userid = "";
    private String typeid = "";
    private String typename = "";
    private String username = "";
    private String username2 = "";
    private String regionid = "";
    private String imgurl = "";
    private String mobile = "";
    private String regionname = "";
    /**
     * A value of 0 also means "not loaded yet", so getVisitcount reloads from storage whenever the
     * count is 0.
     */
    private int visitcount = 0;
    private String userno = "";
    private String fullregionname = "";

    private UserSessionInfo() {
    }

    public static UserSessionInfo getInstance() {
        if (instance == null) {
            instance = new UserSessionInfo();
        }
        return instance;
    }

    /**
     * The getters below share one pattern: an empty cached value triggers a read from WYUtils
     * under the same key, and the result is cached. If that read also gives an empty value, the
     * next call reads storage again.
     */
    public String getRegionid() {
        if (TextUtils.isEmpty(regionid)) {
            regionid = WYUtils.getValue("regionid");
        }
        return regionid;
    }

    /**
     * Writes memory and storage together so they stay in step; every setter below does the same
     * except setMobile.
     */
    public void setRegionid(String regionid) {
        this.regionid = regionid;
        WYUtils.setValue("regionid", regionid);
    }

    public String getRegionname() {
        if (TextUtils.isEmpty(regionname)) {
            regionname = WYUtils.getValue("regionname");
        }
        return regionname;
    }

    public void setRegionname(String regionname) {
        this.regionname = regionname;
        WYUtils.setValue("regionname", regionname);
    }

    public String getFullRegionname() {
        if (TextUtils.isEmpty(fullregionname)) {
            fullregionname = WYUtils.getValue("fullregionname");
        }
        return fullregionname;
    }

    public void setFullRegionname(String fullregionname) {
        this.fullregionname = fullregionname;
        WYUtils.setValue("fullregionname", fullregionname);
    }

    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = WYUtils.getValue("token");
        }
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        WYUtils.setValue("token", token);
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userid)) {
            userid = WYUtils.getValue("userid");
        }
        return userid;
    }

    public void setUserId(String userid) {
        this.userid = userid;
        WYUtils.setValue("userid", userid);
    }

    /**
     * Falls back to "0" when neither memory nor storage has a type id. Example: after clear()
     * stores "" for "typeid", a call finds memory empty; if storage also gives nothing, "0" is
     * cached in memory only, so isTourist() is true while storage keeps "".
     */
    public String getTypeId() {
        if (TextUtils.isEmpty(typeid)) {
            typeid = WYUtils.getValue("typeid");
        }
        if (TextUtils.isEmpty(typeid)) {
            typeid = "0";
        }
        return typeid; //默认为游客
    }

    public void setTypeId(String typeid) {
        this.typeid = typeid;
        WYUtils.setValue("typeid", typeid);
    }

    public String getTypeName() {
        if (TextUtils.isEmpty(typename)) {
            typename = WYUtils.getValue("typename");
        }
        return typename;
    }

    public void setTypeName(String typename) {
        this.typename = typename;
        WYUtils.setValue("typename", typename);
    }

    public String getUserno() {
        if (TextUtils.isEmpty(userno)) {
            userno = WYUtils.getValue("userno");
        }
        return userno;
    }

    public void setUserno(String userno) {
        this.userno = userno;
        WYUtils.setValue("userno", userno);
    }

    /**
     * Each check compares the type id with one fixed code from "0" to "4". All of them go through
     * getTypeId, so a missing id counts as "0".
     */
    public boolean isTourist(){
        return "0".equals(getTypeId());
    }

    public boolean isFriend(){
        return "1".equals(getTypeId());
    }
    public boolean isPartner(){
        return "2".equals(getTypeId());
    }
    public boolean isSeller(){
        return "3".equals(getTypeId());
    }
    public boolean isManager(){
        return "4".equals(getTypeId());
    }


    public String getUserName() {
        if (TextUtils.isEmpty(username)) {
            username = WYUtils.getValue("username");
        }
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
        WYUtils.setValue("username", username);
    }

    public String getUserName2() {
        if (TextUtils.isEmpty(username2)) {
            username2 = WYUtils.getValue("username2");
        }
        return username2;
    }

    public void setUserName2(String username2) {
        this.username2 = username2;
        WYUtils.setValue("username2", username2);
    }

    public String getImgurl() {
        if (TextUtils.isEmpty(imgurl)) {
            imgurl = WYUtils.getValue("imgurl");
        }
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
        WYUtils.setValue("imgurl", imgurl);
    }

    /**
     * Unlike the other fields, mobile lives only in memory: it is never saved to or loaded from
     * WYUtils, so it is empty again after the process restarts.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * If storage holds no number, Integer.valueOf throws, the catch leaves the count at 0, and the
     * next call tries again. Example: a stored "5" gives 5, which is then cached.
     */
    public int getVisitcount() {
        if (visitcount == 0) {
            try {
                visitcount = Integer.valueOf(WYUtils.getValue("visitcount"));
            } catch (Exception ex) {

            }
        }
        return visitcount;
    }

    public void setVisitcount(int visitcount) {
        this.visitcount = visitcount;
        WYUtils.setValue("visitcount", visitcount + "");
    }


    /**
     * Parses result, then parses its "data" entry as a second JSON object, because
     * JSONHelper.getString returns that entry as text. Each field is then copied through its
     * setter, which also persists it; the token is not set here. The manager step runs last inside
     * try/catch, so a failure there leaves the profile fields already saved.
     */
    public void saveUserInfo(String result) {
        JSONObject resultObj = JSON.parseObject(result);
        JSONObject dataObj = JSON.parseObject(JSONHelper.getString(resultObj, "data"));

        UserSessionInfo sessionInfo = UserSessionInfo.getInstance();

        sessionInfo.setUserId(JSONHelper.getString(dataObj, "userid"));
        sessionInfo.setTypeId(JSONHelper.getString(dataObj, "typeid"));
        sessionInfo.setTypeName(JSONHelper.getString(dataObj, "typename"));
        sessionInfo.setUserName(JSONHelper.getString(dataObj, "username"));
        sessionInfo.setUserName2(JSONHelper.getString(dataObj, "username2"));
        sessionInfo.setUserno(JSONHelper.getString(dataObj, "userno"));
        sessionInfo.setImgurl(JSONHelper.getString(dataObj, "imgurl"));
        sessionInfo.setMobile(JSONHelper.getString(dataObj, "mobile"));
        sessionInfo.setRegionid(JSONHelper.getString(dataObj, "regionid"));
        sessionInfo.setRegionname(JSONHelper.getString(dataObj, "regionname"));
        sessionInfo.setFullRegionname(JSONHelper.getString(dataObj, "fullregionname"));
        sessionInfo.setVisitcount(JSONHelper.getInt(dataObj, "visitcount"));
        //存到数据库
        try {
            ManagerService managerService = new ManagerService();
            // getManager receives the whole reply, not dataObj. The region id is taken from the
            // session that was just filled, so the stored entity carries the same value.
            ManagerEntity managerEntity = managerService.getManager(resultObj);
            if (managerEntity != null) {
                managerEntity.setRegionid(sessionInfo.getRegionid());
            }
            managerService.saveToDB(managerEntity);
        } catch (Exception ex) {

        }
    }

    /**
     * Goes through the setters so storage is emptied as well as memory. typeid becomes "", which
     * getTypeId reports as "0" (tourist), and visitcount is stored as "0".
     */
    public static void clear() {
        UserSessionInfo sessionInfo = UserSessionInfo.getInstance();
        sessionInfo.setRegionid("");
        sessionInfo.setRegionname("");
        sessionInfo.setFullRegionname("");
        sessionInfo.setMobile("");
        sessionInfo.setImgurl("");
        sessionInfo.setUserName("");
        sessionInfo.setUserName2("");
        sessionInfo.setTypeId("");
        sessionInfo.setUserId("");
        sessionInfo.setToken("");
        sessionInfo.setTypeName("");
        sessionInfo.setUserno("");
        sessionInfo.setVisitcount(0);
    }
}
