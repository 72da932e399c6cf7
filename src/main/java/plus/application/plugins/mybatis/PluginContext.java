package plus.application.plugins.mybatis;

/**
 * 插件参数<br>
 * <br>
 */
public interface PluginContext {
	
	/**
	 * 
	 * <br>
	 * @param key
	 * @param value
	 */
	void setAttribute(String key, Object value);
	
	/**
	 * 
	 * <br>
	 * @param key
	 * @return
	 */
	Object getAttribute(String key);
	
	/**
	 * 
	 * <br>
	 */
	void clear();

	/**
	 * 
	 * <br>
	 * @param key
	 */
	void removeAttribute(String key);
	
}
