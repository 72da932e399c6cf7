/*
 * Checks DataScopeInnerInterceptor with DefaultDataScopeSqlProcessor on UserMapper, mostly on
 * MariaDB and on PostgreSQL for multi-valued columns. call() puts the scope values in
 * DataScopeContext and runs one mapper method in an auto-commit session. recorder keeps each
 * prepared SQL so tests can compare the rewrite. Scopes come from annotations, from definitions
 * registered in code, or from XML on the class path. tearDown resets the thread's context and the
 * recorded SQL between tests.
 */
package plus.application.plugins.mybatis.permisson;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plus.application.plugins.mybatis.Dialect;
import plus.application.plugins.mybatis.InnerInterceptor;
import plus.application.plugins.mybatis.InnerInterceptorContext;
import plus.application.plugins.mybatis.TestDb;
import plus.application.plugins.mybatis.permisson.annotations.DataColumn;
import plus.application.plugins.mybatis.permisson.annotations.DataScope;
import plus.application.plugins.mybatis.permisson.annotations.DataScopeIgnore;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDefinition;

/**
 * Jobs 3 to 6: data scope by annotation, by XML or code, multi-valued columns, ignore; on MariaDB
 * and PostgreSQL.
 */
class DataScopeTest {
	
	public interface UserMapper {
		/**
		 * USERS also serves as the expected SQL when a call must be left unrewritten.
		 */
		String USERS = "select u.id from ds_user u order by u.id";
		String JOIN = "select u.id from ds_user u join ds_order o on o.user_id = u.id order by u.id";
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select(USERS)
		List<Integer> list();
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select(JOIN)
		List<Integer> join();
		
		/**
		 * alias "o" scopes the order table and not the user table. With d2, the orders of users 2
		 * and 3 match, so the result is 2 and 3 instead of 2 alone.
		 */
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id", alias = "o"))
		@Select(JOIN)
		List<Integer> joinAliasO();
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select("select u.id from ds_user u left join ds_order o on o.user_id = u.id order by u.id")
		List<Integer> leftJoin();
		
		/**
		 * ds_note has no dept_id column, so this query is expected to be left as written.
		 */
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select("select n.id from ds_note n order by n.id")
		List<Integer> notes();
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select("select t.id from (select id, dept_id from ds_user) t order by t.id")
		List<Integer> subquery();
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select("select id from ds_user where id < 3 union select id from ds_user where id >= 3")
		List<Integer> union();
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select("select u.id from ds_user u where exists (select 1 from ds_order o where o.user_id = u.id) order by u.id")
		List<Integer> exists();
		
		/**
		 * ${tableAlias} becomes the scoped table's alias. The expected SQL below shows the EXISTS
		 * placed first and ANDed with the column condition.
		 */
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id", alias = "u"), existsSql = "select 1 from ds_note n where n.user_id = ${tableAlias}.id")
		@Select(USERS)
		List<Integer> withNote();
		
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"), existsSql = "select 1 from ds_note n where n.user_id = ${tableAlias}.id")
		@Select("select id from ds_user order by id")
		List<Integer> withNoteNoAlias();
		
		/**
		 * An existsSql that is not a SELECT makes the call fail with an IllegalArgumentException
		 * as its cause.
		 */
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"), existsSql = "delete from ds_note")
		@Select(USERS)
		List<Integer> badExists();
		
		/**
		 * The call passes no "tag" values; rows are still filtered because byDept, registered in
		 * code, adds the dept column.
		 */
		@DataScope(values = @DataColumn(key = "tag", column = "tags"), withScopes = "byDept")
		@Select(USERS)
		List<Integer> withScopes();
		
		/**
		 * Neither byCode nor byXml has a scope annotation; their scopes come from the registry or
		 * from XML.
		 */
		@Select(USERS)
		List<Integer> byCode();
		
		@Select(USERS)
		List<Integer> byXml();
		
		@Select("select count(*) from ds_user u")
		int countByXml();
		
		@Select(USERS)
		List<Integer> tagged();
		
		@DataScopeIgnore
		@DataScope(values = @DataColumn(key = "dept", column = "dept_id"))
		@Select(USERS)
		List<Integer> ignored();
	}
	
	/**
	 * The SQL of each prepare, as the data scope left it.
	 */
	private static final List<String> prepared = new ArrayList<>();
	
	/**
	 * Whitespace is collapsed to single spaces, so a rewritten SQL spread over several lines
	 * compares equal to a one-line string.
	 */
	private static final InnerInterceptor recorder = new InnerInterceptor() {
		@Override
		public void beforePrepare(StatementHandler sh, Connection connection, Integer timeout, InnerInterceptorContext ctx) {
			prepared.add(sh.getBoundSql().getSql().replaceAll("\\s+", " "));
		}
		
		@Override
		public int getOrdered() {
			return 0;
		}
	};
	
	private static SqlSessionFactory mariadb;
	
