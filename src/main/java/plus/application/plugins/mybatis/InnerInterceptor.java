package plus.application.plugins.mybatis;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;

import org.apache.ibatis.executor.statement.StatementHandler;

/**
 * 拦截器扩展<br>
 * <br>
 */
public interface InnerInterceptor {
	
	/**
	 * 可用于：替换原sql<br>
	 * @param sh
	 */
	default void beforeGetBoundSql(StatementHandler sh) {
	}
	
	/**
	 * 可用于：替换原参数
	 * @param connection
	 * @param transactionTimeout
	 * @param ctx 
	 */
	default void beforePrepare(StatementHandler sh,Connection connection, Integer transactionTimeout, InnerInterceptorContext ctx) {
		
	}
	
	/**
	 * 
	 * <br>
	 * @param ctx 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	default void beforeQuery(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		
	}
	
	/**
	 * <br>
	 * @param ctx 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	default void beforeUpdate(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		
	}
	
	/**
	 * 插件排序，排序越小，执行优先级越高<br>
	 * <br>
	 * @return
	 */
	default int getOrdered() {
		// Hooks run in ascending getOrdered order, so this default puts a hook first.
		// Integer.compare is used for sorting, so the extreme values MIN_VALUE and MAX_VALUE
		// compare without overflow.
		return Integer.MIN_VALUE;
	}
	
	/**
	 * 
	 * <br>
	 * @param ctx
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	default void beforeDelete(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		
	}
	
	/**
	 * 
	 * <br>
	 * @param ctx
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	default void beforeInsert(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		
	}
	
}
