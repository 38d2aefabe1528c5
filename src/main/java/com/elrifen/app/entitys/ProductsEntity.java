/*
 * Stores one product-style record as a large set of plain fields with getters and setters, plus a
 * no-argument constructor for step-by-step filling and an id-only constructor. Nothing is parsed,
 * derived or validated: numbers stay 0, strings null and checked false until a setter runs.
 */
package com.elrifen.app.entitys;

/**
 * Plain holder for one product row. It is also reused for order lines, applications, sellers,
 * attachments and menu rows, so several fields carry other values there (see the services).
 * labelFiles has two getter spellings because callers use both setLabelFiles and getLabelfiles.
 */
public class ProductsEntity {

	private String id;
	private String title;
	private String createtime;
	/**
	 * Two independent prices; nothing here relates price2 to price.
	 */
	private double price;
	private double price2;
	private String imgurl;
	private String imgurl2;
	/**
	 * Text kept next to imgurl2; the class does not parse it into numbers, and width and height
	 * are set separately.
	 */
	private String imgurl2wh;
	private String imgurl3;
	private String contents;
	private String menuid;
	private String menucode;
	private String menuname;
	private String typeid;
	private String typename;
	private String typename2;
	private String type;
	private String labelName;
	/**
	 * Its setter and getter differ in case (setLabelFiles, getLabelfiles), so tools that pair
	 * accessors by JavaBeans naming see two properties, labelFiles write-only and labelfiles
	 * read-only.
	 */
	private String labelFiles;
	/**
	 * Second label pair; its accessors keep one spelling each, unlike labelFiles.
	 */
	private String labelname2;
	private String labelfiles2;
	/**
	 * Int, not boolean, so the value set is kept as is; unset reads 0.
	 */
	private int recommend;
	private int favcount;
	/**
	 * Two separate counts; neither is derived from the other or from total.
	 */
	private int quantity;
	private int quantity2;
	/**
	 * Kept as text, unlike price, so no arithmetic happens here; a caller needing a number must
	 * parse it and handle null or non-numeric text.
	 */
	private String total;
	private String memo;
	private String ordersid;
	private String shareurl;
	private String level;
	private String standard;
	private String barcode;
	private String itemno;
	/**
	 * Plain int, 0 until setFlag runs.
	 */
	private int flag;
	/**
	 * Two ints stored as given and 0 until set; nothing ties them to imgurl2wh.
	 */
	private int width;
	private int height;
	/**
	 * Selection state held on the record itself, so it travels with the object and stays false for
	 * new instances.
	 */
	private boolean checked;

	/**
	 * Leaves every field at its default; callers fill it through setters.
	 */
	public ProductsEntity() {
	}

	/**
	 * Sets only the id; every other field keeps its default until set.
	 */
	public ProductsEntity(String id) {
		this.id = id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice2(double price2) {
		this.price2 = price2;
	}

	public double getPrice2() {
		return price2;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl2(String imgurl2) {
		this.imgurl2 = imgurl2;
	}

	public String getImgurl2() {
		return imgurl2;
	}

	public void setImgurl2wh(String imgurl2wh) {
		this.imgurl2wh = imgurl2wh;
	}

	public String getImgurl2wh() {
		return imgurl2wh;
	}

	public void setImgurl3(String imgurl3) {
		this.imgurl3 = imgurl3;
	}

	public String getImgurl3() {
		return imgurl3;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}

	public void setMenuid(String menuid) {
		this.menuid = menuid;
	}

	public String getMenuid() {
		return menuid;
	}

	public void setMenucode(String menucode) {
		this.menucode = menucode;
	}

	public String getMenucode() {
		return menucode;
	}

	public void setMenuname(String menuname) {
		this.menuname = menuname;
	}

	public String getMenuname() {
		return menuname;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename2(String typename2) {
		this.typename2 = typename2;
	}

	public String getTypename2() {
		return typename2;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelFiles(String labelFiles) {
		this.labelFiles = labelFiles;
	}

	/**
	 * Returns the value stored by setLabelFiles; note the lower-case f in this name when calling
	 * it.
	 */
	public String getLabelfiles() {
		return labelFiles;
	}

	public void setLabelname2(String labelname2) {
		this.labelname2 = labelname2;
	}

	public String getLabelname2() {
		return labelname2;
	}

	public void setLabelfiles2(String labelfiles2) {
		this.labelfiles2 = labelfiles2;
	}

	public String getLabelfiles2() {
		return labelfiles2;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	public int getRecommend() {
		return recommend;
	}

	public void setFavcount(int favcount) {
		this.favcount = favcount;
	}

	public int getFavcount() {
		return favcount;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity2(int quantity2) {
		this.quantity2 = quantity2;
	}

	public int getQuantity2() {
		return quantity2;
	}

	/**
	 * Accepts any text, including null or an empty string, without checking that it is a number.
	 */
	public void setTotal(String total) {
		this.total = total;
	}

	public String getTotal() {
		return total;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMemo() {
		return memo;
	}

	public void setOrdersid(String ordersid) {
		this.ordersid = ordersid;
	}

	public String getOrdersid() {
		return ordersid;
	}

	public void setShareurl(String shareurl) {
		this.shareurl = shareurl;
	}

	public String getShareurl() {
		return shareurl;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLevel() {
		return level;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getStandard() {
		return standard;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setItemno(String itemno) {
		this.itemno = itemno;
	}

	public String getItemno() {
		return itemno;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

}
