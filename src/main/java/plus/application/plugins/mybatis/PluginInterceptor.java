/*
 * Registers as a MyBatis plugin on Executor and StatementHandler and passes each intercepted call
 * to an ordered list of InnerInterceptor hooks before MyBatis continues. plugin wraps the two
 * target types in proxies. intercept builds one InnerInterceptorContext per call and hands it to
 * the hooks in ascending getOrdered order, then proceeds with the original call unless a hook
 * leaves a result on the context. onInterceptor picks the hook: Executor calls go to beforeQuery,
 * beforeInsert, beforeUpdate or beforeDelete by command type, and StatementHandler calls go to
 * beforeGetBoundSql or beforePrepare.
 */
package plus.application.plugins.mybatis;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * mybatis拦截器<br>
 * <br>
 */
@Intercepts({ @Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class, Integer.class }),
	@Signature(type = StatementHandler.class, method = "getBoundSql", args = {}),
	@Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }),
	@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class }),
	@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class }) })
public class PluginInterceptor implements Interceptor {
	
	// Kept sorted by getOrdered through the add and set methods; an empty list makes intercept a
	// plain pass-through.
	private List<InnerInterceptor> innerInterceptors = new ArrayList<InnerInterceptor>();
	
	/**
	 * 
	 * <br>
	 * @param interceptor
	 */
	public void addInnerInterceptor(InnerInterceptor interceptor) {
		innerInterceptors.add(interceptor);
		// Re-sorts after every add; List.sort is stable, so hooks with equal order keep their
		// insertion order, e.g. two hooks on the Integer.MIN_VALUE default run in the order they
		// were added.
		sortInnerInterceptors();
	}
	
	/**
	 * 
	 * <br>
	 * @return
	 */
	public List<InnerInterceptor> getInnerInterceptors() {
		// Returns the live list, so elements added through it are not re-sorted.
		return innerInterceptors;
	}
	
	/**
	 * 
	 * <br>
	 * @param innerInterceptors
	 */
	public void setInnerInterceptors(List<InnerInterceptor> innerInterceptors) {
		this.innerInterceptors = innerInterceptors;
		// Sorts the caller's list in place, because the field now holds that same list.
		sortInnerInterceptors();
	}
	
	private void sortInnerInterceptors() {
		this.innerInterceptors.sort((x, y) -> Integer.compare(x.getOrdered(), y.getOrdered()));
	}
	
	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		if (innerInterceptors == null || innerInterceptors.isEmpty()) {
			return invocation.proceed();
		}
		InnerInterceptorContext ctx=new InnerInterceptorContext(invocation);
		for (InnerInterceptor inner : innerInterceptors) {
			onInterceptor(inner,ctx);
			// 拦截器已给出结果时直接返回，不再执行原方法
			if(ctx.getInvokedResult()!=null) {
				return ctx.getInvokedResult();
			}
		}
		return invocation.proceed();
	}
	
	private void onInterceptor(InnerInterceptor inner, InnerInterceptorContext ctx)
			throws InvocationTargetException, IllegalAccessException {
		Object target = ctx.getInvocation().getTarget();
		Object args[] = ctx.getInvocation().getArgs();
		if (target instanceof Executor) {
			// Command types other than the four below, such as FLUSH or UNKNOWN, invoke no hook.
			SqlCommandType cmdType=ctx.getSqlCommandType();
			if (SqlCommandType.SELECT.equals(cmdType)) {
				inner.beforeQuery(ctx);
			} else if (SqlCommandType.INSERT.equals(cmdType)) {
				inner.beforeInsert(ctx);
			} else if (SqlCommandType.UPDATE.equals(cmdType)) {
				inner.beforeUpdate(ctx);
			} else if (SqlCommandType.DELETE.equals(cmdType)) {
				inner.beforeDelete(ctx);
			}
		} else {
			StatementHandler sh = (StatementHandler) target;
			// A proxied no-argument method such as getBoundSql reaches the handler with null args,
			// which is how this branch tells it apart from prepare(Connection, Integer).
			if (args == null) {
				inner.beforeGetBoundSql(sh);
			} else {
				Connection connection = (Connection) args[0];
				Integer transactionTimeout = (Integer) args[1];
				inner.beforePrepare(sh, connection, transactionTimeout,ctx);
			}
		}
	}
	
	@Override
	public Object plugin(Object target) {
		// Only these two types are wrapped; the @Intercepts signatures decide which of their
		// methods reach intercept.
		if (target instanceof Executor || target instanceof StatementHandler) {
			return Plugin.wrap(target, this);
		}
		return target;
	}
	
	@Override
	public void setProperties(Properties properties) {
	}
	
}
