package com.alibaba.android.wing.storage;

/**
 * 统一管理内置产品key/value存储的接口
 * 
 */
public interface Storage {
	// Wing BridgeContext API name
	String API = "storage";
	
	/**
	 * 获取一个给定产品中的指定key对应的值。
	 * 
	 * @param prd
	 *            产品名称。
	 * @param key
	 *            键。
	 * @return 存储的键值，未找到时返回null。
	 */
	String get(String prd, String key);

	/**
	 * 存储一个对应给定产品和key的值。
	 * 
	 * @param prd
	 *            产品名称。
	 * @param key
	 *            键。
	 * @param value
	 *            要存储的键值。
	 * @param exp
	 *            过期时间。如果大于等于1，则存储的键值会在指定的时间段（秒数）后被移除。
	 * @return true表示存储成功，否则为失败。
	 */
	boolean put(String prd, String key, String value, long exp);

	/**
	 * 当且仅当 oldValue 与现存值相等时， 存储一个对应给定产品和key的值。
	 * <p>
	 * 其中，如果 oldValue 为 null，则当不存在以 key 为键的存储的键值时， 本接口才能存储一个对应给定产品和key的值。
	 * </p>
	 * 
	 * @param prd
	 *            产品名称。
	 * @param key
	 *            键。
	 * @param oldValue
	 *            旧值。
	 * @param newValue
	 *            新值。
	 * @param exp
	 *            过期时间。如果大于等于1，则存储的键值会在指定的时间段（秒数）后被移除。
	 * @return true表示存储成功，否则为失败。
	 */
	boolean putWithCheck(String prd, String key, String oldValue,
			String newValue, long exp);

	/**
	 * 将一个给定产品中的指定key移除。
	 * 
	 * @param prd
	 *            产品名称。
	 * @param key
	 *            键。
	 * @return true表示成功，false表示失败。
	 */
	boolean remove(String prd, String key);

	/**
	 * 当且仅当 oldValue 与现存值相等时，移除指定产品key存储的键值。
	 * <p>
	 * 其中，如果 oldValue 为 null，本接口相当于不起作用。
	 * </p>
	 * 
	 * @param prd
	 *            产品名称。
	 * @param key
	 *            键。
	 * @param oldValue
	 *            旧值。
	 * @return true表示成功，否则为失败。
	 */
	boolean removeWithCheck(String prd, String key, String oldValue);
}
