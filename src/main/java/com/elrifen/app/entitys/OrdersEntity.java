/*
 * The class parses and sums nothing: quantity, amount, shipping and total are stored exactly as
 * set, and the caller keeps them consistent with each other and with the product list.
 */
package com.elrifen.app.entitys;

import java.util.List;

/**
 * Plain holder for one order. subOrders holds the JSON array text of the sub-orders, and in seller
 * lists addressid holds a JSON object text.
 */
public class OrdersEntity {

	private String ordersid;
	private String userid;
	private String ordersno;
	/**
	 * Stored separately from listPro; nothing here recomputes it from the products.
	 */
	private int quantity;
	private double amount;
	private double shipping;
	/**
	 * Not computed from amount and shipping here; the getter returns whatever the setter received.
	 */
	private double total;
	private String addressid;
	/**
	 * The status code and its display text in statusname are set independently.
	 */
	private String status;
	private String statusname;
	private String remarks;
	private String createtime;
	private String imgurl;
	private String subOrders;
	/**
	 * Plain int, 0 until setFlag runs.
	 */
	private int flag;
	/**
	 * Null until setListPro runs; the setter keeps the caller's own list, so later changes to that
	 * list show through getListPro.
	 */
	private List<ProductsEntity> listPro;

	public void setOrdersid(String ordersid) {
		this.ordersid = ordersid;
	}

	public String getOrdersid() {
		return ordersid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setOrdersno(String ordersno) {
		this.ordersno = ordersno;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setShipping(double shipping) {
		this.shipping = shipping;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getTotal() {
		return total;
	}

	public void setAddressid(String addressid) {
		this.addressid = addressid;
	}

	public String getAddressid() {
		return addressid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusname(String statusname) {
		this.statusname = statusname;
	}

	public String getStatusname() {
		return statusname;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setSubOrders(String subOrders) {
		this.subOrders = subOrders;
	}

	public String getSubOrders() {
		return subOrders;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public void setListPro(List<ProductsEntity> listPro) {
		this.listPro = listPro;
	}

	public List<ProductsEntity> getListPro() {
		return listPro;
	}

}
