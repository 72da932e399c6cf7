/*
 * Adds data-permission conditions to SELECT statements at StatementHandler.prepare time by parsing
 * the bound SQL with JSqlParser, editing the parse tree and writing it back. beforePrepare looks
 * up the statement's DataScopeDefinition through DataScopeStatementHolder and may append an EXISTS
 * subquery built from the definition's existsSql. It then hands each plain SELECT body, or each
 * branch of a UNION-style set operation, to the DataScopeSqlProcessor, which may flag the context
 * as changed. When the flag is set, the regenerated SQL replaces BoundSql's private sql field. The
 * no-argument constructor uses mysql with DefaultDataScopeSqlProcessor.
 */
package plus.application.plugins.mybatis.permisson;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import plus.application.plugins.mybatis.Dialect;
import plus.application.plugins.mybatis.InnerInterceptor;
import plus.application.plugins.mybatis.InnerInterceptorContext;
import plus.application.plugins.mybatis.Metas;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDefinition;

/**
 * 数据权限<br>
 * <br>
 */
public class DataScopeInnerInterceptor implements InnerInterceptor {
	
	private static final Logger logger = LoggerFactory.getLogger(DataScopeInnerInterceptor.class);
	
	private DataScopeSqlProcessor dataScopeSqlProcessor;
	
	private Dialect dialect;
	
	public DataScopeInnerInterceptor() {
		this.dialect=Dialect.mysql;
		this.dataScopeSqlProcessor=new DefaultDataScopeSqlProcessor();
	}
	
	public DataScopeInnerInterceptor(Dialect dialect,DataScopeSqlProcessor processor) {
		this.dialect=dialect;
		this.dataScopeSqlProcessor=processor;
	}
	
