package plus.application.plugins.mybatis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * The test databases that scripts/testdb.sh readies; -Dmariadb.url, -Dmariadb.user,
 * -Dmariadb.password (and postgresql.*) point elsewhere.
 */
public final class TestDb {
	
	public static final String[] MARIADB = settings("mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/plugin_test");
	
	public static final String[] POSTGRESQL = settings("postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/plugin_test");
	
	private TestDb() {
	}
	
	private static String[] settings(String db, String driver, String url) {
		return new String[] { driver, System.getProperty(db + ".url", url), System.getProperty(db + ".user", "plugin"),
				System.getProperty(db + ".password", "plugin") };
	}
	
	/**
	 * A MyBatis configuration on the database with PluginInterceptor holding the inner interceptors.
	 */
	public static SqlSessionFactory factory(String[] db, Class<?> mapper, InnerInterceptor... inners) {
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
				new PooledDataSource(db[0], db[1], db[2], db[3])));
		// Calls that differ only in DataScopeContext must not hit the session cache.
		configuration.setLocalCacheScope(LocalCacheScope.STATEMENT);
		PluginInterceptor plugin = new PluginInterceptor();
		for (InnerInterceptor inner : inners) {
			plugin.addInnerInterceptor(inner);
		}
		configuration.addInterceptor(plugin);
		configuration.addMapper(mapper);
		return new SqlSessionFactoryBuilder().build(configuration);
	}
	
	/**
	 * Runs SQL with its parameters outside MyBatis, for setting up tables and rows.
	 */
	public static void run(SqlSessionFactory factory, String sql, Object... params) throws SQLException {
		try (Connection conn = factory.getConfiguration().getEnvironment().getDataSource().getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}
	
}
