package plus.application.plugins.mybatis.permisson;

import java.sql.Connection;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.statement.select.SelectBody;

import plus.application.plugins.mybatis.InnerInterceptorContext;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDefinition;

/**
 * 权限SQL条件构造<br>
 * <br>
 */
public interface DataScopeSqlProcessor {
	
	/**
	 * 
	 * <br>
	 * @param selectBody
	 * @param connection
	 * @param scopeDefine
	 * @param ctx 
	 * @throws JSQLParserException
	 */
	void process(SelectBody selectBody, Connection connection, DataScopeDefinition scopeDefine,InnerInterceptorContext ctx)
			throws JSQLParserException;
	
}
