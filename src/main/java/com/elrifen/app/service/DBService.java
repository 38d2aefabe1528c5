/*
 * Creates the app's local tables in one static call, all through the helper returned for the
 * application instance. Each table is declared by calling reset, then addFieldItem with a column
 * name and a "string" or "int" type, then createTable with the table name, while addColumn adds
 * one column to a table declared earlier. The steps run in a fixed order, and the helper is closed
 * only at the end.
 */
package com.elrifen.app.service;

import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;

/**
 * 数据库服务管家
 */
public class DBService {

    /**
     * To add a column, put it in its table's addFieldItem block or in another reset and addColumn
     * step placed before the close.
     */
    public static void createTable() {
        //创建初始表结构
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        //首页图片轮播表
        db.reset();
        // The first argument is the column name and the second the type name given to the helper;
        // only "string" and "int" appear anywhere in this method.
        db.addFieldItem("id","string");
        db.addFieldItem("title","string");
        db.addFieldItem("imgurl","string");
        db.addFieldItem("imgurl2","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("type","string");
        db.addFieldItem("sortindex","int");

        // Each createTable follows exactly the addFieldItem calls listed after the latest reset,
        // and the next table starts with its own reset.
        db.createTable("homeurl");

        //首页专题
        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("title","string");
        db.addFieldItem("imgurl","string");
        db.addFieldItem("summary","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("type","string");
        db.addFieldItem("url","string");
        db.addFieldItem("sortindex","int");
        db.addFieldItem("width","int");
        db.addFieldItem("height","int");

        db.createTable("topical");

        //商品列表
        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("title","string");
        db.addFieldItem("imgurl","string");
        db.addFieldItem("imgurl2","string");
        db.addFieldItem("imgurl2wh","string");
        db.addFieldItem("imgurl3","string");
        db.addFieldItem("contents","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("typename","string");
        db.addFieldItem("typename2","string");
        db.addFieldItem("typeid","string");
        db.addFieldItem("menuid","string");
        db.addFieldItem("menucode ","string");
        db.addFieldItem("menuname","string");
        // sortindex is an "int" column in most tables here, while prices, totals and times are
        // kept as "string" columns.
        db.addFieldItem("sortindex","int");
        db.addFieldItem("price","string");
        db.addFieldItem("price2","string");
        db.addFieldItem("type","string");
        db.addFieldItem("labelname","string");
        db.addFieldItem("labelfiles","string");
        db.addFieldItem("recommend","string");
        db.addFieldItem("favcount","int");
        db.addFieldItem("quantity","int");
        db.addFieldItem("quantity2","int");
        db.addFieldItem("total","string");
        db.addFieldItem("memo","string");
        db.addFieldItem("ordersid","string");
        db.addFieldItem("shareurl","string");
        db.addFieldItem("labelname2","string");
        db.addFieldItem("labelfiles2","string");
        db.addFieldItem("level","string");
        db.addFieldItem("standard","string");
        db.addFieldItem("barcode","string");
        db.addFieldItem("itemno","string");

        db.createTable("products");

        //更新字段
        db.reset();
        // flag reaches products through addColumn after the table is declared, not as an
        // addFieldItem, and as "int", whereas products_fav lists its own flag as "string".
        db.addColumn("products", "flag", "int");

        //产品收藏
        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("userid","string");
        db.addFieldItem("pid","string");
        db.addFieldItem("version","string");
        db.addFieldItem("imei","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("flag","string");

        db.createTable("products_fav");

        //商品区域表
        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("name","string");
        db.addFieldItem("parentid","string");
        db.addFieldItem("imgurl","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("type","string");
        db.addFieldItem("code","string");
        db.addFieldItem("sortindex","int");
        db.addFieldItem("title","string");
        db.addFieldItem("imgurl2","string");
        // menu names its level column lev, while region and products use level, so each table
        // needs its own column name in queries.
        db.addFieldItem("lev","int");

        db.createTable("menu");

        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("name","string");
        db.addFieldItem("title","string");
        db.addFieldItem("parentid","string");
        db.addFieldItem("level","int");
        db.addFieldItem("version","string");
        db.addFieldItem("sortindex","int");
        // ischecked is an "int" here, while shopcart's checked column is declared as "string".
        db.addFieldItem("ischecked","int");

        db.createTable("region");

        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("regionid","string");
        db.addFieldItem("userid","string");
        db.addFieldItem("username","string");
        db.addFieldItem("userno","string");
        db.addFieldItem("mobile","string");
        db.addFieldItem("imgurl","string");

        db.createTable("manager");


        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("provinceid","string");
        db.addFieldItem("province","string");
        db.addFieldItem("cityid","string");
        db.addFieldItem("city","string");
        db.addFieldItem("regionid","string");
        db.addFieldItem("region","string");
        db.addFieldItem("userid","string");
        db.addFieldItem("address","string");
        db.addFieldItem("name","string");
        db.addFieldItem("mobile","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("isdefault","int");
        db.addFieldItem("sortindex","int");

        db.createTable("myaddress");

        //我的购物车
        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("title","string");
        db.addFieldItem("imgurl","string");
        db.addFieldItem("contents","string");
        db.addFieldItem("price","string");
        db.addFieldItem("price2","string");
        db.addFieldItem("quantity","int");
        db.addFieldItem("memo","string");
        db.addFieldItem("userid","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("checked","string");

        db.createTable("shopcart");

        db.reset();
        // As with products, shopcart gets an "int" flag through a separate reset and addColumn
        // step after its table.
        db.addColumn("shopcart", "flag", "int");

        //订单表
        db.reset();
        // orders has no id column; ordersid is its first field, a name products also uses.
        db.addFieldItem("ordersid","string");
        db.addFieldItem("userid","string");
        db.addFieldItem("ordersno","string");
        db.addFieldItem("createtime","string");
        // quantity is a "string" column here, unlike the "int" quantity in products and shopcart,
        // and shipping is the only "int" among the amounts.
        db.addFieldItem("quantity","string");
        db.addFieldItem("amount","string");
        db.addFieldItem("shipping","int");
        db.addFieldItem("total","string");
        db.addFieldItem("addressid","string");
        db.addFieldItem("status","string");
        db.addFieldItem("statusname","string");
        db.addFieldItem("remarks","string");
        db.createTable("orders");

        //通知消息表
        db.reset();
        db.addFieldItem("id","string");
        db.addFieldItem("title","string");
        db.addFieldItem("title2","string");
        db.addFieldItem("contents","string");
        db.addFieldItem("imgurl","string");
        db.addFieldItem("createtime","string");
        db.addFieldItem("type","string");
        db.addFieldItem("typename","string");
        db.addFieldItem("sortindex","int");
        db.addFieldItem("userid","string");
        db.addFieldItem("parentid","string");
        db.createTable("message");

        db.reset();
        // MessageService stores and reads isread, which the message table above lacks.
        db.addColumn("message", "isread", "int");

        // Closing comes after the last addColumn, so any table or column step added later must be
        // placed above this call.
        db.close();
    }
}
