/*
 * Describes three database products by the URL prefixes and driver classes to try, a default port,
 * an identifier quote pair and column type names, and builds connection steps and SQL for each
 * from them. connect loads a driver through drive, leaves the connection in the static
 * OpenHelper.conn and records the server major version in ver. dbExist, dbTrans and part of
 * replaceBatch use that shared connection, and several builders choose their SQL by ver, so
 * connect must run first. limit adds paging to a select; insertBatch and replaceBatch build
 * multi-row inserts and insert-or-update statements.
 */
package net.solvalia;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.solvalia.mapping.OneToOne;

/**
 * Database type.
 *
 */
public enum DbType {

    /**
     * Arguments follow the constructor order: protocols, drivers, port, quote pair, then bool,
     * text, bigText, integer, real, date, so here text is text and bigText is longtext. quote()
     * puts names between the two characters of the quote string.
     */
    MYSQL(
        new String[]{"jdbc:mysql"},
        new String[]{"com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver"},
        3306, "``",
        "boolean", "text", "longtext", "bigint", "double", "datetime"
    ),
    /**
     * Both protocol prefixes and both driver class names are tried in order until one works. text
     * starts as varchar(max) but connect replaces it when the server's major version is below 9.
     */
    SQL_SERVER(
        new String[]{"jdbc:microsoft:sqlserver", "jdbc:sqlserver"},
        new String[]{"com.microsoft.jdbc.sqlserver.SQLServerDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"},
        1433, "[]",
        "bit", "varchar(max)", "text", "bigint", "real", "datetime"
    ),
    /**
     * Oracle has one protocol and one driver; connOrcl joins its protocol to the host with ":@"
     * instead of "://". The quote pair is two double quotes, so quote("t") yields t wrapped in
     * double quotes.
     */
    ORACLE(
        new String[]{"jdbc:oracle:thin"},
        new String[]{"oracle.jdbc.driver.OracleDriver"},
        1521, "\"\"",
        "char(1)", "varchar(4000)", "clob", "integer", "number", "date"
    );
    
    // 默认协议名（用于连接探测）
    private String[] defaultProtocol;
    // 默认驱动器类名（用于加载探测）
    private String[] defaultDriverNames;
    // 默认端口（用于连接探测）
    private int defaultPort;
    // 引号（用于字段、表、库等）
    private String quote;
    // 版本
    transient int ver;
    
    // 布尔默认类型
    final transient String bool;
    // 大整型默认类型
    final transient String integer;
    // 浮点型默认类型
    final transient String real;
    // 日期型默认类型
    final transient String date;
    // 小数据默认类型
    transient String text;
    // 大数据默认类型
    final transient String bigText;
    
    /**
     * text and bigText come before integer in this parameter list, unlike the field declarations;
     * values are assigned by name, so a new constant must pass its types in this parameter order.
     */
    DbType(String[] defaultProtocol, String[] defaultDriverNames, int defaultPort, String quote,
            String bool, String text, String bigText, String integer, String real, String date) {
        this.defaultProtocol = defaultProtocol;
        this.defaultDriverNames = defaultDriverNames;
        this.defaultPort = defaultPort;
        this.quote = quote;
        this.bool = bool;
        this.text = text;
        this.bigText = bigText;
        this.integer = integer;
        this.real = real;
        this.date = date;
    }
    
    // 载入驱动器
    void drive() throws MappingException {
        // Tries each driver class name in order and stops at the first that loads; loading the
        // JDBC driver class is what lets DriverManager find it. A missing class is ignored so the
        // next name can be tried, and only when none loads is OpenException thrown naming the
        // constant.
        boolean ok = false;
        for (String drv : defaultDriverNames)
            try {
                Class.forName(drv);
                ok = true;
                break;
            } catch (ClassNotFoundException e) { }
        if (!ok) throw new OpenException("No driver class for "+name()+"!");
    }
    
    // 连接数据库
    void connect(String host, String username, String password, String orclSid) {
        // The driver has to be loaded before DriverManager.getConnection is called, so drive runs
        // first and throws if no driver class exists.
        drive(); // 载入驱动器
        switch (this) {
            case ORACLE:
                // Oracle goes through connOrcl with dba false, so a missing CONNECT or RESOURCE
                // privilege surfaces as OpenException rather than a false return; the return value
                // is not used here.
                connOrcl(host, username, password, orclSid, false);
                break;
            case MYSQL:
                for (String ptc : defaultProtocol)
                    try {
                        OpenHelper.conn = DriverManager.getConnection(
                            ptc + "://" + host + ":" + defaultPort + "/?serverTimezone=UTC%2B08:00&characterEncoding=UTF-8",
                            username, password
                        );
                        // If reading the metadata throws after getConnection succeeded,
                        // OpenHelper.conn stays set and the loop moves on to the next protocol.
                        ver = OpenHelper.conn.getMetaData().getDatabaseMajorVersion();
                        break;
                    } catch (SQLException e) { }
                break;
            case SQL_SERVER:
                for (String ptc : defaultProtocol)
                    try {
                        OpenHelper.conn = DriverManager.getConnection(
                            ptc + "://" + host + ":" + defaultPort,
                            username, password
                        );
                        ver = OpenHelper.conn.getMetaData().getDatabaseMajorVersion();
                        // Major versions below 9 get varchar(8000) as the text type in place of
                        // varchar(max); because text is a field of the enum constant, this holds
                        // for every later use of SQL_SERVER in the process.
                        if(ver < 9) text = "varchar(8000)";
                        break;
                    } catch (SQLException e) { }
                break;
        }
        // Failure of every attempt is seen only through OpenHelper.conn still being null; a
        // connection left there by an earlier call also passes this check.
        if (OpenHelper.conn == null)
            throw new OpenException("Cannot connect database server!");
    }
    
