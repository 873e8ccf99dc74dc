/*
 * Plain holder for one delivery address: name, phone, probablyAddress, detailAddress, and the four
 * region levels province, city, district and town. Every field is a String that stays null until
 * set, and the setters store values without checks.
 */
package net.ralrovo.shoppingcart;

/**
 * 收货地址
 */
public class AddressBean {
	private String name;
	private String phone;
	private String probablyAddress;
	private String detailAddress;
	/**
	 * The four region fields are independent; nothing here keeps them consistent with each other
	 * or with the address text.
	 */
	private String province;
	private String city;
	private String district;
	private String town;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProbablyAddress() {
		return probablyAddress;
	}

	public void setProbablyAddress(String probablyAddress) {
		this.probablyAddress = probablyAddress;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}
}
