package com.welnorel.procam.json;

import java.util.List;
import java.util.Map;

/**
 * Lets a parser choose which collection types it returns for JSON objects and arrays.
 */
public interface ContainerFactory {
	/**
	 * @return A Map instance to store JSON object.
	 */
	public Map<Object, Object> createObjectContainer();
	
	/**
	 * @return A List instance to store JSON array.
	 */
	public List<?> creatArrayContainer();
}