    // 连接Oracle数据库服务器（ORACLE ONLY）
    @SuppressWarnings("ConvertToTryWithResources")
    boolean connOrcl(String host, String username, String password, String orclSid, boolean dba) {
        // Connects with user and password in a Properties object, adding internal_logon=sysdba
        // when dba is true, using a URL such as jdbc:oracle:thin:@db:1521: followed by the SID.
        // Returns false only when a SYSDBA attempt fails with ORA-01031; other SQL errors are
        // swallowed and leave the result true, so OpenHelper.conn is what shows whether a
        // connection was made.
        boolean ok = true;
        Properties cp = new Properties(); // 连接属性
        cp.setProperty("user", username);
        cp.setProperty("password", password);
        if (dba) cp.setProperty("internal_logon", "sysdba");
        for (String ptc : defaultProtocol)
            try {
                OpenHelper.conn = DriverManager.getConnection(ptc + ":@" + host + ":" + defaultPort + ":" + orclSid, cp);
                ver = OpenHelper.conn.getMetaData().getDatabaseMajorVersion();
                // Unlike the MySQL and SQL Server paths, this one also leaves a Statement in
                // OpenHelper.st.
                OpenHelper.st = OpenHelper.conn.createStatement();
                break;
            } catch (SQLException e) {
                // ORA-01031 is the insufficient-privileges error: for a normal login it is fatal,
                // while for a SYSDBA login it is only logged and reported through the false
                // result.
                if (e.getMessage().contains("ORA-01031")) {
                    if (!dba) throw new OpenException("Insufficient privileges for user "+username+", at least CONNECT and RESOURCE!");
                    Logger.warning("OpenHelper", "No SYSDBA privilege for user "+username+"!");
                    ok = false;
                }
            }
        return ok;
    }
    
    // 引用加引号
    String quote(String ...s) {
        // Starts from the two-character quote string and inserts each argument before its last
        // character, so arguments are joined without separators: with MySQL quote("a", "b") gives
        // `ab`, with SQL Server quote("id") gives [id]. With no arguments it returns the bare
        // pair.
        StringBuilder sb = new StringBuilder(quote);
        for (String _s : s) sb.insert(sb.length() - 1, _s);
        return sb.toString();
    }
    
    // 察数据库存在，否建
    boolean dbExist(String dbName) {
        // Returns whether the target database already holds tables, not merely whether it exists,
        // creating and selecting it where the product allows. The Statement is opened on the
        // shared connection, so connect must have succeeded first; any SQLException is rethrown as
        // OpenException with the same message.
        boolean exist = false;
        // Closing the statement on any exit also closes its open result set.
        try (Statement st = OpenHelper.conn.createStatement()) {
            ResultSet rs; String sql;
            switch (this) {
                case MYSQL:
                    // A database that exists but has no tables yields no row, so exist stays
                    // false, and the create below is then a no-op because of if not exists.
                    rs = st.executeQuery("select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA='" + dbName + "'");
                    // A fresh result set is already before its first row, so this call changes
                    // nothing when it works; a driver that rejects positioning only causes a
                    // warning.
                    try { rs.beforeFirst(); } catch (SQLException e) {
                        Logger.warning("MySQL", "Absolute position not supported!");
                    }
                    exist = rs.next();
                    rs.close();
                    if (!exist) {
                        sql = "create database if not exists `" + dbName + "`";
                        // Comparing with Boolean.FALSE by reference logs the DDL whenever
                        // isShowSql returns TRUE or null.
                        if (OpenHelper.isShowSql() != Boolean.FALSE) Logger.info("DDL", sql);
                        st.execute(sql);
                    }
                    // use runs in both cases, so later unqualified statements on this connection
                    // target dbName.
                    st.execute("use `" + dbName + "`");
                    break;
                case SQL_SERVER:
                    // The server catalog is checked for a database of that name first; only a
                    // missing database is created.
                    rs = st.executeQuery("select name from master.dbo.sysdatabases where name='" + dbName + "'");
                    exist = rs.next();
                    rs.close();
                    if (!exist) {
                        // The new data and log files go into the directory of the file listed with
                        // fileid 1 in master.dbo.sysfiles.
                        rs = st.executeQuery("select filename from master.dbo.sysfiles where fileid=1");
                        rs.next();
                        File mdf = new File(rs.getString(1));
                        rs.close();
                        // File names carry a yyyyMMddHHmmss timestamp: for dbName shop the data
                        // file is shop_ plus the timestamp plus .mdf and the log file shop_log_
                        // plus the timestamp plus .ldf, while the log's logical name is just
                        // shop_log.
                        String path = mdf.getParent(), now = new SimpleDate().format("yyyyMMddHHmmss");
                        mdf = new File(path + File.separatorChar + dbName + '_' + now + ".mdf");
                        File ldf = new File(path + File.separatorChar + dbName + "_log_" + now + ".ldf");
                        sql = "create database " + quote(dbName) + " on "
                                    + "(name='" + dbName + '_' + now + "', filename='" + mdf.getPath() + "')"
                                    + " log on "
                                    + "(name='" + dbName + "_log\', filename='" + ldf.getPath() + "')";
                        if (OpenHelper.isShowSql() != Boolean.FALSE) Logger.info("DDL", sql);
                        st.execute(sql);
                    }
                    st.execute("use " + quote(dbName));
                    // A database created just now is known to be empty, so only one that was
                    // already there is checked for objects.
                    if (exist) {
                        // exist becomes true if any sysobjects row is not shipped with the server
                        // or is a user table; a pre-existing database without such a row counts as
                        // empty.
                        rs = st.executeQuery("select name from sysobjects where OBJECTPROPERTY(id,'IsMSShipped')<>1 or OBJECTPROPERTY(id,'IsUserTable')<>0");
                        exist = rs.next();
                        rs.close();
                    }
                    break;
                case ORACLE:
                    // Oracle treats the connected user's schema as the database, so nothing is
                    // created or selected; exist is true when tabs lists any table of that user.
                    rs = st.executeQuery("select * from tabs");
                    exist = rs.next();
                    rs.close();
                    break;
            }
        } catch (SQLException e) { throw new OpenException(e.getMessage()); }
        return exist;
    }
    