	@BeforeAll
	static void setUp() throws Exception {
		// Built once for all tests, since the tests only read the tables.
		mariadb = factory(TestDb.MARIADB, Dialect.mysql);
		tables(mariadb);
	}
	
	static SqlSessionFactory factory(String[] db, Dialect dialect) {
		// The dialect controls how multi-valued columns are matched; Dialect.oracle is refused for
		// them in this test.
		return TestDb.factory(db, UserMapper.class, new DataScopeInnerInterceptor(dialect, new DefaultDataScopeSqlProcessor()), recorder);
	}
	
	static void tables(SqlSessionFactory factory) throws Exception {
		for (String table : List.of("ds_user", "ds_order", "ds_note")) {
			TestDb.run(factory, "drop table if exists " + table);
		}
		TestDb.run(factory, "create table ds_user (id int, dept_id varchar(10), tags varchar(20))");
		TestDb.run(factory, "create table ds_order (id int, user_id int, dept_id varchar(10))");
		TestDb.run(factory, "create table ds_note (id int, user_id int)");
		// Users: 1 d1 "a,b,c", 2 d2 "a", 3 d1 "b,c", 4 d3 "a,b"; so d1 selects 1 and 3.
		TestDb.run(factory, "insert into ds_user values (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)", 1, "d1", "a,b,c", 2, "d2", "a", 3, "d1", "b,c", 4, "d3", "a,b");
		// Orders: user 1 in d1, users 2 and 3 in d2.
		TestDb.run(factory, "insert into ds_order values (?, ?, ?), (?, ?, ?), (?, ?, ?)", 10, 1, "d1", 11, 2, "d2", 12, 3, "d2");
		// Notes exist for users 1 and 4 only; combined with d1 this leaves user 1.
		TestDb.run(factory, "insert into ds_note values (?, ?), (?, ?)", 20, 1, 21, 4);
	}
	
	@AfterEach
	void tearDown() {
		// The context is a ThreadLocal that outlives a test, so it must be cleared before the next
		// test on the same thread.
		DataScopeContext.clear();
		prepared.clear();
	}
	
	/**
	 * The scopes are set before the session opens and stay set after the call returns, until
	 * tearDown.
	 */
	private static <T> T call(SqlSessionFactory factory, Map<String, ?> scopes, Function<UserMapper, T> method) {
		DataScopeContext.setDataScopes(scopes);
		try (SqlSession session = factory.openSession(true)) {
			return method.apply(session.getMapper(UserMapper.class));
		}
	}
	
	private String lastSql() {
		return prepared.get(prepared.size() - 1);
	}
	
	@Test
	void annotatedSelectIsScopedToTheCurrentValues() {
		assertEquals(List.of(1, 3), call(mariadb, Map.of("dept", List.of("d1")), UserMapper::list));
		// One value gives "=", and two values give IN.
		assertEquals("SELECT u.id FROM ds_user u WHERE u.`dept_id` = 'd1' ORDER BY u.id", lastSql());
		assertEquals(List.of(1, 2, 3), call(mariadb, Map.of("dept", List.of("d1", "d2")), UserMapper::list));
		assertEquals("SELECT u.id FROM ds_user u WHERE u.`dept_id` IN ('d1', 'd2') ORDER BY u.id", lastSql());
	}
	
	@Test
	void tablesAreScopedWhereTheColumnAndAliasFit() {
		Map<String, ?> d2 = Map.of("dept", List.of("d2"));
		// Only the ds_user alias u is scoped, so with d2 only user 2 is kept, even though order 12
		// for user 3 is also in d2.
		assertEquals(List.of(2), call(mariadb, d2, UserMapper::join));
		assertEquals(List.of(2, 3), call(mariadb, d2, UserMapper::joinAliasO));
		assertEquals(List.of(2), call(mariadb, d2, UserMapper::leftJoin));
		assertEquals("SELECT u.id FROM ds_user u LEFT JOIN ds_order o ON o.user_id = u.id WHERE u.`dept_id` = 'd2' ORDER BY u.id", lastSql());
		assertEquals(List.of(20, 21), call(mariadb, d2, UserMapper::notes));
		assertEquals("select n.id from ds_note n order by n.id", lastSql());
		// An unknown key and an empty value list add no condition, so all four rows return with
		// the SQL untouched.
		assertEquals(List.of(1, 2, 3, 4), call(mariadb, Map.of("other", List.of("d2"), "dept", List.of()), UserMapper::list));
		assertEquals(UserMapper.USERS, lastSql());
	}
	
	@Test
	void subqueriesUnionPartsAndAWholeExistsWhereAreScoped() {
		Map<String, ?> d1 = Map.of("dept", List.of("d1"));
		assertEquals(List.of(1, 3), call(mariadb, d1, UserMapper::subquery));
		// The union has no ORDER BY, so its result is sorted before the comparison.
		assertEquals(List.of(1, 3), call(mariadb, d1, UserMapper::union).stream().sorted().toList());
		// The inner SELECT on ds_order is scoped too. User 3's only order is in d2, so only user 1
		// remains.
		assertEquals(List.of(1), call(mariadb, d1, UserMapper::exists));
	}
	
