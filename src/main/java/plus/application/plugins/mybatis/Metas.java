package plus.application.plugins.mybatis;

import org.apache.ibatis.mapping.BoundSql;

/**
 * 元数据读取<br>
 * <br>
 */
public final class Metas {
	
	private Metas() {
	}
	
	public static BoundSqlMeta boundSql(BoundSql boundSql) {
		return new BoundSqlMeta(boundSql.getSql());
	}
	
	/**
	 * The SQL text of a BoundSql.
	 */
	public record BoundSqlMeta(String sql) {
	}
	
}