    // 迁移数据源至备份库
    @SuppressWarnings("ConvertToTryWithResources")
    String dbTrans(String dbName, String dbUser, String dbPass) {
        // Moves the current data aside and returns the backup name, dbName_backup_ plus a
        // yyyyMMddHHmmss timestamp, upper-cased for Oracle. MySQL moves every table into a new
        // backup database, SQL Server renames the whole database, and Oracle copies tables and key
        // constraints into a new user's schema, drops the originals and reconnects. SQLException
        // is rethrown as OpenException.
        String bakName = dbName + "_backup_" + new SimpleDate().format("yyyyMMddHHmmss");
        try {
            Statement st = OpenHelper.conn.createStatement(); ResultSet rs; String key, sql;
            switch (this) {
                case MYSQL:
                    st.execute("create database if not exists `" +bakName+ "`");
                    // Table names are gathered and the result set closed before any rename,
                    // because executing another statement on st would close the result set still
                    // being read.
                    List<String> tbNames = new ArrayList();
                    rs = st.executeQuery("select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA='" + dbName + "'");
                    try { rs.beforeFirst(); } catch (SQLException e) {
                        Logger.warning("MySQL", "Absolute position not supported!");
                    }
                    while (rs.next()) tbNames.add(rs.getString(1));
                    rs.close();
                    // Each rename moves one table from dbName into the backup database, leaving
                    // dbName without tables, which dbExist then reports as empty.
                    for (String tbName : tbNames)
                        st.execute("rename table `" +dbName+ "`.`" +tbName+ "` to `" +bakName+ "`.`" +tbName+ "`");
                    break;
                case SQL_SERVER:
                    // The database keeps its files and contents; only its name changes, so no
                    // database named dbName remains afterwards.
                    st.execute("alter database " +quote(dbName)+ " modify name=" +quote(bakName));
                    break;
                case ORACLE:
                    // Quoted Oracle identifiers are case-sensitive and unquoted ones are stored in
                    // upper case, so both names are upper-cased before quote() wraps them, letting
                    // the quoted forms match the stored owner and the new user.
                    bakName = bakName.toUpperCase();
                    dbUser = dbUser.toUpperCase();
                    // The backup schema is a new user named bakName with the same password,
                    // granted CONNECT and RESOURCE so it can own the copied tables.
                    st.execute("create user " +quote(bakName)+ " identified by " +quote(dbPass));
                    st.execute("grant connect, resource to " +quote(bakName));
                    rs = st.executeQuery("select table_name from all_tables where upper(owner)=upper('" +dbUser+ "')");
                    // A second Statement runs the create table statements, since executing them on
                    // st would close rs while it is still being iterated.
                    Statement _st = OpenHelper.conn.createStatement();
                    List<String> tbs = new ArrayList<>();
                    while (rs.next()) {
                        String tb = rs.getString(1);
                        tbs.add(tb);
                        // create table as select copies columns and rows but not keys, which is
                        // why the constraint DDL is replayed afterwards.
                        sql = "create table " +quote(bakName)+ '.' +quote(tb)+ " as select * from " +quote(dbUser)+ '.' +quote(tb);
                        _st.execute(sql);
                    }
                    rs.close();
                    // Primary and unique keys (types P and U) are recreated before foreign keys
                    // (type R) so the referenced keys exist when references are added.
                    // DBMS_METADATA.GET_DDL returns each constraint's DDL with the owner quoted,
                    // and replaceFirst swaps the first quoted owner for the backup user.
                    rs = st.executeQuery("select DBMS_METADATA.GET_DDL('CONSTRAINT',constraint_name,'" +dbUser+ "')  from dba_constraints where upper(owner)=upper('" +dbUser+ "') and constraint_type in ('P', 'U')");
                    while (rs.next()) {
                        key = rs.getString(1);
                        key = key.replaceFirst(quote(dbUser), quote(bakName));
                        _st.execute(key);
                    }
                    rs.close();
                    // Foreign key DDL also owner-qualifies the referenced table, so a second
                    // replaceFirst moves the REFERENCES target into the backup schema as well.
                    rs = st.executeQuery("select DBMS_METADATA.GET_DDL('REF_CONSTRAINT',constraint_name,'" +dbUser+ "')  from dba_constraints where upper(owner)=upper('" +dbUser+ "') and constraint_type='R'");
                    while (rs.next()) {
                        key = rs.getString(1);
                        key = key.replaceFirst(quote(dbUser), quote(bakName)).replaceFirst("REFERENCES " +quote(dbUser), "REFERENCES " +quote(bakName));
                        _st.execute(key);
                    }
                    rs.close();
                    _st.close();
                    // The originals are dropped only after all copies and constraints exist;
                    // cascade constraints also drops foreign keys elsewhere that point at them.
                    for (String tb : tbs)
                        st.execute("drop table " +quote(dbUser)+ '.' +quote(tb)+ " cascade constraints");
                    // Reconnecting replaces OpenHelper.conn with a fresh session for dbUser,
                    // passing OpenHelper.dbName as the SID; st still belongs to the previous
                    // connection when it is closed below.
                    connOrcl(OpenHelper.dbHost, dbUser, dbPass, OpenHelper.dbName, false);
                    break;
            }
            st.close();
        } catch (SQLException e) { throw new OpenException(e.getMessage()); }
        return bakName;
    }
    
