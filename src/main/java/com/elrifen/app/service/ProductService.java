/*
 * Turns product lists from server JSON into ProductsEntity objects, caches them in a local
 * products table tagged by type and ordered by a sortindex, and reads them back by id or by type.
 * A per-user shopcart table is filled from those cached rows, so a product must already be cached,
 * normally by getList under type "one", before addShopCart can add it. Favourite toggles are
 * queued as rows in products_fav, and uploadFav sends the whole queue in one request, deleting the
 * sent rows only when the server answers with code "0". Every database method gets DBHelper
 * through getInstance, resets it before each statement and closes it in a finally block. The
 * activity given to the constructor is used only to build the NetWorkService for the upload.
 */
package com.elrifen.app.service;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps no product data in memory; all product, cart and favourite state lives in database tables,
 * so separate instances see the same data.
 */
public class ProductService {

    /**
     * Null when the no-argument constructor was used; it is read only in uploadFav, where it is
     * passed to NetWorkService.
     */
    private Activity thisActivity;

    /**
     * Instances from this constructor work for every database method, but uploadFav, which addFav
     * also calls, hands a null activity to NetWorkService.
     */
    public ProductService() {
    }

    public ProductService(Activity activity) {
        thisActivity = activity;
    }

    // 获取商品列表
    public List<ProductsEntity> getList(JSONObject json) {
        // The array is read from "data" and, when that is null or empty, from "detail", so both
        // response shapes go through the same parsing.
        String data = JSONHelper.getString(json, "data");
        if (TextUtils.isEmpty(data)) {
            data = JSONHelper.getString(json, "detail");
        }
        // Whichever value was picked must be a JSON array of product objects, because each element
        // is cast to JSONObject below.
        JSONArray jsonArray = JSONArray.parseArray(data);
        List<ProductsEntity> entityList = new ArrayList<ProductsEntity>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject productJson = (JSONObject) jsonArray.get(i);
            String id = JSONHelper.getString(productJson, "id");
            // Entries without an id are dropped because the id is the key that the cache and the
            // cart look products up by.
            if (TextUtils.isEmpty(id))
                continue;
            ProductsEntity productsEntity = new ProductsEntity();
            productsEntity.setId(id);
            productsEntity.setTitle(JSONHelper.getString(productJson,
                    "title"));
            productsEntity.setCreatetime(JSONHelper.getString(productJson,
                    "createtime"));
            // price and price2 are read as doubles and the counters below as ints, while total
            // stays a string as the server sent it.
            productsEntity.setPrice(JSONHelper.getDouble(productJson,
                    "price"));
            productsEntity.setPrice2(JSONHelper.getDouble(productJson,
                    "price2"));
            productsEntity.setImgurl(JSONHelper.getString(productJson,
                    "imgurl"));
            productsEntity.setImgurl2(JSONHelper.getString(productJson,
                    "imgurl2"));
            productsEntity.setImgurl2wh(JSONHelper.getString(productJson,
                    "imgurl2wh"));
            productsEntity.setImgurl3(JSONHelper.getString(productJson,
                    "imgurl3"));
            productsEntity.setContents(JSONHelper.getString(productJson,
                    "contents"));
            productsEntity.setMenucode(JSONHelper.getString(productJson,
                    "menucode"));
            productsEntity.setMenuname(JSONHelper.getString(productJson,
                    "menuname"));
            productsEntity.setTypeid(JSONHelper.getString(productJson,
                    "typeid"));
            productsEntity.setTypename(JSONHelper.getString(productJson,
                    "typename"));
            productsEntity.setTypename2(JSONHelper.getString(productJson,
                    "typename2"));
            productsEntity.setLabelName(JSONHelper.getString(productJson,
                    "labelname"));
            productsEntity.setLabelFiles(JSONHelper.getString(productJson,
                    "labelfiles"));
            productsEntity.setRecommend(JSONHelper.getInt(productJson,
                    "recommend"));
            productsEntity.setFavcount(JSONHelper.getInt(productJson,
                    "favcount"));
            productsEntity.setQuantity(JSONHelper.getInt(productJson,
                    "quantity"));
            productsEntity.setQuantity2(JSONHelper.getInt(productJson,
                    "quantity2"));
            productsEntity.setTotal(JSONHelper.getString(productJson,
                    "total"));
            productsEntity.setMemo(JSONHelper.getString(
                    productJson, "memo"));
            productsEntity.setShareurl(JSONHelper.getString(
                    productJson, "shareurl"));
            productsEntity.setLabelname2(JSONHelper.getString(
                    productJson, "labelname2"));
            productsEntity.setLabelfiles2(JSONHelper.getString(
                    productJson, "labelfiles2"));
            productsEntity.setLevel(JSONHelper.getString(
                    productJson, "level"));
            productsEntity.setStandard(JSONHelper.getString(
                    productJson, "standard"));
            productsEntity.setBarcode(JSONHelper.getString(
                    productJson, "barcode"));
            productsEntity.setItemno(JSONHelper.getString(
                    productJson, "itemno"));
            productsEntity.setFlag(JSONHelper.getInt(productJson,
                    "flag"));

            // menuid and ordersid are never filled here, and type is set later by saveToDB; the
            // other two are written to the table as whatever the entity holds.
            entityList.add(productsEntity);
        }
        // Saving in root mode under type "one" replaces only the products with matching ids.
        // Example: if the cache holds ids A and B and the response lists B and C, then A stays, B
        // is rewritten and C is added, with B at sortindex 1 and C at 2.
        saveToDB("one", entityList, true);
        // The returned list is the same one that was saved, so each entity in it now carries type
        // "one".
        return entityList;
    }

    // 获取商品列表
    public List<ProductsEntity> getList2(String data) {
        // Takes the array string directly and, unlike getList, neither reads quantity2 nor saves
        // anything, so its results stay out of the products table.
        JSONArray jsonArray = JSONArray.parseArray(data);
        List<ProductsEntity> entityList = new ArrayList<ProductsEntity>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject productJson = (JSONObject) jsonArray.get(i);
            String id = JSONHelper.getString(productJson, "id");
            if (TextUtils.isEmpty(id))
                continue;
            ProductsEntity productsEntity = new ProductsEntity();
            productsEntity.setId(id);
            productsEntity.setTitle(JSONHelper.getString(productJson,
                    "title"));
            productsEntity.setCreatetime(JSONHelper.getString(productJson,
                    "createtime"));
            productsEntity.setPrice(JSONHelper.getDouble(productJson,
                    "price"));
            productsEntity.setPrice2(JSONHelper.getDouble(productJson,
                    "price2"));
            productsEntity.setImgurl(JSONHelper.getString(productJson,
                    "imgurl"));
            productsEntity.setImgurl2(JSONHelper.getString(productJson,
                    "imgurl2"));
            productsEntity.setImgurl2wh(JSONHelper.getString(productJson,
                    "imgurl2wh"));
            productsEntity.setImgurl3(JSONHelper.getString(productJson,
                    "imgurl3"));
            productsEntity.setContents(JSONHelper.getString(productJson,
                    "contents"));
            productsEntity.setMenucode(JSONHelper.getString(productJson,
                    "menucode"));
            productsEntity.setMenuname(JSONHelper.getString(productJson,
                    "menuname"));
            productsEntity.setTypeid(JSONHelper.getString(productJson,
                    "typeid"));
            productsEntity.setTypename(JSONHelper.getString(productJson,
                    "typename"));
            productsEntity.setTypename2(JSONHelper.getString(productJson,
                    "typename2"));
            productsEntity.setLabelName(JSONHelper.getString(productJson,
                    "labelname"));
            productsEntity.setLabelFiles(JSONHelper.getString(productJson,
                    "labelfiles"));
            productsEntity.setRecommend(JSONHelper.getInt(productJson,
                    "recommend"));
            productsEntity.setFavcount(JSONHelper.getInt(productJson,
                    "favcount"));
            productsEntity.setQuantity(JSONHelper.getInt(productJson,
                    "quantity"));
            productsEntity.setTotal(JSONHelper.getString(productJson,
                    "total"));
            productsEntity.setMemo(JSONHelper.getString(
                    productJson, "memo"));
            productsEntity.setShareurl(JSONHelper.getString(
                    productJson, "shareurl"));
            productsEntity.setLabelname2(JSONHelper.getString(
                    productJson, "labelname2"));
            productsEntity.setLabelfiles2(JSONHelper.getString(
                    productJson, "labelfiles2"));
            productsEntity.setLevel(JSONHelper.getString(
                    productJson, "level"));
            productsEntity.setStandard(JSONHelper.getString(
                    productJson, "standard"));
            productsEntity.setBarcode(JSONHelper.getString(
                    productJson, "barcode"));
            productsEntity.setItemno(JSONHelper.getString(
                    productJson, "itemno"));
            productsEntity.setFlag(JSONHelper.getInt(productJson,
                    "flag"));

            entityList.add(productsEntity);
        }
        // Entries with an empty id are skipped here as well, so the list can be shorter than the
        // array.
        return entityList;
    }

    // 保存商品列表到数据库
    public void saveToDB(String type, List<ProductsEntity> list) {
        // Non-root mode first deletes every row of the type, so the type ends up holding exactly
        // this list; passing an empty list clears the type.
        saveToDB(type, list, false);
    }

    public void deleteToDB(String ordersid) {
        // Removes every cached product row whose ordersid matches, whatever its type; ordersid is
        // written by saveToDB from the entity's own value.
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            // 删除该订单的产品
            db.conditionExpress = " ordersid=? ";
            db.addConditionParameter("ordersid", ordersid);
            db.delete("products");
        } catch (Exception ex) {
            // Failures are printed and swallowed, so the caller cannot tell whether any rows were
            // removed.
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    // 保存商品列表到数据库
    public void saveToDB(String type, List<ProductsEntity> list, boolean toRoot) {
        // Two modes: with toRoot false the whole type is replaced by the list, and with toRoot
        // true only rows sharing an id with the list are replaced while other rows of the type
        // stay.
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            // The type-wide delete runs before beginTransaction, outside the batch of inserts that
            // follows.
            if (!toRoot) {
                // 删除类型的记录
                db.conditionExpress = " type=? ";
                db.addConditionParameter("type", type);
                db.delete("products");
                // reset clears the type condition so it is not applied to the statements that
                // follow.
                db.reset();
            }
            // All inserts are queued in one transaction, which is submitted only when the list has
            // at least one item.
            db.beginTransaction();
            // sortindex starts at 1 and follows the list order; getFromDB sorts by it to give back
            // the same order.
            int j = 1;
            for (ProductsEntity productsEntity : list) {
                // reset at the top of each pass stops the previous item's fields and conditions
                // from reaching this item's statements.
                db.reset();
                if (toRoot) {
                    // 删除已存在的产品
                    db.conditionExpress = " type=? and id=? ";
                    // In root mode the old row with the same type and id is removed first, so
                    // saving a product twice does not leave two rows for it.
                    db.addConditionParameter("type", type);
                    db.addConditionParameter("id", productsEntity.getId());
                    db.delete("products");
                }
                // 更新
                productsEntity.setType(type);
                // reset drops the per-item delete condition before the field list for the insert
                // is built.
                db.reset();
                db.addFieldItem("id", productsEntity.getId());
                db.addFieldItem("title", productsEntity.getTitle());
                db.addFieldItem("imgurl", productsEntity.getImgurl());
                db.addFieldItem("imgurl2", productsEntity.getImgurl2());
                db.addFieldItem("imgurl2wh", productsEntity.getImgurl2wh());
                db.addFieldItem("imgurl3", productsEntity.getImgurl3());
                db.addFieldItem("contents", productsEntity.getContents());
                db.addFieldItem("typename", productsEntity.getTypename());
                db.addFieldItem("typename2", productsEntity.getTypename2());
                db.addFieldItem("typeid", productsEntity.getTypeid());
                // menuid and ordersid come from the entity as the caller set them; entities from
                // getList carry whatever the entity holds by default.
                db.addFieldItem("menuid", productsEntity.getMenuid());
                db.addFieldItem("menucode", productsEntity.getMenucode());
                db.addFieldItem("menuname", productsEntity.getMenuname());
                db.addFieldItem("price", productsEntity.getPrice());
                db.addFieldItem("price2", productsEntity.getPrice2());
                db.addFieldItem("type", productsEntity.getType());
                db.addFieldItem("sortindex", j);
                db.addFieldItem("labelname", productsEntity.getLabelName());
                db.addFieldItem("labelfiles",
                        productsEntity.getLabelfiles());
                db.addFieldItem("recommend", productsEntity.getRecommend());
                db.addFieldItem("favcount", productsEntity.getFavcount());
                db.addFieldItem("quantity", productsEntity.getQuantity());
                db.addFieldItem("quantity2", productsEntity.getQuantity2());
                db.addFieldItem("total", productsEntity.getTotal());
                db.addFieldItem("memo", productsEntity.getMemo());
                db.addFieldItem("ordersid", productsEntity.getOrdersid());
                db.addFieldItem("shareurl", productsEntity.getShareurl());
                db.addFieldItem("labelname2", productsEntity.getLabelname2());
                db.addFieldItem("labelfiles2", productsEntity.getLabelfiles2());
                db.addFieldItem("level", productsEntity.getLevel());
                db.addFieldItem("standard", productsEntity.getStandard());
                db.addFieldItem("barcode", productsEntity.getBarcode());
                db.addFieldItem("itemno", productsEntity.getItemno());
                db.addFieldItem("flag", productsEntity.getFlag());
                // insertTransaction adds the row to the open transaction that submitTransaction
                // later completes.
                db.insertTransaction("products");

                // Incremented only after a row is queued, so positions stay contiguous: three
                // items get 1, 2 and 3.
                j++;
            }
            if (list.size() > 0) {
                db.submitTransaction();
            }
        } catch (Exception ex) {
            // Any failure is printed and swallowed; the method returns nothing, so callers cannot
            // detect a partial save.
            ex.printStackTrace();
        } finally {
            // close runs in every case, including after an exception inside the loop.
            db.close();
        }
    }

    public ProductsEntity getFromDBById(String id) {
        // Defaults to type "one", the type getList saves under.
        return getFromDBById(id, "one");
    }

    // 从数据库得到
    public ProductsEntity getFromDBById(String id, String type) {
        // Stays null when no row is found or an exception is thrown.
        ProductsEntity productsEntity = null;
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            // The exact type and id match is tried first; when it returns no rows, the query is
            // repeated on id alone, so a product cached only under another type is still found.
            Cursor cursor = db.getCursor(
                    "select * from products where type=? and id=? ",
                    new String[]{type, id});
            // Only an empty first result triggers the fallback; a null cursor skips it and the
            // method returns null.
            if(cursor != null && cursor.getCount() == 0){
                cursor = db.getCursor(
                "select * from products where  id=? ",
                new String[]{id});
            }
            // Each row overwrites productsEntity, so when several rows match, as the id-only query
            // can, the last row read is returned.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    productsEntity = new ProductsEntity();
                    productsEntity.setId(db.getString(cursor, "id"));
                    productsEntity.setTitle(db.getString(cursor, "title"));
                    productsEntity.setImgurl(db.getString(cursor, "imgurl"));
                    productsEntity.setImgurl2(db.getString(cursor, "imgurl2"));
                    productsEntity.setImgurl2wh(db.getString(cursor, "imgurl2wh"));
                    productsEntity.setImgurl3(db.getString(cursor, "imgurl3"));
                    productsEntity.setContents(db.getString(cursor,
                            "contents"));
                    productsEntity.setTypename(db.getString(cursor,
                            "typename"));
                    productsEntity.setTypename2(db.getString(cursor,
                            "typename2"));
                    productsEntity.setType(db.getString(cursor, "type"));
                    productsEntity.setTypeid(db.getString(cursor, "typeid"));
                    productsEntity.setMenuid(db.getString(cursor, "menuid"));
                    productsEntity.setMenucode(db.getString(cursor,
                            "menucode"));
                    productsEntity.setMenuname(db.getString(cursor,
                            "menuname"));
                    productsEntity.setPrice(db.getDouble(cursor, "price"));
                    productsEntity.setPrice2(db.getDouble(cursor, "price2"));
                    productsEntity.setLabelName(db.getString(cursor,
                            "labelname"));
                    productsEntity.setLabelFiles(db.getString(cursor,
                            "labelfiles"));
                    productsEntity.setRecommend(db.getInt(cursor,
                            "recommend"));
                    productsEntity
                            .setFavcount(db.getInt(cursor, "favcount"));
                    productsEntity
                            .setQuantity(db.getInt(cursor, "quantity"));
                    productsEntity
                            .setQuantity2(db.getInt(cursor, "quantity2"));
                    productsEntity.setTotal(db.getString(cursor, "total"));
                    productsEntity.setMemo(db.getString(cursor, "memo"));
                    productsEntity.setOrdersid(db.getString(cursor, "ordersid"));
                    productsEntity.setShareurl(db.getString(cursor,
                            "shareurl"));
                    productsEntity.setLabelname2(db.getString(cursor,
                            "labelname2"));
                    productsEntity.setLabelfiles2(db.getString(cursor,
                            "labelfiles2"));
                    productsEntity.setLevel(db.getString(cursor, "level"));
                    productsEntity.setStandard(db.getString(cursor,
                            "standard"));
                    productsEntity.setBarcode(db.getString(cursor, "barcode"));
                    productsEntity.setItemno(db.getString(cursor, "itemno"));
                    productsEntity.setFlag(db.getInt(cursor, "flag"));

                    // moveToNext returns false after the last row, which ends the otherwise
                    // endless do-while.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return productsEntity;
    }

    // 按照类型从数据库得到
    public List<ProductsEntity> getFromDB(String type) {
        // Rows come back ordered by sortindex, that is, in the order of the list saved for this
        // type.
        List<ProductsEntity> entityList = new ArrayList<ProductsEntity>();
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            Cursor cursor = db.getCursor(
                    "select * from products where type=? order by sortindex",
                    new String[]{type});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ProductsEntity productsEntity = new ProductsEntity();
                    productsEntity.setId(db.getString(cursor, "id"));
                    productsEntity.setTitle(db.getString(cursor, "title"));
                    productsEntity.setImgurl(db.getString(cursor, "imgurl"));
                    productsEntity.setImgurl2(db.getString(cursor, "imgurl2"));
                    productsEntity.setImgurl2wh(db.getString(cursor, "imgurl2wh"));
                    productsEntity.setImgurl3(db.getString(cursor,
                            "imgurl3"));
                    productsEntity.setContents(db.getString(cursor,
                            "contents"));
                    productsEntity.setTypename(db.getString(cursor,
                            "typename"));
                    productsEntity.setTypename2(db.getString(cursor,
                            "typename2"));
                    productsEntity.setType(db.getString(cursor, "type"));
                    productsEntity.setTypeid(db.getString(cursor, "typeid"));
                    productsEntity.setMenuid(db.getString(cursor, "menuid"));
                    productsEntity.setMenucode(db.getString(cursor,
                            "menucode"));
                    productsEntity.setMenuname(db.getString(cursor,
                            "menuname"));
                    productsEntity.setPrice(db.getDouble(cursor, "price"));
                    productsEntity.setPrice2(db.getDouble(cursor, "price2"));
                    productsEntity.setLabelName(db.getString(cursor,
                            "labelname"));
                    productsEntity.setLabelFiles(db.getString(cursor,
                            "labelfiles"));
                    productsEntity.setRecommend(db.getInt(cursor,
                            "recommend"));
                    productsEntity
                            .setFavcount(db.getInt(cursor, "favcount"));
                    productsEntity
                            .setQuantity(db.getInt(cursor, "quantity"));
                    productsEntity
                            .setQuantity2(db.getInt(cursor, "quantity2"));
                    productsEntity.setTotal(db.getString(cursor, "total"));
                    productsEntity.setMemo(db.getString(cursor, "memo"));
                    productsEntity.setOrdersid(db.getString(cursor, "ordersid"));
                    productsEntity.setShareurl(db.getString(cursor,
                            "shareurl"));
                    productsEntity.setLabelname2(db.getString(cursor,
                            "labelname2"));
                    productsEntity.setLabelfiles2(db.getString(cursor,
                            "labelfiles2"));
                    productsEntity.setLevel(db.getString(cursor, "level"));
                    productsEntity.setStandard(db.getString(cursor,
                            "standard"));
                    productsEntity.setBarcode(db.getString(cursor, "barcode"));
                    productsEntity.setItemno(db.getString(cursor, "itemno"));
                    productsEntity.setFlag(db.getInt(cursor, "flag"));

                    entityList.add(productsEntity);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        // Empty, never null, when the type has no rows or the query fails.
        return entityList;
    }

    // 增加收藏
    public boolean addFav(String pid, boolean fav) {
        // Three steps: queue the toggle in products_fav, set favcount on the cached product, then
        // try to upload the queue.
        boolean res = false;
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            // A fresh random UUID keys each queued row, so uploadFav can delete precisely the rows
            // it sent even when the same product is toggled several times.
            db.addFieldItem("id", UUID.randomUUID());
            db.addFieldItem("userid", UserSessionInfo.getInstance()
                    .getUserId());
            db.addFieldItem("pid", pid);
            // version and imei are stored per row and sent with the upload as they were at the
            // time of the toggle.
            db.addFieldItem("version", WYUtils.getValue("version"));
            db.addFieldItem("imei", WYUtils.getDeviceId());
            db.addFieldItem("createtime", DateTime.getTime());
            // The direction is kept as "1" for adding and "0" for removing; uploadFav sends these
            // flags in the same order as the pids.
            db.addFieldItem("flag", (fav ? "1" : "0"));
            // The queue row is written first, so even if the product update below throws, the
            // toggle stays queued and is uploaded.
            db.insert("products_fav");
            // 更新产品的收藏数
            db.reset();
            // Only the copy cached under type "one" is updated; favcount is set to 1 for adding
            // and 0 for removing.
            db.conditionExpress = "type=? and id=? ";
            db.addConditionParameter("type", "one");
            db.addConditionParameter("id", pid);
            db.addFieldItem("favcount", (fav ? "1" : "0"));
            db.update("products");

            if (!fav) {
                db.reset();
                db.conditionExpress = "type=? and id=? ";
                db.addConditionParameter("type", "products_fav");
                db.addConditionParameter("id", pid);
                db.delete("products");
            }
            // true only when every database step above finished without an exception.
            res = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        // The upload runs after the database is closed and whatever res is, so rows left from
        // earlier failed uploads go out together with this one.
        uploadFav();
        return res;
    }

    // 上传收藏数据
    public void uploadFav() {
        // Each upload keeps its own ids, so its answer deletes only the records it sent.
        final List<String> listIds = new ArrayList<String>();
        // The whole queue is read, oldest first by createtime, for every user at once.
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        // Six parallel strings are built with one value per row followed by ";", so the nth entry
        // of each belongs to the same row. Example: two queued rows for p1 and p2 give pids
        // "p1;p2;" and flags such as "1;0;", each with a trailing semicolon.
        String userids = "";
        String pids = "";
        String versions = "";
        String imeis = "";
        String createtimes = "";
        String flags = "";
        try {
            db.reset();
            Cursor cursor = db.getCursor(
                    "select * from products_fav order by createtime");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listIds.add(db.getString(cursor, "id"));
                    userids += db.getString(cursor, "userid") + ";";
                    pids += db.getString(cursor, "pid") + ";";
                    versions += db.getString(cursor, "version") + ";";
                    imeis += db.getString(cursor, "imei") + ";";
                    createtimes += db.getString(cursor, "createtime") + ";";
                    flags += db.getString(cursor, "flag") + ";";

                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        // No request is sent when the queue is empty.
        if (listIds.size() > 0) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("action", "productsfav");
            params.put("userid", userids);
            params.put("pid", pids);
            params.put("version", versions);
            params.put("imei", imeis);
            params.put("createtime", createtimes);
            params.put("flag", flags);

            // thisActivity is passed through here, and the outcome of the request is handled only
            // inside the callback.
            NetWorkService netWorkService = new NetWorkService(thisActivity);
            netWorkService.ajax("https://app.example/App/UploadData", params, new NetWorkService.Callback() {

                @Override
                public void callback(String url, String body,
                                     AjaxStatus status) {
                    // Rows are deleted only on HTTP 200 with a body code of "0"; any other status,
                    // code or parse error leaves them queued for the next upload.
                    if (status.getCode() == 200) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(body);
                            String code = JSONHelper.getString(
                                    jsonObject, "code");
                            // 如果成功,删除已经上传的收藏
                            if ("0".equals(code)) {
                                // A separate DBHelper is fetched in the callback because the one
                                // used to read the queue was closed in the finally block above.
                                DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
                                try {
                                    // One delete per captured id; rows queued after the read are
                                    // not in listIds and stay in products_fav.
                                    for (String id : listIds) {
                                        db.reset();
                                        db.conditionExpress = "id=?";
                                        db.addConditionParameter("id", id);
                                        db.delete("products_fav");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    db.close();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // 增加购物车
    public boolean addShopCart(String pid, int quantity, String memo) {
        // Returns false when the product is not in the products cache, since title, image, prices
        // and flag are all copied from that cached row.
        boolean res = false;
        // Type "one" is tried first, but getFromDBById falls back to any type with this id.
        ProductsEntity productsEntity = getFromDBById(pid, "one");
        if (productsEntity != null) {
            DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
            //获取原来的记录
            Cursor cursor = db.getCursor("select * from shopcart where id=? ", new String[]{pid});
            String oldMemo = "";
            if (cursor != null && cursor.moveToFirst()) {
                do {

                    oldMemo = db.getString(cursor, "memo");

                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
            // "-1" means keep the memo already in the cart; memo must be non-null because equals
            // is called on it.
            if(memo.equals("-1")){
                memo = oldMemo;
            }
            //如果存在先删除
            db.reset();
            // Deleting the user's existing row first turns the insert into a replacement, so this
            // method leaves a single cart row per product for the user.
            db.conditionExpress = "id=? and userid=? ";
            db.addConditionParameter("id", pid);
            db.addConditionParameter("userid", UserSessionInfo.getInstance().getUserId());
            // This delete runs before the try block, so an exception here reaches the caller
            // instead of being caught.
            db.delete("shopcart");
            try {
                db.reset();
                db.addFieldItem("id", productsEntity.getId());
                db.addFieldItem("userid", UserSessionInfo.getInstance().getUserId());
                db.addFieldItem("title", productsEntity.getTitle());
                db.addFieldItem("imgurl", productsEntity.getImgurl());
                db.addFieldItem("contents", productsEntity.getContents());
                db.addFieldItem("price", productsEntity.getPrice());
                db.addFieldItem("price2", productsEntity.getPrice2());
                // The given quantity replaces the stored one: a row holding 2 and a call with 3
                // and memo "-1" leaves quantity 3, not 5, with the old memo.
                db.addFieldItem("quantity", quantity);
                db.addFieldItem("createtime", DateTime.getTime());
                db.addFieldItem("memo", memo);
                // New or replaced rows always start as checked, stored as 1.
                db.addFieldItem("checked", 1);
                // The product's flag is copied so getShopCart can list cart rows per flag value.
                db.addFieldItem("flag", productsEntity.getFlag());
                // createtime is the time of this call, so re-adding a product moves it to the top
                // of the newest-first cart listings.
                db.insert("shopcart");
                // true only when the insert did not throw.
                res = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.close();
            }
        }
        return res;
    }

    // 编辑购物车
    public boolean updateShopCart(String pid, int quantity, String memo) {
        // Changes quantity and memo of the current user's row only, leaving checked, prices and
        // createtime as they were; there is no "-1" handling here, so the memo is written as
        // given.
        boolean res = false;
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            db.conditionExpress = "id=? and userid=? ";
            db.addConditionParameter("id", pid);
            db.addConditionParameter("userid", UserSessionInfo.getInstance().getUserId());
            db.addFieldItem("quantity", quantity);
            db.addFieldItem("memo", memo);
            db.update("shopcart");
            // true means the update did not throw, not that a row was matched.
            res = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return res;
    }

    // 从购物车删除
    public boolean deleteShopCart(String pid) {
        // Removes one product from the current user's cart; true means the delete did not throw.
        boolean res = false;
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            db.conditionExpress = "id=? and userid=? ";
            db.addConditionParameter("id", pid);
            db.addConditionParameter("userid", UserSessionInfo.getInstance().getUserId());
            db.delete("shopcart");
            res = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return res;
    }

    // 从购物车得到产品
    public ProductsEntity getShopCart(String pid) {
        // Null when the current user has no cart row for pid or the query fails.
        ProductsEntity productsEntity = null;
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            // Rows are sorted newest first and each one overwrites the entity, so if several
            // existed the oldest would be returned.
            Cursor cursor = db.getCursor("select * from shopcart where userid=? and id=?  order by createtime desc",
                    new String[]{UserSessionInfo.getInstance().getUserId(), pid});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    productsEntity = new ProductsEntity();
                    productsEntity.setId(db.getString(cursor, "id"));
                    productsEntity.setTitle(db.getString(cursor, "title"));
                    productsEntity.setImgurl(db.getString(cursor, "imgurl"));
                    productsEntity.setContents(db.getString(cursor, "contents"));
                    productsEntity.setPrice(db.getDouble(cursor, "price"));
                    productsEntity.setPrice2(db.getDouble(cursor, "price2"));
                    productsEntity.setQuantity(db.getInt(cursor, "quantity"));
                    productsEntity.setMemo(db.getString(cursor, "memo"));
                    // checked is true only when the stored value reads as "1"; updateChecked and
                    // deleteShopCart(boolean) use the same "1"/"0" encoding.
                    productsEntity.setChecked(db.getString(cursor, "checked").equals("1") ? true : false);
                    productsEntity.setFlag( db.getInt(cursor, "flag"));


                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return productsEntity;
    }

    // 从购物车得到产品
    public List<ProductsEntity> getShopCart(boolean checked, int flag) {
        // With checked true only selected rows are returned, otherwise all of the user's rows;
        // both queries also match flag.
        List<ProductsEntity> listProductsEntity = new ArrayList<ProductsEntity>();
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            Cursor cursor = null;
            //如果要是checked状态下
            if (checked) {

                // flag is bound as the string form of the int, so flag 2 is compared as "2".
                cursor = db.getCursor("select * from shopcart where userid=? and checked='1'  and flag=?  order by createtime desc",
                        new String[]{UserSessionInfo.getInstance().getUserId(), flag+""});
            } else {
                cursor = db.getCursor("select * from shopcart where userid=? and flag=? order by createtime desc",
                        new String[]{UserSessionInfo.getInstance().getUserId(), flag+""});
            }
            // Rows are added newest first; the list is empty, never null, when nothing matches or
            // the query fails.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ProductsEntity productsEntity = new ProductsEntity();
                    productsEntity.setId(db.getString(cursor, "id"));
                    productsEntity.setTitle(db.getString(cursor, "title"));
                    productsEntity.setImgurl(db.getString(cursor, "imgurl"));
                    productsEntity.setContents(db.getString(cursor, "contents"));
                    productsEntity.setPrice(db.getDouble(cursor, "price"));
                    productsEntity.setPrice2(db.getDouble(cursor, "price2"));
                    productsEntity.setQuantity(db.getInt(cursor, "quantity"));
                    productsEntity.setMemo(db.getString(cursor, "memo"));
                    productsEntity.setChecked(db.getString(cursor, "checked").equals("1") ? true : false);
                    productsEntity.setFlag(db.getInt(cursor, "flag"));

                    listProductsEntity.add(productsEntity);

                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return listProductsEntity;
    }

    // 清空购物车
    public void deleteShopCart(boolean checked) {
        // Deletes the current user's rows whose checked state matches: true removes the selected
        // items, false the unselected ones.
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            db.conditionExpress = "userid=? and checked=? ";
            db.addConditionParameter("userid", UserSessionInfo.getInstance().getUserId());
            db.addConditionParameter("checked", (checked ? "1" : "0"));
            db.delete("shopcart");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    // 选择
    public void updateChecked(String id, boolean checked) {
        // The state is written as the string "1" or "0", the value getShopCart compares against.
        DBHelper db = DBHelper.getInstance(WYApplication.getInstance());
        try {
            db.reset();
            db.conditionExpress = "id=? and userid=? ";
            db.addConditionParameter("id", id);
            db.addConditionParameter("userid", UserSessionInfo.getInstance().getUserId());
            db.addFieldItem("checked", checked ? "1" : "0");
            db.update("shopcart");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * 审核用户
     */
    public List<ProductsEntity> getAuditList(JSONObject jsonObject) {
        // User records are parsed into ProductsEntity by reusing its fields: name goes to title,
        // userstatus to menucode, statusname to menuname, the region pair to typeid and typename,
        // mobile to memo, username and nickname to the two label names, userid to itemno and the
        // manager pair to the two label file fields. Only "data" is read, with no "detail"
        // fallback, and nothing is saved.
        JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(jsonObject, "data"));
        List<ProductsEntity> entityList = new ArrayList<ProductsEntity>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject productJson = (JSONObject) jsonArray.get(i);
            // Records without an id are skipped, as in getList.
            String id = JSONHelper.getString(productJson, "id");
            if (TextUtils.isEmpty(id))
                continue;
            ProductsEntity productsEntity = new ProductsEntity();
            productsEntity.setId(id);
            productsEntity.setTitle(JSONHelper.getString(productJson,
                    "name"));
            productsEntity.setCreatetime(JSONHelper.getString(productJson,
                    "createtime"));
            productsEntity.setContents(JSONHelper.getString(productJson,
                    "contents"));
            productsEntity.setMenucode(JSONHelper.getString(productJson,
                    "userstatus"));
            productsEntity.setMenuname(JSONHelper.getString(productJson,
                    "statusname"));
            productsEntity.setTypeid(JSONHelper.getString(productJson,
                    "regionid"));
            productsEntity.setTypename(JSONHelper.getString(productJson,
                    "regionname"));
            productsEntity.setMemo(JSONHelper.getString(productJson,
                    "mobile"));
            productsEntity.setLabelName(JSONHelper.getString(productJson,
                    "username"));
            productsEntity.setLabelname2(JSONHelper.getString(productJson,
                    "nickname"));
            productsEntity.setItemno(JSONHelper.getString(productJson,
                    "userid"));
            productsEntity.setImgurl(JSONHelper.getString(productJson,
                    "imgurl"));
            // typename is stored in the entity's type field rather than typename, and amount goes
            // to total below.
            productsEntity.setType(JSONHelper.getString(productJson,
                    "typename"));
            productsEntity.setTotal(JSONHelper.getString(productJson,
                    "amount"));
            productsEntity.setLabelFiles(JSONHelper.getString(productJson,
                    "managerid"));
            productsEntity.setLabelfiles2(JSONHelper.getString(productJson,
                    "managername"));

            entityList.add(productsEntity);
        }
        return entityList;
    }

    /**
     * 获取经销商列表
     */
    public List<ProductsEntity> getSellerList(JSONObject jsonObject) {
        // Seller records also reuse ProductsEntity: userid is written to both title and itemno,
        // userno to barcode, username to menuname, regionname to typename and mobile to memo.
        JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(jsonObject, "data"));
        List<ProductsEntity> entityList = new ArrayList<ProductsEntity>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject productJson = (JSONObject) jsonArray.get(i);
            String id = JSONHelper.getString(productJson, "id");
            if (TextUtils.isEmpty(id))
                continue;
            ProductsEntity productsEntity = new ProductsEntity();
            productsEntity.setId(id);
            productsEntity.setTitle(JSONHelper.getString(productJson,
                    "userid"));
            productsEntity.setCreatetime(JSONHelper.getString(productJson,
                    "createtime"));
            productsEntity.setBarcode(JSONHelper.getString(productJson,
                    "userno"));
            productsEntity.setMenucode(JSONHelper.getString(productJson,
                    "userstatus"));
            productsEntity.setMenuname(JSONHelper.getString(productJson,
                    "username"));
            productsEntity.setTypeid(JSONHelper.getString(productJson,
                    "typeid"));
            productsEntity.setTypename(JSONHelper.getString(productJson,
                    "regionname"));
            productsEntity.setMemo(JSONHelper.getString(productJson,
                    "mobile"));
            productsEntity.setItemno(JSONHelper.getString(productJson,
                    "userid"));
            productsEntity.setImgurl(JSONHelper.getString(productJson,
                    "imgurl"));
            productsEntity.setTotal(JSONHelper.getString(productJson,
                    "amount"));
            // target is read as an int into quantity, unlike the string fields above.
            productsEntity.setQuantity(JSONHelper.getInt(productJson,
                    "target"));

            entityList.add(productsEntity);
        }
        // As with getAuditList, the result is returned without being saved to the database.
        return entityList;
    }

}
