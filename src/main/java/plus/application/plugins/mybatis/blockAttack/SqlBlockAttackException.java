/*
 * Unchecked exception carrying the mapped statement id and the rejected SQL; it sets no message,
 * so handlers read both getters.
 */
package plus.application.plugins.mybatis.blockAttack;

/**
 * sql攻击异常<br>
 * <br>
 */
public class SqlBlockAttackException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	private String sql;
	
	private String statementId;
	
	public SqlBlockAttackException(String statementId,String sql) {
		this.statementId=statementId;
		this.sql=sql;
	}
	
	public String getSql() {
		return sql;
	}
	
	public String getStatementId() {
		return statementId;
	}
	
}