    // 限自然数量或偏移量
    Stmt limit(Stmt sql, String table, boolean hasWhere, String order, Integer start, Integer count) {
        // Adds paging to a select: start rows are skipped and at most count returned, either may
        // be null, and both null leaves sql unchanged. The SQL Server and Oracle paths find the
        // select list by the first "*" and rely on the table's id column, and with an order they
        // insert their clause right before the last " order by " plus order, so sql must contain
        // exactly that text.
        switch (this) {
            case MYSQL:
                if (start == null && count == null) break;
                sql.append(" limit ");
                if (start != null) sql.append(start.toString()).append(", ");
                // Trace: start 20, count 10 gives " limit 20, 10"; count 10 alone gives " limit
                // 10"; start 20 alone gives " limit 20, " followed by Long.MAX_VALUE.
                sql.append(count == null ? String.valueOf(Long.MAX_VALUE) : count.toString()); // If no count but an offset, count is set maximum.
                break;
            case SQL_SERVER:
                if (start == null && count == null) break;
                // top takes no offset, so skipped rows are excluded by id: a copy of the select
                // gets top start after its first word and [table].[id] in place of the first "*",
                // wrapped as a not in condition. For select * from [t], start 20, count 10, no
                // where or order: select top 10 * from [t] where [t].[id] not in (select top 20
                // [t].[id] from [t]).
                if (start != null) {
                    Stmt except = new Stmt(sql);
                    except.insert(except.toPsql().indexOf(" "), new StringBuilder(" top ").append(start));
                    int s = except.toPsql().indexOf("*");
                    except.replace(s, s + 1, new StringBuilder(quote(table)).append(".").append(quote("id")).toString());
                    except.insert(0, new StringBuilder(hasWhere ? " and " : " where ")
                            .append(quote(table)).append(".").append(quote("id")).append(" not in (")).append(")");
                    if (order == null || order.isEmpty())
                        sql.append(except);
                    else {
                        StringBuilder orderBy = new StringBuilder(" order by ").append(order);
                        // With an order, the condition goes in front of the order by, and the
                        // copied subquery keeps the same order, so it excludes the first start
                        // rows in that order.
                        sql.insert(sql.toPsql().lastIndexOf(orderBy.toString()), except);
                    }
                }
                // count is applied last, as top count after the first word of the outer select,
                // once the exclusion is in place.
                if (count != null) sql.insert(sql.toPsql().indexOf(" "), new StringBuilder(" top ").append(count));
                break;
            case ORACLE:
                // rownum is numbered before order by applies. Without an order, count alone
                // appends rownum<=count, and start excludes the ids of the first start rows: start
                // 20, count 10 on table t gives where "t"."id" not in (select "t"."id" from "t"
                // where rownum<=20) and rownum<=10.
                if (start == null && count == null)
                    break;
                else if (order == null || order.isEmpty())
                    if (start == null)
                        sql.append(hasWhere ? " and " : " where ").append("rownum<=").append(count.toString());
                    else {
                        Stmt except = new Stmt(sql);
                        int s = except.toPsql().indexOf("*");
                        except.replace(s, s + 1, new StringBuilder("\"").append(table).append("\".\"id\"").toString());
                        except.append(hasWhere ? " and " : " where ").append("rownum<=").append(start.toString());
                        except.insert(0, new StringBuilder(hasWhere ? " and \"" : " where \"").append(table)
                                .append("\".\"id\" not in (")).append(")");
                        sql.append(except);
                        if (count != null)
                            sql.append(" and rownum<=").append(count.toString());
                    }
                else {
                    // With an order, rows have to be picked from an ordered subquery, so selection
                    // works on ids read from a copy of the full ordered select and the condition
                    // is placed before the order by.
                    StringBuilder orderBy = new StringBuilder(" order by ").append(order);
                    if (start == null || count == null) {
                        // Only one of start and count is set: ids of the first num ordered rows
                        // are kept with in for a count, or excluded with not in for a start.
                        Integer num = start == null ? count : start;
                        Stmt inner = new Stmt(sql);
                        int s = inner.toPsql().indexOf("*");
                        inner.replace(s, s + 1, new StringBuilder("\"").append(table).append("\".\"id\"").toString());
                        inner
                            .insert(0, "select \"id\" from (").append(") where rownum<=").append(num.toString());
                        StringBuilder pre = new StringBuilder(hasWhere ? " and \"" : " where \"")
                                .append(table).append("\".\"id\"");
                        if (count == null) pre.append(" not");
                        pre.append(" in (");
                        inner
                            .insert(0, pre).append(")");
                        sql.insert(sql.toPsql().lastIndexOf(orderBy.toString()), inner);
                    } else {
                        // Both set: the ordered copy is numbered as ".rn" one level up, and ids
                        // with ".rn" above start are taken, at most count of them; start 20, count
                        // 10 selects ordered positions 21 to 30.
                        Stmt inner = new Stmt(sql);
                        int s = inner.toPsql().indexOf("*");
                        inner.replace(s, s + 1, new StringBuilder("\"").append(table).append("\".\"id\"").toString());
                        inner
                            .insert(0, new StringBuilder(hasWhere ? " and \"" : " where \"").append(table)
                            .append("\".\"id\" in (select \"id\" from (")
                            .append("select \"id\", rownum as \".rn\" from (")).append(")) where \".rn\">")
                                .append(start.toString()).append(" and rownum<=").append(count.toString()).append(")");
                        sql.insert(sql.toPsql().lastIndexOf(orderBy.toString()), inner);
                    }
                }
                break;
        }
        return sql;
    }
    
