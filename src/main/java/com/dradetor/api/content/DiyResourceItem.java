/*
 * Holder for a name and a list of resource strings; the name can only be set, while the list can
 * be both set and read.
 */
package com.dradetor.api.content;

import java.util.ArrayList;

/**
 * 机型的DIY资源：名称及图片地址(空图、背景图、遮罩图)
 */
public class DiyResourceItem {
	private String name;
	private ArrayList<String> resourceList;

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> getResourceList() {
		return resourceList;
	}

	public void setResourceList(ArrayList<String> resourceList) {
		this.resourceList = resourceList;
	}
}
