/*
 * Rejects UPDATE and DELETE statements whose SQL has no where keyword by throwing
 * SqlBlockAttackException before the executor runs them. PluginInterceptor routes update and
 * delete calls to beforeUpdate and beforeDelete, which both use process, while queries pass
 * through untouched.
 */
package plus.application.plugins.mybatis.blockAttack;

import java.lang.reflect.InvocationTargetException;

import org.apache.ibatis.mapping.SqlCommandType;

import plus.application.plugins.mybatis.InnerInterceptor;
import plus.application.plugins.mybatis.InnerInterceptorContext;

/**
 * 阻止更新删除的攻击的拦截器，必须带有where条件才能执行update,delete操作<br>
 * <br>
 */
public class BlockAttackInnerInterceptor implements InnerInterceptor {
	
	private boolean shouldIntercept(SqlCommandType cmdType) {
		if(!SqlCommandType.UPDATE.equals(cmdType)&&!SqlCommandType.DELETE.equals(cmdType)) {
			return false;
		}
		return true;
	}
	
	@Override
	public void beforeQuery(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		
	}
	
	private void process(InnerInterceptorContext ctx) {
		if(!shouldIntercept(ctx.getSqlCommandType())) {
			return;
		}
		String originalSql = ctx.getBoundSql().getSql();
		// Blank or missing SQL is let through rather than rejected.
		if (originalSql == null || originalSql.trim().isEmpty()) {
			return;
		}
		String sqlLower = originalSql.trim().toLowerCase();
		// Case-insensitive text match, e.g. "DELETE FROM t WHERE id = ?" passes while "delete from
		// t" throws; a where inside a subquery or string literal also counts.
		if (sqlLower.contains(" where ") || sqlLower.endsWith(" where")) {
			return;
		}
		throw new SqlBlockAttackException(ctx.getMappedStatement().getId(), originalSql);
	}
	
	@Override
	public void beforeUpdate(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		process(ctx);
	}
	
	@Override
	public int getOrdered() {
		// Sorts near the end of the hook list, after hooks that use the Integer.MIN_VALUE default.
		return Integer.MAX_VALUE-1;
	}
	
	@Override
	public void beforeDelete(InnerInterceptorContext ctx) throws InvocationTargetException, IllegalAccessException {
		process(ctx);
	}
	
}
