/*
 * Holds one spinner choice: a display name and a pcode string, both null until their setters run.
 */
package net.ralrovo.address;

/**
 * 地区下拉框的一项：名称和 tp_city 中的 id
 */
public class MyListItem {
	private String name;
	private String pcode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
}
