package plus.application.plugins.mybatis;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.reflection.SystemMetaObject;

import lombok.Getter;
import lombok.Setter;

/**
 * 拦截器上下文，一次拦截调用共享一个<br>
 * <br>
 */
public class InnerInterceptorContext implements PluginContext {
	
	@Getter
	private final Invocation invocation;
	
	@Getter
	@Setter
	private Dialect dialect;
	
	@Getter
	@Setter
	private boolean sqlChanged;
	
	/**
	 * A non-null result answers the intercepted call; the original method then does not run.
	 */
	@Getter
	@Setter
	private Object invokedResult;
	
	private final Map<String, Object> attributes = new HashMap<>();
	
	public InnerInterceptorContext(Invocation invocation) {
		this.invocation = invocation;
	}
	
	/**
	 * Executor calls carry the statement as first argument; a StatementHandler holds its own.
	 */
	public MappedStatement getMappedStatement() {
		if (invocation.getTarget() instanceof Executor) {
			return (MappedStatement) invocation.getArgs()[0];
		}
		return (MappedStatement) SystemMetaObject.forObject(invocation.getTarget()).getValue("delegate.mappedStatement");
	}
	
	public SqlCommandType getSqlCommandType() {
		return getMappedStatement().getSqlCommandType();
	}
	
	/**
	 * The BoundSql argument of the 6-argument query, else the statement's for the parameter; a
	 * StatementHandler gives its own.
	 */
	public BoundSql getBoundSql() {
		Object[] args = invocation.getArgs();
		if (!(invocation.getTarget() instanceof Executor)) {
			return ((StatementHandler) invocation.getTarget()).getBoundSql();
		}
		if (args.length == 6) {
			return (BoundSql) args[5];
		}
		return getMappedStatement().getBoundSql(args[1]);
	}
	
	@Override
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	@Override
	public Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	@Override
	public void clear() {
		attributes.clear();
	}
	
	@Override
	public void removeAttribute(String key) {
		attributes.remove(key);
	}
	
}