    // 批量添加数据
    Stmt insertBatch(StringBuilder sql, Serializable[][] values, List<OpenHelper.Orm.FieldMapping> fms) {
        // values[0] holds the column names and each later row one record; column 0 is the id,
        // written as literal text, while every other column goes through Stmt.set. fms is read as
        // one entry per non-id column, in order, through fms.get(col - 1).
        Stmt st = new Stmt(sql);
        switch (this) {
            case MYSQL:
                st.append("values ");
                // MySQL takes one multi-row values list; two records give values (1, …), (2, …),
                // with each tuple's trailing comma cut by delLast.
                for (int row=1; row<values.length; row++) {
                    st.append("(").append(values[row][0].toString()).append(", ");
                    for (int col=1; col<values[row].length; col++)
                        st.set(values[row][col]).append(", ");
                    st.delLast(",").append("), ");
                }
                st.delLast(",");
                break;
            case SQL_SERVER:
                // Exactly one record, meaning the header plus one row, uses a plain values list.
                if (values.length == 2) { // 原语句行骤
                    st.append("values (").append(values[1][0].toString()).append(", ");
                    for (int col=1; col<values[1].length; col++)
                        st.set(values[1][col]).append(", ");
                    st.delLast(",").append(")");
                    break;
                }
                // hasClob records whether any mapped column uses this product's bigText type.
                boolean hasClob = false;
                for (OpenHelper.Orm.FieldMapping fm : fms) if (bigText.equals(fm.getColumnType())) {
                    hasClob = true;
                    break;
                }
                // Each record becomes a select with [column] aliases taken from values[0], and the
                // selects are joined by union after the given sql text.
                for (int row=1; row<values.length; row++) {
                    st.append("select ");
                    for (int col=0; col<values[row].length; col++) {
                        if (col == 0) st.append(values[row][col].toString());
                        else st.set(values[row][col]);
                        st.append(" as [").append(values[0][col].toString()).append("], ");
                    }
                    st.delLast(",").append(" union ");
                    // Plain union removes duplicate rows, which means comparing every column;
                    // below major version 9 a large-text column switches to union all, which keeps
                    // duplicates and skips that comparison.
                    if (ver < 9 && hasClob) st.append("all ");
                }
                st.delLast(" union");
                break;
            case ORACLE:
                if (values.length == 2) {
                    st.append("values (").append(values[1][0].toString()).append(", ");
                    for (int col=1; col<values[1].length; col++) {
                        // The column type comes from fms when it has entries; with an empty fms
                        // type is null and every value goes through set unchanged.
                        String type = fms.isEmpty() ? null : fms.get(col - 1).getColumnType();
                        // Date columns are converted with to_date in yyyy-mm-dd hh24:mi:ss form,
                        // boolean char(1) columns with to_char, and String values of clob columns
                        // are wrapped in a SerialClob, whose SQLException becomes OpenException.
                        if (date.equals(type))
                            st.append("to_date(").set(values[1][col]).append(", 'yyyy-mm-dd hh24:mi:ss')");
                        else if (bool.equals(type))
                            st.append("to_char(").set(values[1][col]).append(")");
                        else if (bigText.equals(type) && values[1][col] instanceof String)
                            try {
                                st.set(new javax.sql.rowset.serial.SerialClob(values[1][col].toString().toCharArray()));
                            } catch (SQLException e) { throw new OpenException(e.getLocalizedMessage()); }
                        else st.set(values[1][col]);
                        st.append(", ");
                    }
                    st.delLast(",").append(")");
                    break;
                }
                hasClob = false;
                for (OpenHelper.Orm.FieldMapping fm : fms) if (bigText.equals(fm.getColumnType())) {
                    hasClob = true;
                    break;
                }
                // Several records become select … from dual rows aliased with the quoted column
                // names and joined by union; a clob column whose value is not a String gets
                // empty_clob().
                for (int row=1; row<values.length; row++) {
                    st.append("select ");
                    for (int col=0; col<values[row].length; col++) {
                        if (col == 0) st.append(values[row][col].toString());
                        else {
                            String type = fms.isEmpty() ? null : fms.get(col - 1).getColumnType();
                            if (date.equals(type))
                                st.append("to_date(").set(values[row][col]).append(", 'yyyy-mm-dd hh24:mi:ss')");
                            else if (bool.equals(type))
                                st.append("to_char(").set(values[row][col]).append(")");
                            else if (bigText.equals(type))
                                if (values[row][col] instanceof String)
                                    try {
                                        st.set(new javax.sql.rowset.serial.SerialClob(((String) values[row][col]).toCharArray()));
                                    } catch (SQLException e) { throw new OpenException(e.getLocalizedMessage()); }
                                else st.append("empty_clob()");
                            else st.set(values[row][col]);
                        }
                        st.append(" as \"").append(values[0][col].toString()).append("\", ");
                    }
                    st.delLast(",").append(" from dual union ");
                    // Any clob column switches to union all, which keeps duplicate rows instead of
                    // comparing them.
                    if (hasClob) st.append("all ");
                }
                st.delLast(" union");
                break;
        }
        return st;
    }
    
    // 添加数据（排除批量）（仅为多对多配对表而设）
    String insertBatch(String table, String[] columns, Integer[][] ids) {
        // Builds one insert for a pair table from ids, each row holding the values for columns[0]
        // and columns[1]; ids needs at least one row. Ids are appended as numbers and only the
        // names are quoted.
        StringBuilder sql = new StringBuilder();
        switch (this) {
            case MYSQL:
                // ids {{1,2},{3,4}} give values (1, 2),(3, 4) once the final comma is removed.
                sql.append("insert into " +quote(table)+ " (" +quote(columns[0])+ ", " +quote(columns[1])+ ") values ");
                for (Integer[] row : ids)
                    sql.append("(").append(row[0]).append(", ").append(row[1]).append("),");
                sql.delete(sql.lastIndexOf(","), sql.length());
                break;
            case SQL_SERVER:
                sql.append(" insert into " +quote(table)+ " (" +quote(columns[0])+ ", " +quote(columns[1])+ ") ");
                StringBuilder values = new StringBuilder();
                for (Integer[] row : ids)
                    values.append("select ").append(row[0]).append(" as [").append(columns[0])
                            .append("], ").append(row[1]).append(" as [").append(columns[1]).append("] union ");
                values.delete(values.lastIndexOf(" union"), values.length());
                // A single pair uses a values list and the union text built above goes unused;
                // several pairs use the union of selects, which also drops duplicate pairs.
                if (ids.length == 1)
                    sql.append("values (").append(ids[0][0]).append(", ").append(ids[0][1]).append(")");
                else sql.append(values);
                break;
            case ORACLE:
                sql.append("insert into \"").append(table).append("\" (\"")
                        .append(columns[0]).append("\", \"").append(columns[1]).append("\") ");
                // Oracle takes a single pair as values and several as select … from dual rows
                // joined by union.
                if (ids.length == 1) {
                    sql.append("values (").append(ids[0][0]).append(", ").append(ids[0][1]).append(")");
                    break;
                }
                for (Integer[] row : ids)
                    sql.append("select ").append(row[0]).append(" as \"").append(columns[0]).append("\", ")
                            .append(row[1]).append(" as \"").append(columns[1]).append("\" from dual union ");
                sql.delete(sql.lastIndexOf(" union"), sql.length());
                break;
        }
        return sql.toString();
    }
    
