/*
 * Runs mapper calls on MariaDB through TestDb with inner interceptors added to PluginInterceptor.
 * Hook records every phase of a call with the attribute the previous hook left. The tests show
 * that hooks run by ascending getOrdered and not by the order they were added. They also show that
 * each intercepted call, the executor phase and the prepare phase, gets its own context, and that
 * a non-null invokedResult skips the statement. The block interceptor stops UPDATE and DELETE that
 * have no WHERE. setUp rebuilds the table before each test.
 */
package plus.application.plugins.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import plus.application.plugins.mybatis.blockAttack.BlockAttackInnerInterceptor;
import plus.application.plugins.mybatis.blockAttack.SqlBlockAttackException;

/**
 * Jobs 1 and 2: the plugin chain and the block on UPDATE/DELETE without WHERE, on MariaDB.
 */
class PluginInterceptorTest {
	
	/**
	 * renameAll and deleteAll carry no WHERE clause, so they are the cases the block tests expect
	 * to be refused.
	 */
	public interface ItemMapper {
		@Select("select name from pi_item order by id")
		List<String> names();
		
		@Insert("insert into pi_item(id, name) values(#{id}, #{name})")
		int insert(@Param("id") int id, @Param("name") String name);
		
		@Update("update pi_item set name = #{name} where id = #{id}")
		int rename(@Param("id") int id, @Param("name") String name);
		
		@Update("update pi_item set name = #{name}")
		int renameAll(@Param("name") String name);
		
		@Delete("delete from pi_item where id = #{id}")
		int delete(@Param("id") int id);
		
		@Delete("delete from pi_item")
		int deleteAll();
	}
	
	/**
	 * Logs each call as "order hook statement command sql attribute", and leaves its order as
	 * attribute for later hooks of the same call.
	 */
	record Hook(int order, List<String> log) implements InnerInterceptor {
		@Override
		public void beforeQuery(InnerInterceptorContext ctx) {
			log("query", ctx);
		}
		
		@Override
		public void beforeInsert(InnerInterceptorContext ctx) {
			log("insert", ctx);
		}
		
		@Override
		public void beforeUpdate(InnerInterceptorContext ctx) {
			log("update", ctx);
		}
		
		@Override
		public void beforeDelete(InnerInterceptorContext ctx) {
			log("delete", ctx);
		}
		
		@Override
		public void beforePrepare(StatementHandler sh, Connection connection, Integer timeout, InnerInterceptorContext ctx) {
			log("prepare", ctx);
		}
		
		@Override
		public void beforeGetBoundSql(StatementHandler sh) {
			// This hook receives no context, so it logs only the order and the SQL.
			log.add(order + " getBoundSql " + sh.getBoundSql().getSql());
		}
		
		@Override
		public int getOrdered() {
			return order;
		}
		
		private void log(String hook, InnerInterceptorContext ctx) {
			// The statement id is cut after its last dot, so a full id ending in ".names" logs as
			// "names".
			String id = ctx.getMappedStatement().getId();
			// The attribute is read before it is overwritten, so each entry shows the order of the
			// hook that ran before it in the same context, or null for the first hook.
			log.add(order + " " + hook + " " + id.substring(id.lastIndexOf('.') + 1) + " " + ctx.getSqlCommandType() + " "
					+ ctx.getBoundSql().getSql() + " " + ctx.getAttribute("order"));
			ctx.setAttribute("order", order);
		}
	}
	
	private SqlSessionFactory plain;
	
	@BeforeEach
	void setUp() throws Exception {
		// The plain factory has no inner interceptors, so the setup statements and the checks made
		// through names() never reach the hooks.
		plain = TestDb.factory(TestDb.MARIADB, ItemMapper.class);
		TestDb.run(plain, "drop table if exists pi_item");
		TestDb.run(plain, "create table pi_item (id int primary key, name varchar(20))");
		// Each test starts from exactly the rows (1, "one") and (2, "two").
		TestDb.run(plain, "insert into pi_item values (?, ?), (?, ?)", 1, "one", 2, "two");
	}
	
	private List<String> names() {
		try (SqlSession session = plain.openSession(true)) {
			return session.getMapper(ItemMapper.class).names();
		}
	}
	
