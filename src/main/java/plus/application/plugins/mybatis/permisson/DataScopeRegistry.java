/*
 * Holds the process-wide data scope definitions in two static maps: scope id to
 * DataScopeDefinition, and mapped-statement id to a pair of scope id and existsSql. Definitions
 * arrive from XML, read from the classpath resource META-INF/dataScope.xml when the class is
 * initialised and from any later registFromClassPath call, or from annotations through
 * registStatementDefine. getStatementDefine joins the two maps into a per-statement copy, and
 * getDefinition resolves a column key through a scope and then its withScopes.
 */
package plus.application.plugins.mybatis.permisson;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import plus.application.plugins.mybatis.PluginUtils;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDefinition;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDoc;
import plus.application.plugins.mybatis.permisson.bean.DataScopeMapper;
import plus.application.plugins.mybatis.permisson.bean.DataScopeStatement;

/**
 * 权限注册器<br>
 * <br>
 */
public class DataScopeRegistry {
	
	private static final Logger log=LoggerFactory.getLogger(DataScopeRegistry.class);
	
	private DataScopeRegistry() {
	}
	
	/**
	 * Each value is {scopeId, existsSql}; statements that come from one mapper entry share the
	 * same array.
	 */
	private static Map<String,String[]> statementDataScopeMap=new ConcurrentHashMap<String, String[]>();
	
	private static Map<String,DataScopeDefinition> dataScopeMap=new ConcurrentHashMap<String, DataScopeDefinition>();
	
	static {
		try {
			// Failures are only logged, so the class stays usable with whatever was registered
			// before the failure.
			registFromClassPath("META-INF/dataScope.xml");
		} catch (Exception e) {
			log.error("Regist default datascope error", e);
		}
	}
	
	public static boolean containsDefine(String statementId) {
		return statementDataScopeMap.containsKey(statementId);
	}
	
	/**
	 * 
	 * <br>
	 * @param statementId
	 * @param define
	 */
	public static void registStatementDefine(String statementId,DataScopeDefinition define) {
		log.info("Regist statement define[{}]:{}",statementId,define);
		// The definition's own id becomes the scope id, so registering the same id again replaces
		// the earlier scope.
		dataScopeMap.put(define.getId(), define);
		statementDataScopeMap.put(statementId, new String[] {define.getId(),define.getExistsSql()});
	}
	
	/**
	 * 
	 * <br>
	 * @param define
	 */
	public static void registDataScope(DataScopeDefinition define) {
		log.info("Regist datascope :{}",define);
		dataScopeMap.put(define.getId(), define);
	}
	
	/**
	 * 
	 * <br>
	 * @param statementId
	 * @return
	 */
	public static DataScopeDefinition getStatementDefine(String statementId) {
		String[] scopeAndExistsSql=statementDataScopeMap.get(statementId);
		// Returns null when the statement is unmapped or its scope id was never registered, e.g. a
		// mapper entry naming a useScope that no scope defines.
		if(scopeAndExistsSql!=null&&scopeAndExistsSql.length>=2) {
			DataScopeDefinition def= dataScopeMap.get(scopeAndExistsSql[0]);
			if(def==null) {
				return null;
			}
			// Statements sharing one scope get their own copy with their own existsSql.
			DataScopeDefinition copy=new DataScopeDefinition();
			copy.setId(def.getId());
			copy.setWithScopes(def.getWithScopes());
			copy.setColumns(def.getColumns());
			copy.setExistsSql(scopeAndExistsSql[1]);
			return copy;
		}
		return null;
	}
	
	/**
	 * 
	 * <br>
	 * @param scopeId
	 * @return
	 */
	public static DataScopeDefinition getDataScope(String scopeId) {
		return dataScopeMap.get(scopeId);
	}
	
	/**
	 * 
	 * <br>
	 * @param xmlClassPath
	 */
	public static void registFromClassPath(String xmlClassPath) {
		log.debug("Regist datascope defines by path:{}", xmlClassPath);
		// Null for a missing resource, unlike Resources.getResourceAsStream, which throws.
		InputStream in = DataScopeRegistry.class.getClassLoader().getResourceAsStream(xmlClassPath);
		if (in == null) {
			log.info("DataScope resource not exists!");
			return;
		}
		DataScopeDoc doc = null;
		// try (in) closes the stream once parsing ends, whether it succeeds or not.
		try (in) {
			doc = PluginUtils.readXml(in, DataScopeDoc.class);
		} catch (JAXBException | XMLStreamException | IOException e) {
			throw new RuntimeException("Read datascope definition error", e);
		}
		// Scopes are registered before statement mappings, but mappings look up scope ids only at
		// lookup time, so order across files does not matter for that lookup.
		List<DataScopeDefinition> stds = doc.getDataScopes();
		if (stds != null) {
			for (DataScopeDefinition r : stds) {
				registDataScope(r);
			}
		}
		List<DataScopeMapper> mappers = doc.getDataScopeMappers();
		if (mappers != null) {
			for (DataScopeMapper r : mappers) {
				if(r.getUseScope()==null||r.getUseScope().isEmpty()) {
					// Validation throws midway, leaving entries handled earlier in this document
					// registered.
					throw new IllegalArgumentException("DataScope Mapper must set useScope["+r.getClazz()+"]");
				}
				if(r.getMethods()==null||r.getMethods().isEmpty()) {
					throw new IllegalArgumentException("DataScope Mapper must set methods["+r.getClazz()+"]");
				}
				String[] statementDataScopeValue=new String[] {r.getUseScope(),r.getExistsSql()};
				// Method names are split on commas without trimming, e.g. clazz com.x.UserMapper
				// with methods "list,count" maps com.x.UserMapper.list and com.x.UserMapper.count
				// to one shared array.
				String[] methodArr=r.getMethods().split(",");
				for (String method : methodArr) {
					statementDataScopeMap.put(r.getClazz()+"."+method, statementDataScopeValue);
				}
			}
		}
		List<DataScopeStatement> sts = doc.getStatements();
		if (sts != null) {
			for (DataScopeStatement st : sts) {
				if(st.getUseScope()==null||st.getUseScope().isEmpty()) {
					throw new IllegalArgumentException("DataScope Statement must set useScope["+st.getId()+"]");
				}
				// Statement entries come last, so they replace a mapper mapping for the same id.
				statementDataScopeMap.put(st.getId(), new String[] {st.getUseScope(),st.getExistsSql()});
			}
		}
	}
	
	public static DataScopeDefinition.ColumnDefinition getDefinition(DataScopeDefinition scopeDefine, String scopeKey) {
		DataScopeDefinition.ColumnDefinition def = scopeDefine.getDefinition(scopeKey);
		if (def != null) {
			return def;
		}
		if (scopeDefine.getWithScopes() == null|| scopeDefine.getWithScopes().isEmpty()) {
			return def;
		}
		// Referenced scopes are searched in listed order and the first match wins; their own
		// withScopes are not followed.
		String[] scopes = scopeDefine.getWithScopes().split(",");
		for (String scope : scopes) {
			DataScopeDefinition refDef = dataScopeMap.get(scope);
			if (refDef != null && !refDef.isEmpty()) {
				def = refDef.getDefinition(scopeKey);
				if (def != null) {
					return def;
				}
			}
		}
		return def;
	}
	
}
