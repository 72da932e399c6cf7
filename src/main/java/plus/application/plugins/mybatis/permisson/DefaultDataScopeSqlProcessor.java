/*
 * Adds data-scope filters to a parsed SELECT by appending conditions to its WHERE clause.
 * processSelectBody walks the FROM item, a WHERE that is a single EXISTS subquery, and every
 * non-left join, recursing into subselects. Each table reached this way is checked against the
 * key-to-values map from DataScopeContext. A condition is built only when the table really has the
 * configured column, which is read from JDBC metadata and kept in a static cache shared by all
 * instances. Joined tables are filtered in the WHERE of the select that contains the join, and
 * process marks the context as changed when any condition was added.
 */
package plus.application.plugins.mybatis.permisson;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import plus.application.plugins.mybatis.Dialect;
import plus.application.plugins.mybatis.InnerInterceptorContext;
import plus.application.plugins.mybatis.PluginUtils;
import plus.application.plugins.mybatis.permisson.bean.DataScopeDefinition;

public class DefaultDataScopeSqlProcessor implements DataScopeSqlProcessor {
    private static final Logger logger = LoggerFactory.getLogger(DefaultDataScopeSqlProcessor.class);
    /**
     * Shared column-name cache keyed by the bare table name only, so the same name in different
     * schemas or connections reuses whichever entry was loaded first; it holds at most 250 tables.
     */
    private static final Cache<String, Set<String>> tableColumns = Caffeine.newBuilder().maximumSize(250).build();

    protected String[] getDbSchema(Connection conn, DatabaseMetaData dbmd) throws SQLException {
        return PluginUtils.getDbSchema(conn, dbmd);
    }

    /**
     * Returns the lowercased column names of one table, with backticks stripped from the name
     * before the metadata lookup.
     */
    protected Set<String> fetchDbColumns(Connection conn, String rawTableName) throws SQLException {
        String tableName = rawTableName.replaceAll("`", "");
        DatabaseMetaData dbmd = conn.getMetaData();
        String[] schemaInfo = getDbSchema(conn, dbmd);
        String catalog = schemaInfo[0];
        String schemaPattern = schemaInfo[1];
        // The "%" column pattern asks for every column of tables whose names match tableName as a
        // JDBC search pattern.
        ResultSet rs = dbmd.getColumns(catalog, schemaPattern, tableName, "%");
        Set<String> result = new HashSet<>();
        while (rs.next()) {
            String columnTableName = rs.getString("TABLE_NAME");
            // the table name pattern may match other tables as well
            if (!tableName.equals(columnTableName)) {
                continue;
            }
            String columnName = rs.getString("COLUMN_NAME");
            result.add(columnName.toLowerCase());
        }
        rs.close();
        return result;
    }