	@Test
	void innerInterceptorsRunInOrderOnEveryCallWithOneContextPerCall() {
		List<String> log = new ArrayList<>();
		// The hooks are added as 2 then 1, and the log shows 1 first, so the run order comes from
		// getOrdered.
		SqlSessionFactory factory = TestDb.factory(TestDb.MARIADB, ItemMapper.class, new Hook(2, log), new Hook(1, log));
		try (SqlSession session = factory.openSession(ExecutorType.REUSE, true)) {
			ItemMapper mapper = session.getMapper(ItemMapper.class);
			assertEquals(List.of("one", "two"), mapper.names());
			mapper.insert(3, "three");
			mapper.rename(3, "drei");
			// Deleting row 3 undoes the insert, so the final check at the end of this test sees
			// the two starting rows again.
			mapper.delete(3);
		}
		String select = "select name from pi_item order by id";
		String insert = "insert into pi_item(id, name) values(?, ?)";
		String update = "update pi_item set name = ? where id = ?";
		String delete = "delete from pi_item where id = ?";
		// For each call the executor hook runs, then beforeGetBoundSql, then prepare. The
		// attribute is null again at the first prepare entry, which shows that prepare runs with a
		// fresh context and not the one from the executor phase.
		assertEquals(List.of("1 query names SELECT " + select + " null", "2 query names SELECT " + select + " 1",
				"1 getBoundSql " + select, "2 getBoundSql " + select,
				"1 prepare names SELECT " + select + " null", "2 prepare names SELECT " + select + " 1",
				"1 insert insert INSERT " + insert + " null", "2 insert insert INSERT " + insert + " 1",
				"1 getBoundSql " + insert, "2 getBoundSql " + insert,
				"1 prepare insert INSERT " + insert + " null", "2 prepare insert INSERT " + insert + " 1",
				"1 update rename UPDATE " + update + " null", "2 update rename UPDATE " + update + " 1",
				"1 getBoundSql " + update, "2 getBoundSql " + update,
				"1 prepare rename UPDATE " + update + " null", "2 prepare rename UPDATE " + update + " 1",
				"1 delete delete DELETE " + delete + " null", "2 delete delete DELETE " + delete + " 1",
				"1 getBoundSql " + delete, "2 getBoundSql " + delete,
				"1 prepare delete DELETE " + delete + " null", "2 prepare delete DELETE " + delete + " 1"), log);
		assertEquals(List.of("one", "two"), names());
	}
	
	@Test
	void aNonNullInvokedResultAnswersTheCallAndStopsTheChain() {
		List<String> log = new ArrayList<>();
		InnerInterceptor answer = new InnerInterceptor() {
			@Override
			public void beforeQuery(InnerInterceptorContext ctx) {
				// A non-null list here becomes the result of names() in place of the query.
				ctx.setInvokedResult(List.of("answered"));
			}
			
			@Override
			public void beforeDelete(InnerInterceptorContext ctx) {
				// The 7 is returned as the delete count, while row 1 stays in the table.
				ctx.setInvokedResult(7);
			}
		};
		SqlSessionFactory factory = TestDb.factory(TestDb.MARIADB, ItemMapper.class, answer, new Hook(1, log));
		try (SqlSession session = factory.openSession(true)) {
			ItemMapper mapper = session.getMapper(ItemMapper.class);
			assertEquals(List.of("answered"), mapper.names());
			assertEquals(7, mapper.delete(1));
		}
		// The empty log shows that Hook(1) ran in no phase of either call once the result was set.
		assertEquals(List.of(), log);
		assertEquals(List.of("one", "two"), names());
	}
	
	@Test
	void updateAndDeleteWithoutWhereAreBlockedBeforeTheyRun() {
		SqlSessionFactory factory = TestDb.factory(TestDb.MARIADB, ItemMapper.class, new BlockAttackInnerInterceptor());
		try (SqlSession session = factory.openSession(true)) {
			ItemMapper mapper = session.getMapper(ItemMapper.class);
			// MyBatis wraps the block in a PersistenceException; the cause holds the statement id
			// and the bound SQL.
			SqlBlockAttackException e = (SqlBlockAttackException) assertThrows(PersistenceException.class, mapper::deleteAll).getCause();
			assertEquals(ItemMapper.class.getName() + ".deleteAll", e.getStatementId());
			assertEquals("delete from pi_item", e.getSql());
			e = (SqlBlockAttackException) assertThrows(PersistenceException.class, () -> mapper.renameAll("x")).getCause();
			assertEquals(ItemMapper.class.getName() + ".renameAll", e.getStatementId());
			// The SQL is reported with its ? placeholder, as bound and not as written in the
			// annotation.
			assertEquals("update pi_item set name = ?", e.getSql());
		}
		// Both rows survive, so the block acted before the statements ran.
		assertEquals(List.of("one", "two"), names());
	}
	
	@Test
	void writesWithWhereAndOtherCommandsPassTheBlock() {
		SqlSessionFactory factory = TestDb.factory(TestDb.MARIADB, ItemMapper.class, new BlockAttackInnerInterceptor());
		try (SqlSession session = factory.openSession(true)) {
			ItemMapper mapper = session.getMapper(ItemMapper.class);
			assertEquals(1, mapper.insert(3, "three"));
			assertEquals(1, mapper.rename(1, "eins"));
			assertEquals(1, mapper.delete(2));
			// Trace: rename 1 gives "eins", delete 2 removes "two", insert adds 3 "three", so the
			// remaining names are eins and three.
			assertEquals(List.of("eins", "three"), mapper.names());
		}
	}
	
}
