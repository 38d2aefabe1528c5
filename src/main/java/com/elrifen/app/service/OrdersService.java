/*
 * Parses the server's order list into OrdersEntity objects and, through ProductService, the
 * product items nested in each order. Parsing also writes to storage: each order's stored products
 * are deleted and replaced by the freshly parsed items. Calling getList therefore refreshes the
 * local order-item cache as a side effect.
 */
package com.elrifen.app.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.entitys.OrdersEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

public class OrdersService {
	
	/**
	 * 获取订单列表
	 * @param json
	 * @return
	 */
	public List<OrdersEntity> getList(JSONObject json){
		String data = JSONHelper.getString(json, "data");
		JSONArray jsonArray = JSONArray.parseArray(data);
		List<OrdersEntity> ordersList = new ArrayList<OrdersEntity>();
		// One ProductService serves every order row.
		ProductService service = new ProductService();
		for(int i = 0; i < jsonArray.size(); i++){
			JSONObject row = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(row, "id");
			// Rows without an id are skipped with no parsing or database work.
			if(TextUtils.isEmpty(id)) continue;
			OrdersEntity orders = new OrdersEntity();
			orders.setOrdersid(id);
			orders.setUserid(JSONHelper.getString(row, "userid"));
			orders.setOrdersno(JSONHelper.getString(row, "ordersno"));
			orders.setQuantity(JSONHelper.getInt(row, "quantity"));
			orders.setAmount(JSONHelper.getDouble(row, "amount"));
			orders.setShipping(JSONHelper.getDouble(row, "shipping"));
			orders.setTotal(JSONHelper.getDouble(row, "total"));
			orders.setAddressid(JSONHelper.getString(row, "addressid"));
			orders.setStatus(JSONHelper.getString(row, "status"));
			orders.setStatusname(JSONHelper.getString(row, "statusname"));
			orders.setRemarks(JSONHelper.getString(row, "remarks"));
			orders.setCreatetime(JSONHelper.getString(row, "createtime"));
			orders.setImgurl(JSONHelper.getString(row, "imgurl"));
			orders.setSubOrders(JSONHelper.getString(row, "suborders"));
			orders.setFlag(JSONHelper.getInt(row, "flag"));
			
			// "items" is handed over as a JSON string. Each parsed product gets the order id
			// before saving, so the stored rows are tied to their order.
			List<ProductsEntity> listPros = service.getList2(JSONHelper.getString(row, "items"));
			for (ProductsEntity pro : listPros) {
				pro.setOrdersid(orders.getOrdersid());
			}
			// The delete comes before the save, so parsing the same order again replaces its items
			// instead of adding copies.
			service.deleteToDB(orders.getOrdersid());
			service.saveToDB("orders", listPros, true);
			orders.setListPro(listPros);
			ordersList.add(orders);
		}
		return ordersList;
	}
}