	@Test
	void existsSqlIsAndedWithTheTableAliasAndMustBeASelect() {
		assertEquals(List.of(1), call(mariadb, Map.of("dept", List.of("d1")), UserMapper::withNote));
		assertEquals("SELECT u.id FROM ds_user u WHERE EXISTS (SELECT 1 FROM ds_note n WHERE n.user_id = u.id) AND u.`dept_id` = 'd1' ORDER BY u.id", lastSql());
		// Without an alias in the SQL, the rewrite still yields user 1, the only d1 user with a
		// note.
		assertEquals(List.of(1), call(mariadb, Map.of("dept", List.of("d1")), UserMapper::withNoteNoAlias));
		PersistenceException e = assertThrows(PersistenceException.class, () -> call(mariadb, Map.of("dept", List.of("d1")), UserMapper::badExists));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
	}
	
	@Test
	void scopesFromCodeAndWithScopesAreUsed() {
		DataScopeDefinition byDept = new DataScopeDefinition();
		byDept.setId("byDept");
		DataScopeDefinition.ColumnDefinition column = new DataScopeDefinition.ColumnDefinition();
		column.setKey("dept");
		column.setColumn("dept_id");
		byDept.addDefinition(column);
		// Registering byDept by id lets withScopes name it; the next registration binds it
		// straight to byCode's statement id.
		DataScopeRegistry.registDataScope(byDept);
		assertEquals(List.of(1, 3), call(mariadb, Map.of("dept", List.of("d1")), UserMapper::withScopes));
		DataScopeRegistry.registStatementDefine(UserMapper.class.getName() + ".byCode", byDept);
		assertEquals(List.of(2), call(mariadb, Map.of("dept", List.of("d2")), UserMapper::byCode));
	}
	
	@Test
	void dataScopeXmlOnTheClassPathScopesItsMappersAndStatements() {
		assertEquals(List.of(1, 3), call(mariadb, Map.of("dept", List.of("d1")), UserMapper::byXml));
		// The XML scope for countByXml adds the note EXISTS, so among the d1 users only user 1 is
		// counted.
		assertEquals(1, call(mariadb, Map.of("dept", List.of("d1")), UserMapper::countByXml));
		DataScopeDefinition count = DataScopeRegistry.getStatementDefine(UserMapper.class.getName() + ".countByXml");
		DataScopeRegistry.getStatementDefine(UserMapper.class.getName() + ".byXml");
		assertEquals("select 1 from ds_note n where n.user_id = ${tableAlias}.id", count.getExistsSql());
	}
	
	@Test
	void dataScopeXmlIsRefusedWithoutUseScopeAndSkippedWhenMissing() {
		// XML without useScope is refused, while a missing resource is skipped without error.
		assertThrows(IllegalArgumentException.class, () -> DataScopeRegistry.registFromClassPath("no-use-scope.xml"));
		assertDoesNotThrow(() -> DataScopeRegistry.registFromClassPath("META-INF/missing.xml"));
	}
	
	@Test
	void multiValuedColumnMatchesWhenItHoldsEveryValue() throws Exception {
		Map<String, ?> ab = Map.of("tag", List.of("a", "b"));
		// Both a and b must be present: rows 1 "a,b,c" and 4 "a,b" match, row 2 lacks b and row 3
		// lacks a.
		assertEquals(List.of(1, 4), call(mariadb, ab, UserMapper::tagged));
		SqlSessionFactory postgresql = factory(TestDb.POSTGRESQL, Dialect.postgresql);
		tables(postgresql);
		assertEquals(List.of(1, 4), call(postgresql, ab, UserMapper::tagged));
		// Using Dialect.oracle for a multi-valued column fails with an IllegalArgumentException as
		// the cause.
		PersistenceException e = assertThrows(PersistenceException.class, () -> call(factory(TestDb.MARIADB, Dialect.oracle), ab, UserMapper::tagged));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
	}
	
	@Test
	void ignoredCallsKeepTheirSql() {
		Map<String, ?> d1 = Map.of("dept", List.of("d1"));
		// @DataScopeIgnore wins over @DataScope on the same method, so all four rows return even
		// with d1 set.
		assertEquals(List.of(1, 2, 3, 4), call(mariadb, d1, UserMapper::ignored));
		DataScopeContext.setIgnore(true);
		// setIgnore(true) has the same effect on an annotated method, and the prepared SQL stays
		// exactly USERS.
		assertEquals(List.of(1, 2, 3, 4), call(mariadb, d1, UserMapper::list));
		assertEquals(UserMapper.USERS, lastSql());
	}
	
}
