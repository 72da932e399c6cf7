/*
 * Keeps, for each thread, the data scope values and an ignore flag that callers set before mapper
 * calls. clear removes both, so a pooled thread does not carry them into its next call.
 */
package plus.application.plugins.mybatis.permisson;

import java.util.Map;

/**
 * 当前线程的数据权限值<br>
 * <br>
 */
public final class DataScopeContext {
	
	/**
	 * Scope key -> List&lt;String&gt; of values, for the current thread.
	 */
	private static final ThreadLocal<Map<String, ?>> dataScopes = new ThreadLocal<>();
	
	private static final ThreadLocal<Boolean> ignore = new ThreadLocal<>();
	
	private DataScopeContext() {
	}
	
	public static Map<String, ?> getDataScopes() {
		return dataScopes.get();
	}
	
	public static void setDataScopes(Map<String, ?> scopes) {
		dataScopes.set(scopes);
	}
	
	public static boolean isIgnore() {
		// An unset flag reads as false.
		return Boolean.TRUE.equals(ignore.get());
	}
	
	public static void setIgnore(boolean value) {
		ignore.set(value);
	}
	
	public static void clear() {
		dataScopes.remove();
		ignore.remove();
	}
	
}