    // 添加或替换数据
    Stmt replaceBatch(String table, Serializable[][] values, List<OpenHelper.Orm.FieldMapping> fms) {
        // Builds an insert-or-update for whole records in the same layout as insertBatch:
        // values[0] holds column names, column 0 is the id, later rows are records. The SQL Server
        // branch for major versions below 10 may also query the shared connection.
        Stmt sql = new Stmt();
        switch (this) {
            case MYSQL:
                sql.append("insert into " +quote(table)+ " (");
                // MySQL lists all columns and one values tuple per record, then on duplicate key
                // update sets each column, id included, to the value that would have been
                // inserted.
                for (Serializable c : values[0]) sql.append(quote(c.toString())).append(", ");
                sql.delLast(",").append(") values ");
                for (int row=1; row<values.length; row++) {
                    sql.append("(").append(values[row][0].toString()).append(", ");
                    for (int col=1; col<values[row].length; col++)
                        sql.set(values[row][col]).append(", ");
                    sql.delLast(",").append("), ");
                }
                sql.delLast(",").append(" on duplicate key update ");
                for (Serializable c : values[0]) sql.append(quote(c.toString())).append("=values(").append(quote(c.toString())).append("), ");
                sql.delLast(",");
                break;
            case SQL_SERVER:
                // Major versions below 10 build a begin … end batch with an update of existing ids
                // followed by an insert of missing ones; later versions use merge below.
                if (ver < 10) {
                    sql.append("begin update " +quote(table)+ " set ");
                    for (int col=1; col<values[0].length; col++) {
                        sql.append(quote(values[0][col].toString())).append("=");
                        // With several records each column gets case [id] when id then value …
                        // else column end, so rows not listed keep their value; two records give
                        // name=case [id] when 1 then … when 2 then … else [name] end. With one
                        // record the value is assigned directly.
                        if (values.length != 2) {
                            sql.append("case ").append(quote("id"));
                            for (int row=1; row<values.length; row++)
                                sql.append(" when ").append(values[row][0].toString()).append(" then ")
                                        .set(values[row][col]);
                            sql.append(" else ").append(quote(values[0][col].toString())).append(" end, ");
                        } else sql.set(values[1][col]).append(", ");
                    }
                    // The where clause limits the update to the given ids. When values[0] holds
                    // only the id there is nothing to set, so the update text including begin is
                    // dropped and no end is added at the close.
                    if (values[0].length > 1) {
                        sql.delLast(",").append(" where ").append(quote("id"));
                        if (values.length != 2) {
                            sql.append(" in (");
                            for (int row=1; row<values.length; row++)
                                sql.append(values[row][0].toString()).append(", ");
                            sql.delLast(",").append(")");
                        } else sql.append("=").append(values[1][0].toString());
                    } else sql = new Stmt();
                    // insert
                    StringBuilder cols = new StringBuilder();
                    for (Serializable col : values[0]) cols.append(quote(col.toString())).append(", ");
                    cols.delete(cols.lastIndexOf(","), cols.length());
                    // One record: if not exists on its id guards a plain insert.
                    if (values.length == 2) { // 原语句行骤
                        sql.append(" if not exists (select ").append(quote("id")).append(" from ").append(quote(table))
                                .append(" where ").append(quote("id")).append("=").append(values[1][0].toString())
                                .append(") insert into ").append(quote(table)).append(" (").append(cols)
                                .append(") values (").append(values[1][0].toString()).append(", ");
                        for (int col=1; col<values[0].length; col++)
                            sql.set(values[1][col]).append(", ");
                        sql.delLast(",").append(")");
                    } else { // select join union
                        boolean hasClob = false;
                        for (OpenHelper.Orm.FieldMapping fm : fms) if (bigText.equals(fm.getColumnType())) {
                            hasClob = true;
                            break;
                        }
                        // sql_i starts from the update text and adds the insert; it replaces sql
                        // only if some record is inserted.
                        Stmt sql_i = new Stmt(sql);
                        sql_i.append(" insert into ").append(quote(table))
                                .append(" (").append(cols).append(")");
                        // Normally records form a derived table [.temp] filtered with id not in
                        // the stored ids. Below major version 9 with a large-text column, the
                        // stored ids are read now instead and records already present are left out
                        // of the union all.
                        if (ver >= 9 || !hasClob)
                            sql_i.append(" select ").append(cols).append(" from (");
                        List<Integer> ids = null;
                        if (ver < 9 && hasClob) { // SQL Server 2000 union clob field
                            ids = new ArrayList();
                            try {
                                Statement st = OpenHelper.conn.createStatement();
                                ResultSet rs = st.executeQuery("select " +quote("id")+ " from " +quote(table));
                                while (rs.next()) ids.add(rs.getInt(1));
                                rs.close();
                                st.close();
                            } catch (SQLException e) { throw new OpenException(e.getLocalizedMessage()); }
                        }
                        boolean needInsert = false;
                        for (int row=1; row<values.length; row++) {
                            // ids is null unless the version is below 9 with a large-text column,
                            // and the short-circuit keeps contains from running otherwise.
                            if (ver >= 9 || !hasClob || !ids.contains(values[row][0])) {
                                sql_i.append("select ");
                                for (int col=0; col<values[row].length; col++) {
                                    if (col == 0) {
                                        needInsert = true;
                                        sql_i.append(values[row][col].toString());
                                    }
                                    else sql_i.set(values[row][col]);
                                    sql_i.append(" as [").append(values[0][col].toString()).append("], ");
                                }
                                sql_i.delLast(",").append(" union ");
                                if (ver < 9 && hasClob) sql_i.append("all ");
                            }
                        }
                        // If every record already exists, needInsert stays false and sql keeps
                        // only the update.
                        if (needInsert) {
                            sql_i.delLast(" union");
                            if (ver >= 9 || !hasClob)
                                sql_i.append(") as [.temp] where [id] not in (select [id] from [").append(table).append("])");
                            sql = sql_i;
                        } else sql_i = new Stmt();
                    }
                    if (values[0].length > 1)
                        sql.append(" end");
                    // trim drops the leading space left when the update part is empty.
                    sql.trim();
                    break;
                }
                // From major version 10 one merge does both: records form [.temp], matched ids get
                // every column updated and the rest are inserted; the statement ends with ;
                // because SQL Server requires merge to be terminated.
                sql.append("merge ").append(quote(table)).append(" using (");
                for (int row=1; row<values.length; row++) {
                    sql.append("select ");
                    for (int col=0; col<values[row].length; col++) {
                        if (col == 0) sql.append(values[row][col].toString());
                        else sql.set(values[row][col]);
                        sql.append(" as [").append(values[0][col].toString()).append("], ");
                    }
                    sql.delLast(",").append(" union ");
                }
                sql.delLast(" union").append(") as [.temp] on ").append(quote(table)).append(".").append(quote("id"))
                        .append("=").append(quote(".temp")).append(".").append(quote("id"))
                        .append(" when matched then update set ");
                for (Serializable col : values[0])
                    sql.append(quote(col.toString())).append("=").append(quote(".temp")).append(".")
                            .append(quote(col.toString())).append(", ");
                sql.delLast(",").append(" when not matched then insert (");
                for (Serializable col : values[0])
                    sql.append(quote(col.toString())).append(", ");
                sql.delLast(",").append(") values (");
                for (Serializable col : values[0])
                    sql.append(quote(".temp")).append(".").append(quote(col.toString())).append(", ");
                sql.delLast(",").append(");");
                break;
            case ORACLE:
                // With non-id columns Oracle uses merge into over a union of select … from dual,
                // with the same to_date, to_char and clob handling as insertBatch and union all
                // when a clob column exists.
                if (values[0].length > 1) {
                    boolean hasClob = false;
                    for (OpenHelper.Orm.FieldMapping fm : fms) if (bigText.equals(fm.getColumnType())) {
                        hasClob = true;
                        break;
                    }
                    sql.append("merge into ").append(quote(table)).append(" using (");
                    for (int row=1; row<values.length; row++) {
                        sql.append("select ");
                        for (int col=0; col<values[row].length; col++) {
                            if (col == 0) sql.append(values[row][col].toString());
                            else {
                                String type = fms.isEmpty() ? null : fms.get(col - 1).getColumnType();
                                if (date.equals(type))
                                    sql.append("to_date(").set(values[row][col]).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                else if (bool.equals(type))
                                    sql.append("to_char(").set(values[row][col]).append(")");
                                else if (bigText.equals(type))
                                    if (values[row][col] instanceof String)
                                        try {
                                            sql.set(new javax.sql.rowset.serial.SerialClob(((String) values[row][col]).toCharArray()));
                                        } catch (SQLException e) { throw new OpenException(e.getLocalizedMessage()); }
                                    else sql.append("empty_clob()");
                                else sql.set(values[row][col]);
                            }
                            sql.append(" as \"").append(values[0][col].toString()).append("\", ");
                        }
                        sql.delLast(",").append(" from dual union ");
                        if (hasClob) sql.append("all ");
                    }
                    // The on clause matches by id, and the update set lists only non-id columns,
                    // since Oracle does not allow updating a column referenced in on.
                    sql.delLast(" union").append(") \".temp\" on (\"").append(table).append("\".\"id\"=\".temp\".\"id\")")
                            .append(" when matched then update set");
                    for (int col=1; col<values[0].length; col++)
                        sql.append("\"").append(table).append("\".\"").append(values[0][col].toString())
                                .append("\"=\".temp\".\"").append(values[0][col].toString()).append("\", ");
                    sql.delLast(",").append(" when not matched then insert (");
                    for (Serializable col : values[0])
                        sql.append("\"").append(table).append("\".\"").append(col.toString()).append("\", ");
                    sql.delLast(",").append(") values (");
                    for (Serializable col : values[0])
                        sql.append("\".temp\".\"").append(col.toString()).append("\", ");
                    sql.delLast(",").append(")");
                } else {
                    // Only an id column: there is nothing to update, so ids not yet present are
                    // inserted from the union.
                    sql.append("insert into \"").append(table).append("\" select ");
                    for (Serializable col : values[0]) sql.append("\"").append(col.toString()).append("\", ");
                    sql.delLast(",").append(" from (");
                    for (int row=1; row<values.length; row++) {
                        sql.append("select ");
                        for (int col=0; col<values[row].length; col++) {
                            if (col == 0) sql.append(values[row][col].toString());
                            else sql.set(values[row][col]);
                            sql.append(" as \"").append(values[0][col].toString()).append("\", ");
                        }
                        sql.delLast(",").append(" from dual union ");
                    }
                    sql.delLast(" union").append(") where \"id\" not in (select \"id\" from \"")
                            .append(table).append("\")");
                }
                break;
        }
        return sql;
    }
    
