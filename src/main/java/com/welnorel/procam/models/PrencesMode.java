package com.welnorel.procam.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One camera setting: its key, its current value and the values it can take.
 */
public class PrencesMode implements Serializable {
	private static final long serialVersionUID = 1L;
	public String def_str;
	public String def_str_value;
	/**
	 * The list starts empty, never null. getList_item returns this same list, so callers' changes
	 * land here.
	 */
	public List<String> list_item = new ArrayList<String>();

	public void setDef_str(String def_str) {
		this.def_str = def_str;
	}
	public String getDef_str_value() {
		return def_str_value;
	}
	public void setDef_str_value(String def_str_value) {
		this.def_str_value = def_str_value;
	}
	public List<String> getList_item() {
		return list_item;
	}
}
