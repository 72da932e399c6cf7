/*
 * Runnable demonstration on MariaDB. One PluginInterceptor holds DataScopeInnerInterceptor and
 * BlockAttackInnerInterceptor. It recreates example_staff and inserts three staff rows. It then
 * prints the names filtered to dept sales, prints them again with the scope ignored, and shows an
 * unfiltered delete being blocked. Connection settings come from the mariadb.* system properties,
 * with local defaults.
 */
package plus.application.plugins.mybatis.example;

import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

import plus.application.plugins.mybatis.PluginInterceptor;
import plus.application.plugins.mybatis.blockAttack.BlockAttackInnerInterceptor;
import plus.application.plugins.mybatis.blockAttack.SqlBlockAttackException;
import plus.application.plugins.mybatis.permisson.DataScopeContext;
import plus.application.plugins.mybatis.permisson.DataScopeInnerInterceptor;
import plus.application.plugins.mybatis.permisson.annotations.DataColumn;
import plus.application.plugins.mybatis.permisson.annotations.DataScope;

/**
 * The plug-in in MyBatis on the MariaDB that scripts/testdb.sh readies: mvn -q test-compile exec:java
 */
public class DataScopeExample {
	
	public interface StaffMapper {
		@Insert("insert into example_staff(id, name, dept_id) values(#{id}, #{name}, #{deptId})")
		int insert(@Param("id") int id, @Param("name") String name, @Param("deptId") String deptId);
		
		/**
		 * The "dept" key in DataScopeContext is matched against the dept_id column.
		 */
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select("select name from example_staff order by id")
		List<String> names();
		
		@Delete("delete from example_staff")
		int deleteAll();
	}
	
	public static void main(String[] args) throws Exception {
		Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(),
				new PooledDataSource("org.mariadb.jdbc.Driver", System.getProperty("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/plugin_test"),
						System.getProperty("mariadb.user", "plugin"), System.getProperty("mariadb.password", "plugin"))));
		PluginInterceptor plugin = new PluginInterceptor();
		plugin.addInnerInterceptor(new DataScopeInnerInterceptor());
		plugin.addInnerInterceptor(new BlockAttackInnerInterceptor());
		configuration.addInterceptor(plugin);
		configuration.addMapper(StaffMapper.class);
		SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
		try (SqlSession session = factory.openSession(true)) {
			// The table is created over the session's raw JDBC connection, so these statements do
			// not pass through the plug-in.
			try (Statement st = session.getConnection().createStatement()) {
				st.execute("drop table if exists example_staff");
				st.execute("create table example_staff (id int primary key, name varchar(20), dept_id varchar(10))");
			}
			StaffMapper mapper = session.getMapper(StaffMapper.class);
			mapper.insert(1, "ann", "sales");
			mapper.insert(2, "bob", "it");
			// Rows 1 and 3 carry dept_id sales; row 2 carries it.
			mapper.insert(3, "cid", "sales");
			// Each scope key maps to a list of string values; with "sales" only ann and cid
			// qualify.
			DataScopeContext.setDataScopes(Map.of("dept", List.of("sales")));
			System.out.println("scoped to dept sales: " + mapper.names());
			// The session cache keys on the SQL as written, before the scope rewrites it.
			session.clearCache();
			// The scope values stay set; the ignore flag alone makes this call list all three
			// names.
			DataScopeContext.setIgnore(true);
			System.out.println("scope ignored:        " + mapper.names());
			// clear() drops both the values and the flag before the delete.
			DataScopeContext.clear();
			try {
				// deleteAll has no WHERE, so the block interceptor throws before the statement
				// runs, and all three rows remain.
				mapper.deleteAll();
			} catch (PersistenceException e) {
				SqlBlockAttackException blocked = (SqlBlockAttackException) e.getCause();
				System.out.println("blocked:              " + blocked.getStatementId() + ": " + blocked.getSql());
			}
		}
	}
	
}
