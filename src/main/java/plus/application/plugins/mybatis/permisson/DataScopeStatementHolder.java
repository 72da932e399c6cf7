/*
 * Finds the DataScopeDefinition for a mapped statement, preferring one held by DataScopeRegistry
 * and otherwise building one from the @DataScope annotation on the mapper method. Annotation
 * results are registered back into the registry under the statement id, so later calls find them
 * there. statementReadFlag records statements already inspected, so later calls for unannotated
 * statements skip reflection.
 */
package plus.application.plugins.mybatis.permisson;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;

import plus.application.plugins.mybatis.permisson.annotations.DataColumn;
import plus.application.plugins.mybatis.permisson.annotations.DataScope;
import plus.application.plugins.mybatis.permisson.annotations.DataScopeIgnore;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDefinition;

/**
 * Sql语句权限持有器<br>
 * <br>
 */
class DataScopeStatementHolder {
	
	private DataScopeStatementHolder() {
	}
	
	private static Set<String> statementReadFlag=ConcurrentHashMap.newKeySet();
	
	public static DataScopeDefinition getDataScopeDefine(MappedStatement ms) {
		String statementId=ms.getId();
		DataScopeDefinition define=DataScopeRegistry.getStatementDefine(statementId);
		if(define!=null) {
			return define;
		}
		// Statements already inspected with no usable annotation return null here without
		// reflecting again.
		if(statementReadFlag.contains(statementId)) {
			return define;
		}
		DataScope ds;
		try {
			ds = readDataScope(ms);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Marked before the null check so unannotated methods are not inspected again; a
		// ClassNotFoundException leaves the statement unmarked.
		statementReadFlag.add(statementId);
		if(ds==null) {
			return null;
		}
		DataScopeDefinition dsDef=new DataScopeDefinition();
		
		dsDef.setId(statementId);
		// An empty annotation value becomes null, the same as a missing existsSql.
		dsDef.setExistsSql(ds.existsSql() != null && !ds.existsSql().isEmpty() ? ds.existsSql() : null);
		String[] withScopes=ds.withScopes();
		if (withScopes != null && withScopes.length > 0) {
			// Joined with commas, the format that DataScopeRegistry.getDefinition splits.
			dsDef.setWithScopes(String.join(",", withScopes) );
		}
		for (DataColumn dc : ds.values()) {
			DataScopeDefinition.ColumnDefinition def=new DataScopeDefinition.ColumnDefinition();
			def.setKey(dc.key());
			def.setColumnAlias(dc.alias());
			def.setColumn(dc.column());
			def.setDataType(dc.dataType());
			dsDef.addDefinition(def);
		}
		DataScopeRegistry.registStatementDefine(statementId,dsDef);
		return dsDef;
	}
	
	private static DataScope readDataScope(MappedStatement ms) throws ClassNotFoundException {
		String statementId=ms.getId();
		// Example: com.x.UserMapper.list gives class com.x.UserMapper and method list.
		String className=  statementId.substring(0,statementId.lastIndexOf("."));
		String methodName=  statementId.substring(statementId.lastIndexOf(".")+1);
		Class<?> clazz=Class.forName(className);
		Method []methods=clazz.getMethods();
		// getMethods includes inherited public methods; the first one named methodName decides,
		// and among overloads that choice follows getMethods order, which is unspecified.
		for (Method m : methods) {
			if(!m.getName().equals(methodName)) {
				continue;
			}
			if(m.isAnnotationPresent(DataScopeIgnore.class)){
				DataScopeIgnore dsIgnore=m.getAnnotation(DataScopeIgnore.class);
				// A true DataScopeIgnore overrides any DataScope on the same method.
				if(dsIgnore.value()) {
					return null;
				}
			}
			return m.getAnnotation(DataScope.class);
		}
		return null;
	}
}
