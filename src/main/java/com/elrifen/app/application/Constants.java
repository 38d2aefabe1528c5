/*
 * Holds app-wide settings in static fields: refresh flags and a timeout that any screen can read
 * or change at run time, fixed int codes, storage key names, and the server's endpoint addresses.
 * Each endpoint string is SERVER_URL joined with an "/App/..." path, so every request follows the
 * one base address. The final String and int fields are compile-time constants, so javac copies
 * their values into every class that reads them; after editing one, rebuild every class that uses
 * it, not just this one.
 */
package com.elrifen.app.application;

public class Constants {
    /**
     * These flags are plain static booleans, not final, so any code in the process can set or read
     * them. They start false each time the process starts, so a value set to true does not survive
     * a restart.
     */
    public static boolean REFRESH_PAGE = false;
    public static boolean REFRESH_PARTNER = false;//刷新合作商
    public static boolean REFRESH_MESSAGE = false; //刷新消息
    public static boolean REFRESH_ORDERS = false; //刷新订单
    public static boolean REFRESH_ORDERS_LIST = false; //刷新订单列表

    /**
     * These are fixed int codes; as compile-time constants they can be used as case labels in a
     * switch.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1000;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 100;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION2 = 101;
    public static final int CAMERA_PERMISSION = 102;
    public static final int TEST = 0;
    public static final int WEIXIN_LOGIN = 102;
    public static final String WEIXIN_LOGIN_CODE = "WEIXIN_LOGIN_CODE";
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APPID"; //微信开放平台上注册的APPID
    public static final int PRODUCTS = 1;

    public static final String UPDATETIME = "UPDATETIME";


    /**
     * This field is mutable like the refresh flags, so a change made anywhere applies to every
     * later reader of Constants.timeout; no unit is stated here.
     */
    public static int timeout = 15000;

    public static final String SERVER_URL = "https://app.shop.example";

    /**
     * Mode starts as TEST (0), and since it is not final it can be reassigned at run time.
     */
    public static int Mode = TEST;

    public static final String ADDRESSID = "ADDRESSID";
    public static final String PRODUCTS_ID = "PRODUCTS_ID";

    /**
     * Each URL is built once, when the class is initialized, by plain string joining; for example,
     * URL_LOGIN is SERVER_URL followed by "/App/Login".
     */
    public static final String URL_SYSCONFIG = SERVER_URL + "/App/SysConfig";

    public static final String URL_HOME = SERVER_URL + "/App/Homeurllist";
    public static final String URL_MENU = SERVER_URL + "/App/MenuList";

    public static final String URL_LOGIN = SERVER_URL + "/App/Login";
    public static final String URL_WXLOGIN = SERVER_URL + "/App/WeiXinLogin";
    public static final String URL_REGION = SERVER_URL + "/App/RegionList";
    public static final String URL_SMS = SERVER_URL + "/App/SmsCode";
    public static final String URL_UPDATEMEMBERSTATUS = SERVER_URL + "/App/UpdateMemberStatus";
    public static final String URL_UPDATEMEMBERNICKNAME = SERVER_URL + "/App/UpdateMemberNickname";
    public static final String URL_UPLOAD = SERVER_URL + "/App/UploadData";
    public static final String URL_UPDATESUBORDERS = SERVER_URL + "/App/UpdateSubOrders";
    public static final String URL_PRODUCTS = SERVER_URL + "/App/ProductsList";
    public static final String URL_USERINFO = SERVER_URL + "/App/UserInfo";
    public static final String URL_MemberScore = SERVER_URL + "/App/MemberScore";
    public static final String URL_USERINFO_REGION = SERVER_URL + "/App/UserInfoRegion";
    public static final String URL_MYADDRESSINFO = SERVER_URL + "/App/MyAddressInfo";
    public static final String URL_ADDPARTNER = SERVER_URL + "/App/AddPartner";
    public static final String URL_GETSELLER = SERVER_URL + "/App/GetSeller";
    public static final String URL_ADDSUBORDERS = SERVER_URL + "/App/AddSubOrders";
    public static final String URL_ADDORDERS = SERVER_URL + "/App/AddOrders";
    public static final String URL_GETSUBORDERSBYID = SERVER_URL + "/App/GetSubOrdersById";
    public static final String URL_GETORDERSSTAT = SERVER_URL + "/App/GetOrdersStat";
    public static final String URL_GETMEMBERS = SERVER_URL + "/App/GetMembers";
    /**
     * The name URL_GETORDERS does not match its path, which ends in "/App/GetOrders2"; search by
     * the path when matching server routes.
     */
    public static final String URL_GETORDERS = SERVER_URL + "/App/GetOrders2";
    public static final String URL_GETMESSAGE = SERVER_URL + "/App/GetMessage";
    public static final String URL_UPDATEMESSAGEREAD = SERVER_URL + "/App/UpdateMessageRead";
    public static final String URL_UPDATEORDERSLOGISTICS = SERVER_URL + "/App/UpdateOrdersLogistics";
    public static final String URL_GETORDERSSTATUS = SERVER_URL + "/App/GetOrdersStatus";
    public static final String URL_GETORDERSBYID = SERVER_URL + "/App/GetOrdersById";
    public static final String URL_CANCELORDERS = SERVER_URL + "/App/CancelOrders";
    public static final String URL_MANAGEREGION = SERVER_URL + "/App/GetManageRegion";
    public static final String URL_APPLY = SERVER_URL + "/App/ApplyInfo";
    public static final String URL_APPLYAUDIT = SERVER_URL + "/App/ApplyAuditInfo";
    public static final String URL_APPLYAUDIT2 = SERVER_URL + "/App/ApplyAudit";
    public static final String URL_APPLYATTACH = SERVER_URL + "/App/ApplyAttach";
    public static final String URL_GETAPPLYATTACH = SERVER_URL + "/App/GetApplyAttach";
    public static final String URL_GETMEMBERTYPE = SERVER_URL + "/App/GetMemberType";
    public static final String URL_GETLOGISTICS = SERVER_URL + "/App/GetLogistics";
    public static final String URL_TOPICAL = SERVER_URL + "/App/TopicalList";
    public static final String URL_TOPICALHITS = SERVER_URL + "/App/TopicalHits";
    public static final String URL_GETORDERSCOUNT = SERVER_URL + "/App/GetOrdersCount";
    public static final String URL_GETAUDITLIST = SERVER_URL + "/App/GetAuditList";


}
