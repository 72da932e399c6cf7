/*
 * Names the database dialects that interceptors record on the intercept context.
 */
package plus.application.plugins.mybatis;

/**
 * 数据库方言<br>
 * <br>
 */
public enum Dialect {
	mysql, mariadb, sqlite, oracle, hsqldb, postgresql, sqlserver, db2, informix, h2, sqlserver2012,other;
}