	/**
	 * True for SELECT unless DataScopeContext.isIgnore() reports true, so inserts, updates and
	 * deletes get no scope conditions from this interceptor.
	 */
	public boolean accept(SqlCommandType cmdType) {
		if(SqlCommandType.SELECT.equals(cmdType)) {
			if(!DataScopeContext.isIgnore()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout,
			InnerInterceptorContext ctx) {
		if(!accept(ctx.getSqlCommandType())) {
			return;
		}
		// Set before the definition lookup, so the context carries the dialect even when no scope
		// applies.
		ctx.setDialect(dialect);
		MappedStatement ms = ctx.getMappedStatement();
		DataScopeDefinition define = DataScopeStatementHolder.getDataScopeDefine(ms);
		// No definition, or an empty one, leaves the SQL unchanged.
		if (define == null||define.isEmpty()) {
			return;
		}
		BoundSql boundSql = ctx.getBoundSql();
		Metas.BoundSqlMeta sqlMeta = Metas.boundSql(boundSql);
		String sql = sqlMeta.sql();
		Statement st;
		try {
			st = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			// SQL that cannot be parsed fails the query instead of running without scope
			// conditions.
			throw new RuntimeException(e);
		}
		if (st instanceof Select) {
			try {
				if (define.getExistsSql() != null && define.getExistsSql().length() > 0) {
					boolean changed = preprocessSelect((Select) st, define.getExistsSql());
					// Runs before the processor, so a true flag the processor sets afterwards is
					// not overwritten by this assignment.
					ctx.setSqlChanged(changed);
				}
				
				parseSelect((Select) st, connection, define,ctx);
			} catch (JSQLParserException e) {
				throw new RuntimeException("datascope sql parse errr", e);
			}
		}
		// Unless some step flagged a change, the original SQL text is kept exactly as it was.
		if(ctx.isSqlChanged()) {
			String rewriteSql = st.toString();
			try {
				// BoundSql has no setter for its SQL, so the private sql field is overwritten via
				// reflection; parameter mappings are left as they were.
				Field sqlField = BoundSql.class.getDeclaredField("sql");
				sqlField.setAccessible(true);
				sqlField.set(boundSql, rewriteSql);
			} catch (Exception e) {
				throw new RuntimeException("Failed to rewrite SQL via reflection", e);
			}
		}
	}
	
	private boolean preprocessSelect(Select st, String existsSubQuery) {
		// 校验SQL是否为SELECT语句（防止非查询语句注入）
		if (!existsSubQuery.toLowerCase().startsWith("select")) {
			throw new IllegalArgumentException("[existsSql] must be a SELECT statement: " + existsSubQuery);
		}
		SelectBody selectBody = st.getSelectBody();
		if (selectBody instanceof PlainSelect plainSelect) {
			Expression where = plainSelect.getWhere();
			 ExistsExpression existsExpr = createExistsExpression(plainSelect.getFromItem(),existsSubQuery);
			 if(existsExpr==null) {
				 return false;
			 }
			// 若原WHERE为空直接设置，否则用AND拼接（避免覆盖原条件）
			if (where == null) {
				plainSelect.setWhere(existsExpr);
			} else {
				// Example: a where of "status = 1" becomes "status = 1 AND EXISTS (SELECT ...)".
				AndExpression andExpr = new AndExpression(where, existsExpr);
				plainSelect.setWhere(andExpr);
			}
			return true;
		}else if(selectBody instanceof SetOperationList) {
			// UNION/INTERSECT等集合操作暂不支持existsSql
			logger.debug("DataScope with existsSql is not supported for UNION/INTERSECT queries");
		}
		return false;
	}
	
	private ExistsExpression createExistsExpression(FromItem fromItem,String existsSql) {
		// Keeps the text from before placeholder substitution for the error message.
		String existsSubQuery=existsSql;
		// Only a plain table as the FROM item is handled; with joins the first FROM table supplies
		// the alias, and a subquery in FROM yields null so the caller leaves the where clause
		// alone.
		if (fromItem instanceof Table table) {
			// With alias u, "${tableAlias}.dept_id" becomes "u.dept_id". Without an alias the
			// table name is used, e.g. "user.dept_id".
			String tableAlias = (table.getAlias() == null ? table.getFullyQualifiedName() : table.getAlias().getName()) + ".";
			existsSql = existsSql.replace("${tableAlias}.", tableAlias);
			SubSelect subSelect;
			try {
				Statement subStmt = CCJSqlParserUtil.parse(existsSql);
				if (!(subStmt instanceof Select)) {
					throw new IllegalArgumentException("[existsSql] must be a SELECT statement");
				}
				subSelect = new SubSelect();
				subSelect.setSelectBody(((Select) subStmt).getSelectBody()); // 关键：设置SubSelect的内容
			} catch (JSQLParserException e) {
				throw new RuntimeException("Failed to parse existsSql: " + existsSubQuery, e);
			}
			ExistsExpression existsExpr = new ExistsExpression();
			existsExpr.setRightExpression(subSelect);
			return existsExpr;
		}else {
			logger.debug("Not plan!!!!");
			return null;
		}
	}
	
	private void parseSelect(Select select, Connection connection, DataScopeDefinition scopeDefine,
			InnerInterceptorContext ctx) throws JSQLParserException {
		SelectBody selectBody = select.getSelectBody();
		// Bodies of other kinds get no scope conditions.
		if (selectBody instanceof PlainSelect) {
			setWhere(selectBody, connection, scopeDefine,ctx);
		} else if (selectBody instanceof SetOperationList) {
			SetOperationList setOperationList = (SetOperationList) selectBody;
			List<SelectBody> selectBodyList = setOperationList.getSelects();
			for (SelectBody sb : selectBodyList) {
				setWhere(sb, connection, scopeDefine,ctx);
			}
		} 
	}
	
	private void setWhere(SelectBody selectBody, Connection connection, DataScopeDefinition scopeDefine,
			InnerInterceptorContext ctx) throws JSQLParserException {
		dataScopeSqlProcessor.process(selectBody, connection, scopeDefine,ctx);
	}
	
	@Override
	public int getOrdered() {
		// Sorts first among hooks, tying with the interface default.
		return Integer.MIN_VALUE;
	}
}