    protected Set<String> getColumns(final Connection conn, final String tableName) {
        // Loads columns on a cache miss; an SQLException is rethrown unchecked, so a metadata
        // failure aborts processing instead of silently skipping the filter.
        Set<String> columns = tableColumns.get(tableName, new Function<String, Set<String>>() {
            @Override
            public Set<String> apply(String tbName) {
                try {
                    return DefaultDataScopeSqlProcessor.this.fetchDbColumns(conn, tableName);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return columns == null ? Collections.emptySet() : columns;
    }

    @Override
    public void process(SelectBody selectBody, Connection conn, DataScopeDefinition scopeDefine, InnerInterceptorContext ctx) throws JSQLParserException {
        List<String> segs = processSelectBody(selectBody, conn, scopeDefine, ctx);
        // Any non-empty result means the WHERE of at least one select was rewritten.
        if (segs != null && segs.size() > 0) {
            ctx.setSqlChanged(true);
            segs.clear();
            segs = null;
        }
    }

    /**
     * Returns every condition added in this select and its nested selects; it returns null for
     * bodies that are not a PlainSelect, such as a UNION, which are left unchanged.
     */
    public List<String> processSelectBody(SelectBody selectBody, Connection conn, DataScopeDefinition scopeDefine, InnerInterceptorContext ctx) throws JSQLParserException {
        if (!(selectBody instanceof PlainSelect)) {
            return null;
        }
        List<String> allSegs = new ArrayList<>();
        PlainSelect plainSelect = (PlainSelect) selectBody;
        FromItem fromItem = plainSelect.getFromItem();
        // The WHERE is read before setWhere runs, so the EXISTS check below sees the original
        // clause and not the one with the scope filter added.
        Expression whereExpr = plainSelect.getWhere();
        List<Join> joins = plainSelect.getJoins();
        if (fromItem instanceof SubSelect) {
            SubSelect subSelect = (SubSelect) fromItem;
            List<String> segs = processSelectBody(subSelect.getSelectBody(), conn, scopeDefine, ctx);
            if (segs != null) {
                allSegs.addAll(segs);
            }
        } else if (fromItem instanceof Table) {
            List<String> segs = setWhere(plainSelect, (Table) fromItem, conn, scopeDefine, ctx);
            if (segs != null) {
                allSegs.addAll(segs);
            }
        }
        // An EXISTS subquery is visited only when it is the entire WHERE; an EXISTS combined with
        // AND or OR is not visited.
        if (whereExpr instanceof ExistsExpression) {
            ExistsExpression existsExpr = (ExistsExpression) whereExpr;
            if (existsExpr.getRightExpression() instanceof SubSelect) {
                SubSelect existsSubSelect = (SubSelect) existsExpr.getRightExpression();
                List<String> segs = processSelectBody(existsSubSelect.getSelectBody(), conn, scopeDefine, ctx);
                if (segs != null) {
                    allSegs.addAll(segs);
                }
            }
        }
        if (joins != null) {
            for (Join join : joins) {
                List<String> segs = processJoin(plainSelect, join, conn, scopeDefine, ctx);
                if (segs != null) {
                    allSegs.addAll(segs);
                }
            }
        }
        return allSegs;
    }

    protected List<String> processJoin(PlainSelect plainSelect, Join join, Connection conn, DataScopeDefinition scopeDefine, InnerInterceptorContext ctx) throws JSQLParserException {
        // A WHERE condition on the right table of a LEFT JOIN would drop its unmatched rows, so
        // left joins are not filtered.
        if (join.isLeft()) {
            return null;
        }
        FromItem rightFromItem = join.getRightItem();
        if (rightFromItem instanceof SubSelect) {
            SubSelect subSelect = (SubSelect) rightFromItem;
            return processSelectBody(subSelect.getSelectBody(), conn, scopeDefine, ctx);
        }
        if (rightFromItem instanceof Table) {
            // The joined table's condition goes into the outer select's WHERE and is qualified by
            // that table's own alias.
            return setWhere(plainSelect, (Table) rightFromItem, conn, scopeDefine, ctx);
        }
        return null;
    }

    /**
     * Example: an existing WHERE a=1 with segments s1 and s2 becomes ((a=1 AND s1) AND s2); with
     * no existing WHERE it becomes (s1 AND s2).
     */
    protected List<String> setWhere(PlainSelect plainSelect, Table table, Connection conn, DataScopeDefinition scopeDefine, InnerInterceptorContext ctx) throws JSQLParserException {
        List<String> sqlSegs = createExpressions(table, conn, scopeDefine, ctx);
        if (sqlSegs == null || sqlSegs.isEmpty()) {
            return null;
        }
        Expression where = plainSelect.getWhere();
        if (where == null) {
            where = CCJSqlParserUtil.parseCondExpression(sqlSegs.get(0));
        } else {
            where = new AndExpression(where, CCJSqlParserUtil.parseCondExpression(sqlSegs.get(0)));
        }
        for (int i = 1; i < sqlSegs.size(); i++) {
            where = new AndExpression(where, CCJSqlParserUtil.parseCondExpression(sqlSegs.get(i)));
        }
        plainSelect.setWhere(where);
        return sqlSegs;
    }

    /**
     * Builds one condition per scope key that has a column definition, at least one value, and a
     * matching column on this table; otherwise it returns an empty list.
     */
    protected List<String> createExpressions(Table table, Connection conn, DataScopeDefinition scopeDefine, InnerInterceptorContext ctx) {
        String tableAlias = table.getAlias() == null ? null : table.getAlias().getName();
        List<String> sqlSegs = new ArrayList<>();
        Map<String, ?> profiles = DataScopeContext.getDataScopes();
        if (profiles == null || profiles.isEmpty()) {
            return sqlSegs;
        }
        for (Map.Entry<String, ?> entry : profiles.entrySet()) {
            String key = entry.getKey();
            // Values are assumed to be a List of strings; an empty list is skipped, just like a
            // null one.
            List<String> vals = entry.getValue() == null ? null : (List) entry.getValue();
            DataScopeDefinition.ColumnDefinition dc = getDefinition(scopeDefine, key);
            if (dc != null && vals != null && vals.size() >= 1) {
                if (isDataScopeColumn(conn, table, tableAlias, dc)) {
                    String sqlSeg = buildSqlSegment(table, dc, scopeDefine, ctx, vals);
                    if (sqlSeg != null) {
                        sqlSegs.add(sqlSeg);
                    }
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Column [{}] not in sql[{}],will igornal data scope filter.", dc.getColumnAlias() + "." + dc.getColumn(), table);
                }
            }
        }
        return sqlSegs;
    }

    /**
     * Example: alias t, column dept_id, values ["1","2"] as strings gives t.`dept_id` in
     * ('1','2'), and a single value "1" gives t.`dept_id`='1'.
     */
    protected String buildSqlSegment(Table table, DataScopeDefinition.ColumnDefinition dc, DataScopeDefinition scopeDefine, InnerInterceptorContext ctx, List<String> vals) {
        String colName = getTableSqlColumn(table, dc, ctx.getDialect());
        // Example: the MySQL form turns the column value "a,b,c" into ["a","b","c"] and the values
        // "a,b" into ["a","b"], and JSON_CONTAINS is true because both elements are present.
        if (Boolean.TRUE.equals(dc.getMulti())) {
            // the column holds comma separated values; all scope values must be contained in it
            String fullValueStr = escape(String.join(",", vals));
            if (Dialect.mysql.equals(ctx.getDialect())) {
                return "JSON_CONTAINS(CONCAT('[\"', REPLACE(%s, ',', '\",\"'), '\"]'),CONCAT('[\"', REPLACE('%s', ',', '\",\"'), '\"]'))\n".formatted(colName, fullValueStr);
            }
            if (Dialect.postgresql.equals(ctx.getDialect())) {
                // The <@ operator means the value array is contained in the column's array.
                return "string_to_array('%s', ',') <@ string_to_array(%s, ',')\n".formatted(fullValueStr, colName);
            }
            throw new IllegalArgumentException("Not implement datascope process.dialect[" + ctx.getDialect() + "]");
        } else if (vals.size() == 1) {
            return colName + "=" + processValue(vals.get(0), dc);
        } else {
            return colName + " in " + processValues(vals, dc);
        }
    }

    protected String getTableSqlColumn(Table table, DataScopeDefinition.ColumnDefinition dc, Dialect dialect) {
        String tableAlias = table.getAlias() == null ? null : table.getAlias().getName();
        // The column is backtick-quoted, or double-quoted under postgresql. For example, alias t and
        // column dept_id give t.`dept_id`, and no alias gives `dept_id`.
        String q = Dialect.postgresql.equals(dialect) ? "\"" : "`";
        // The alias is written as it is given; only the column is quoted.
        return isEmpty(tableAlias) ? q + dc.getColumn() + q : tableAlias + "." + q + dc.getColumn() + q;
    }

    protected DataScopeDefinition.ColumnDefinition getDefinition(DataScopeDefinition scopeDefine, String key) {
        return DataScopeRegistry.getDefinition(scopeDefine, key);
    }

    private boolean isEmpty(String str) {
        return str == null || str.trim().length() < 1;
    }

    /**
     * The column must exist on the table, compared in lower case. An empty column alias matches
     * any table; otherwise the alias must equal the table alias, either as written or with its
     * backticks removed, so "t" matches `t`.
     */
    protected boolean isDataScopeColumn(Connection conn, Table table, String tableAlias, DataScopeDefinition.ColumnDefinition dc) {
        String tableName = table.getName();
        Set<String> columns = getColumns(conn, tableName);
        if (!columns.contains(dc.getColumn().toLowerCase())) {
            return false;
        }
        return (dc.getColumnAlias() == null || dc.getColumnAlias().length() < 1) || dc.getColumnAlias().equals(tableAlias) || (tableAlias != null && dc.getColumnAlias().equals(tableAlias.replaceAll("`", "")));
    }

    protected String processValue(String val, DataScopeDefinition.ColumnDefinition dc) {
        // Values of a Number type are inserted raw, without quotes or escaping; all other values
        // become escaped string literals.
        if (dc.getDataType() != null && Number.class.isAssignableFrom(dc.getDataType())) {
            return val;
        }
        return "'" + escape(val) + "'";
    }

    // doubles single quotes so a value cannot end the SQL string literal
    private String escape(String val) {
        return val == null ? null : val.replace("'", "''");
    }

    /**
     * Example: ["a","b'c"] gives ('a','b''c').
     */
    protected String processValues(List<String> vals, DataScopeDefinition.ColumnDefinition dc) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < vals.size(); i++) {
            String val = vals.get(i);
            sb.append(processValue(val, dc));
            if (i < vals.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