    // 添加或替换数据（排除批量）（仅为多对多配对表而设）
    @SuppressWarnings("ConvertToTryWithResources")
    String replaceBatch(String table, String[] columns, Integer[][] ids, Class<? extends Annotation> mappingType) {
        // Insert-or-replace for a pair table. For OneToOne, stored rows sharing either id with any
        // given pair are deleted before the pairs are inserted, so no stored pair links one of
        // those ids elsewhere; other mappings insert only pairs not already stored. ids needs at
        // least one row.
        StringBuilder sql = new StringBuilder();
        switch (this) {
            case MYSQL:
                // replace into deletes rows clashing on a primary or unique key before inserting,
                // so the table's keys decide what gets replaced.
                sql.append("replace into " +quote(table)+ " (" +quote(columns[0])+ ", " +quote(columns[1])+ ") values ");
                for (Integer[] row : ids)
                    sql.append("(").append(row[0]).append(", ").append(row[1]).append("),");
                sql.delete(sql.lastIndexOf(","), sql.length());
                break;
            case SQL_SERVER:
                // Major versions below 10 take no merge here; inserts are guarded with not exists
                // instead.
                if (ver < 10) {
                    String insert =  " insert into " +quote(table)+ " (" +quote(columns[0])+ ", " +quote(columns[1])+ ") ";
                    StringBuilder values = new StringBuilder();
                    for (Integer[] row : ids)
                        values.append("select ").append(row[0]).append(" as [").append(columns[0])
                            .append("], ").append(row[1]).append(" as [").append(columns[1]).append("] union ");
                    values.delete(values.lastIndexOf(" union"), values.length());
                    // Pairs {1,2},{3,4} delete rows whose columns[0] is 1 or 3 or whose columns[1]
                    // is 2 or 4, then insert both pairs, all inside begin … end.
                    if (mappingType == OneToOne.class) {
                        sql.append("begin");
                        // delete
                        sql.append(" delete from [" +table+ "] where [" +columns[0]+ "] in (");
                        for (Integer[] row : ids) sql.append(row[0]).append(", ");
                        sql.delete(sql.lastIndexOf(","), sql.length());
                        sql.append(") or [" +columns[1]+ "] in (");
                        for (Integer[] row : ids) sql.append(row[1]).append(", ");
                        sql.delete(sql.lastIndexOf(","), sql.length());
                        sql.append(")");
                        //insert
                        sql.append(insert);
                        if (ids.length == 1)
                            sql.append("values (").append(ids[0][0]).append(", ").append(ids[0][1]).append(")");
                        else sql.append(values);
                        sql.append(" end");
                    } else {
                        // One pair uses if not exists on both columns; several pairs select from
                        // [.temp] only those with no stored row matching on both columns.
                        if (ids.length == 1)
                            sql.append("if not exists (select [").append(columns[0]).append("], [")
                                .append(columns[1]).append("] from [").append(table).append("] where [")
                                .append(columns[0]).append("]=").append(ids[0][0])
                                .append(" and [").append(columns[1]).append("]=").append(ids[0][1])
                                .append(")").append(insert).append("values (").append(ids[0][0])
                                .append(", ").append(ids[0][1]).append(")");
                        else sql.append(insert).append("select [").append(columns[0]).append("], [")
                                .append(columns[1]).append("] from (").append(values)
                                .append(") as [.temp] where not exists (select [").append(columns[0])
                                .append("], [").append(columns[1])
                                .append("] from [").append(table).append("] where [.temp].[")
                                .append(columns[0]).append("]=[").append(table).append("].[")
                                .append(columns[0]).append("] and [.temp].[").append(columns[1])
                                .append("]=[").append(table).append("].[").append(columns[1])
                                .append("])");
                    }
                    break;
                }
                // From major version 10 the OneToOne path is the same delete then insert; other
                // mappings use merge on both columns that inserts only unmatched pairs, ended with
                // ; as merge needs.
                if (mappingType == OneToOne.class) {
                    sql.append("begin");
                    // delete
                    sql.append(" delete from [" +table+ "] where [" +columns[0]+ "] in (");
                    for (Integer[] row : ids) sql.append(row[0]).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length());
                    sql.append(") or [" +columns[1]+ "] in (");
                    for (Integer[] row : ids) sql.append(row[1]).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length());
                    sql.append(")");
                    //insert
                    sql.append(" insert into [" +table+ "] ([" +columns[0]+ "], [" +columns[1]+ "]) ");
                    if (ids.length == 1)
                        sql.append("values (").append(ids[0][0]).append(", ").append(ids[0][1]).append(")");
                    else {
                        for (Integer[] row : ids)
                            sql.append("select ").append(row[0]).append(" as [").append(columns[0])
                                    .append("], ").append(row[1]).append(" as [").append(columns[1]).append("] union ");
                        sql.delete(sql.lastIndexOf(" union"), sql.length());
                    }
                    sql.append(" end");
                } else {
                    sql.append("merge ").append(quote(table)).append(" using (");
                    for (Integer[] row : ids)
                        sql.append("select ").append(row[0]).append(" as [").append(columns[0])
                                .append("], ").append(row[1]).append(" as [").append(columns[1]).append("] union ");
                    sql.delete(sql.lastIndexOf(" union"), sql.length())
                            .append(") as [.temp] on [").append(table).append("].[")
                            .append(columns[0]).append("]=[.temp].[").append(columns[0]).append("] and [")
                            .append(table).append("].[").append(columns[1]).append("]=[.temp].[")
                            .append(columns[1]).append("] when not matched then insert ([")
                            .append(columns[0]).append("], [").append(columns[1])
                            .append("]) values ([.temp].[").append(columns[0]).append("], [.temp].[")
                            .append(columns[1]).append("]);");
                }
                break;
            case ORACLE:
                // The OneToOne path is an anonymous PL/SQL block, so each statement ends with ;
                // and the block closes with end;.
                if (mappingType == OneToOne.class) {
                    sql.append("begin");
                    // delete
                    sql.append(" delete from \"").append(table).append("\" where \"")
                            .append(columns[0]).append("\" in (");
                    for (Integer[] row : ids) sql.append(row[0]).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length());
                    sql.append(") or \"").append(columns[1]).append("\" in (");
                    for (Integer[] row : ids) sql.append(row[1]).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length());
                    sql.append("); ");
                    //insert
                    sql.append(" insert into \"").append(table).append("\" (\"")
                            .append(columns[0]).append("\", \"").append(columns[1]).append("\") ");
                    if (ids.length == 1)
                        sql.append("values (").append(ids[0][0]).append(", ").append(ids[0][1]).append(")");
                    else {
                        for (Integer[] row : ids)
                            sql.append("select ").append(row[0]).append(" as \"").append(columns[0])
                                    .append("\", ").append(row[1]).append(" as \"").append(columns[1]).append("\" from dual union ");
                        sql.delete(sql.lastIndexOf(" union"), sql.length());
                    }
                    sql.append("; end;");
                    break;
                }
                // Only pairs not already present, compared as a (columns[0], columns[1]) tuple,
                // are inserted, on every version.
                sql.append("insert into \"").append(table).append("\" (\"")
                        .append(columns[0]).append("\", \"").append(columns[1])
                        .append("\") select * from (");
                // Pairs {1,2},{3,4} become select 1 … from dual union select 3 … from dual; union
                // also collapses duplicates within ids.
                for (Integer[] row : ids)
                    sql.append("select ").append(row[0]).append(" as \"").append(columns[0])
                            .append("\", ").append(row[1]).append(" as \"").append(columns[1]).append("\" from dual union ");
                sql.delete(sql.lastIndexOf(" union"), sql.length())
                        .append(") \".temp\" where (\".temp\".\"").append(columns[0]).append("\", \".temp\".\"")
                        .append(columns[1]).append("\") not in (select \"").append(columns[0])
                        .append("\", \"").append(columns[1]).append("\" from \"")
                        .append(table).append("\")");
                break;
        }
        // trim removes the leading space of SQL Server fragments that begin with " insert".
        return sql.toString().trim();
    }
    
}
