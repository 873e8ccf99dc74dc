/*
 * Mutable record for one cart line: product fields, a per-unit price, a quantity and the chosen
 * flag that ShopAdapter reads and writes. Nothing here checks values, so a quantity of 0 or below,
 * or a null name, is stored as given.
 */
package net.ralrovo.shoppingcart;

/**
 * 购物车中的一种商品
 */
public class shopBean {
	private int productId;
	private String sub_Path;
	private String shopPicture;
	private String storeName;
	private String productName;
	private String shopDescription;
	/**
	 * Per-unit price. ShopAdapter multiplies it by quantity and rounds the sum to cents.
	 */
	private double shopPrice;
	private String spec;
	/**
	 * Any int is accepted here. Only ShopAdapter's minus button keeps it at 1 or more.
	 */
	private int quantity;
	/**
	 * After each ShopAdapter.notifyDataSetChanged this matches the adapter's isSelected entry for
	 * the row.
	 */
	private boolean choosed;

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setSub_Path(String sub_Path) {
		this.sub_Path = sub_Path;
	}

	public void setShopPicture(String shopPicture) {
		this.shopPicture = shopPicture;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setShopDescription(String shopDescription) {
		this.shopDescription = shopDescription;
	}

	public double getShopPrice() {
		return shopPrice;
	}

	public void setShopPrice(double shopPrice) {
		this.shopPrice = shopPrice;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isChoosed() {
		return choosed;
	}

	public void setChoosed(boolean choosed) {
		this.choosed = choosed;
	}
}
