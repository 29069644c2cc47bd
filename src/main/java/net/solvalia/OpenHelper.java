/*
 * Maps a set of Entity subclasses to relational tables through reflection and annotations, and
 * holds the one shared JDBC connection and Statement in static fields. Callers run connect or
 * connectOracle first, which record the database type and create the Statement. Then init builds
 * the mapping once: one Orm per distinct class, field and relation mappings, reconciled key names,
 * inheritance links, and a dependency rank that orders the create table statements. init runs that
 * DDL only when the target database does not yet exist, records the database name in a registry,
 * and turns off auto-commit. backupAndRebuild reads that registered name back, backs the database
 * up through DbType, and calls init again.
 */
package net.solvalia;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;
import net.solvalia.mapping.Table;

/**
 * 提供连接、初始化、断开等必要的操作.
 * 
 */
public final class OpenHelper {
    
    /**<em>Entity</em> 子类 */
    private static Class<? extends Entity>[] entityClasses;
    
    /** 显示SQL标识 */
    private static Boolean showSql;
    
    /** 新建数据库标识 */
    private static boolean newDb;

    /** 默认数据库名 */
    private static final String defaultDbName = "main";
    
    /** 登记数据库名 */
    private static final String dbProp = "$c_h_o_p_i_n_l_i_t_e$";
    
    /** Oracle 默认实例 */
    private static final String defaultOrcl = "orcl";

    /** 数据库主机 */
    static String dbHost;
    
    /** 数据库名称 */
    static String dbName;
    
    /** 用户名 */
    static String dbUser;
    
    /** 用户口令 */
    static String dbPass;
    
    /** 裸领域类（Entity 子类）的 ORM 映射结果 */
    private static List<Orm> orms;
    
    /**
     * Built by toCreateTables: one create table per Orm in rank order, followed by the ManyToMany
     * and OneToOne relation tables; init executes them only for a new database.
     */
    private static List<String> createTableStatements;

    /** 数据库系统类型 */
    static DbType dbType;

    /** 数据库连接 */
    static Connection conn;
    
    /** 基本的 SQL 变量 */
    static Statement st;

    /** 防止实例化 */
    private OpenHelper() {
        super();
    }

    /**
     * 创建到指定的数据库系统的连接.
     * 
     * @param dbType 数据库系统类型 <em>DbType</em> 枚举成员
     * @param host 数据库主机
     * @param username 用户名
     * @param userpass 用户口令
     * @throws OpenException 如果数据库服务未启动
     */
    public static void connect(DbType dbType, String host, String username, String userpass) throws OpenException {
        // dbType is stored before delegating, so the static state names the database type in use;
        // the Statement below is created from the static conn, which must be open by then.
        OpenHelper.dbType = dbType;
        dbType.connect(host, username, userpass, defaultOrcl);
        // Only for Oracle are host, user, password and the default SID kept, because init and
        // backupAndRebuild reconnect with them through connOrcl; other types leave these fields
        // unchanged.
        if (dbType == DbType.ORACLE) {
            dbHost = host;
            dbUser = username;
            dbPass = userpass;
            dbName = defaultOrcl;
        }
        try {
            // A scrollable, read-only Statement is tried first; if the driver refuses it, the
            // plain default Statement is created instead.
            st = conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            try {
                st = conn.createStatement();
            } catch (SQLException e1) {
                // Raised only when both attempts fail, and it carries the message of the first
                // failure, not the second.
                throw new OpenException(e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * 创建到指定 Oracle 实例的连接.
     * 
     * @param host 数据库主机
     * @param username 用户名
     * @param userpass 用户口令
     * @param orclSid 实例 SID
     * @throws OpenException 如果数据库服务未启动
     */
    public static void connectOracle(String host, String username, String userpass, String orclSid) throws OpenException {
        // Same as connect but with the caller's SID; the Statement is created plain, with no
        // scrollable attempt.
        OpenHelper.dbType = DbType.ORACLE;
        dbType.connect(host, username, userpass, orclSid);
        dbHost = host;
        dbUser = username;
        dbPass = userpass;
        dbName = orclSid;
        try {
            st = conn.createStatement();
        } catch (SQLException e) {
            throw new OpenException(e.getLocalizedMessage());
        }
    }

    /**
     * 初始化数据库，建立与领域类对应的二维表结构. 传入领域类（<em>Entity</em> 子类）
     * 后必须初始化数据库（或指定数据库名），然后才能进行其他操作.
     * <p>
     * 不重复执行 SQL 建表语句.
     * 
     * @param entityClasses <em>Entity</em> 子类，可变长参数，即一个或多个领域类
     * @throws MappingException 如果领域类 ORM 映射有误
     */
    public static void init(Class<? extends Entity>... entityClasses) throws MappingException {
        // Uses the default name "main"; for Oracle the name is not applied, since init keeps the
        // SID as the static dbName.
        init(defaultDbName, entityClasses);
    }
    
    /**
     * 初始化数据库，建立与领域类对应的二维表结构. 传入领域类（<em>Entity</em> 子类）
     * 后必须初始化数据库（或指定数据库名），然后才能进行其他操作.
     * <p>
     * 不重复执行 SQL 建表语句.
     * 
     * @param dbName 数据库名，与此数据库名相对应的表若原本不存在，则建表
     * @param entityClasses <em>Entity</em> 子类，可变长参数，即一个或多个领域类
     * @throws MappingException 如果领域类 ORM 映射有误
     */
    public static void init(String dbName, @SuppressWarnings("rawtypes") Class<? extends Entity>... entityClasses) throws MappingException {
        // init needs a prior connect or connectOracle; with conn still null it fails before
        // touching any state.
        if (conn == null) {
            throw new OpenException("Database server not connected before initializing!");
        }
        // Stored first because orMapping reads the classes from this static field, not from a
        // parameter.
        OpenHelper.entityClasses = entityClasses;
        Logger.info("OpenHelper", "Initializing database ...");
        
        // The mapping is built only while orms is null or empty, so later calls, including the one
        // from backupAndRebuild, reuse the first mapping and its DDL even when given other
        // classes.
        if (orms == null || orms.isEmpty()) {
            // 领域对象关系映射
            orMapping();
        }
        if (dbType != DbType.ORACLE) {
            // For non-Oracle types a null or blank name falls back to "main" and is written to
            // both the local and static name, e.g. init(" ", A.class) on MySQL uses "main"; for
            // Oracle the static name stays the SID.
            OpenHelper.dbName = dbName = dbName == null || dbName.trim().isEmpty() ? defaultDbName : dbName;
        }
        // Decided before any statement runs: the DDL is executed only when dbExist reports the
        // database missing, so tables of an existing database are left as they are.
        newDb = !dbType.dbExist(dbName);
        try {
            if (newDb) {
                // 新库才执行建表语句
                for (String ctst : createTableStatements) {
                    // showSql starts as null, so DDL is logged by default; only closeShowSql
                    // (false) silences it.
                    if (showSql == null || showSql) {
                        Logger.info("DDL", ctst);
                    }
                    // List order puts parent tables and ManyToOne targets before the tables whose
                    // foreign keys reference them, and relation tables last, so every referenced
                    // table exists first.
                    st.execute(ctst);
                }
            }
            // After the tables exist, the database name is saved in a one-row registry so that
            // backupAndRebuild can find which database to back up.
            switch (dbType) {
                case MYSQL:
                    // MySQL: create the registry database and table if missing, empty the table so
                    // it holds one row, insert the current name, then make the initialized
                    // database the session default.
                    st.execute("create database if not exists `" + dbProp + "`");
                    st.execute("create table if not exists `" + dbProp + "`.`db` (`name` " + 
                            dbType.text + ")");
                    st.execute("truncate table `" + dbProp + "`.`db`");
                    st.execute("insert into `" + dbProp + "`.`db` values ('" + OpenHelper.dbName + "')");
                    st.execute("use `" + dbName + "`");
                    break;
                case SQL_SERVER:
                    // SQL Server: the registry database is looked up by name in sysdatabases
                    // before creating it.
                    ResultSet rs = st.executeQuery("select name from master.dbo.sysdatabases where name='" + dbProp + "'");
                    boolean exist = rs.next();
                    rs.close();
                    if (!exist) {
                        // The data and log files of a new registry database go in the directory of
                        // the primary data file (fileid 1) reported by sysfiles, under fixed file
                        // names.
                        rs = st.executeQuery("select filename from master.dbo.sysfiles where fileid=1");
                        rs.next();
                        File mdf = new File(rs.getString(1));
                        rs.close();
                        String path = mdf.getParent();
                        mdf = new File(path + File.separatorChar + "solvalia.mdf");
                        File ldf = new File(path + File.separatorChar + "solvalia_log.ldf");
                        st.execute("create database [" + dbProp + "] on (name='" + dbProp + "', filename='" + mdf.getPath() + "'" + 
                                ") log on (name='" + dbProp + "_log" + "', filename='" + ldf.getPath() + "')");
                    }
                    // The registry table is created on first use, otherwise emptied, so after the
                    // insert it holds exactly the latest name; the final use switches back to the
                    // target database.
                    st.execute("use [" + dbProp + "]");
                    rs = st.executeQuery("select name from sysobjects where name='db'");
                    exist = rs.next();
                    rs.close();
                    if (!exist) {
                        st.execute("create table [db] ([name] " + dbType.text + ")");
                    } else {
                        st.execute("truncate table [db]");
                    }
                    st.execute("insert into [db] values ('" + OpenHelper.dbName + "')");
                    st.execute("use [" + dbName + "]");
                    break;
                case ORACLE:
                    // Oracle keeps no registry table; instead the session is reopened through
                    // connOrcl with the stored host, user, password and SID and a false flag.
                    dbType.connOrcl(dbHost, dbUser, dbPass, OpenHelper.dbName, false);
                    break;
                default:
                    break;
            }
            // Switched off only after all DDL and registry statements have run, so later work
            // through conn has to be committed explicitly.
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            // Any SQL failure in the DDL or registry steps becomes an OpenException; statements
            // already executed are not undone here.
            throw new OpenException(e.getLocalizedMessage());
        }
        Logger.info("OpenHelper", "Database " + (newDb ? "built." : "already exists."));
    }
    
    /**
     * 备份数据库并重建数据库与表结构.
     *  
     * @param entityClasses <em>Entity</em> 子类，可变长参数，即一个或多个领域类
     * @throws MappingException 如果数据库尚未初始化登记
     */
    
    public static void backupAndRebuild(@SuppressWarnings("rawtypes") Class<? extends Entity>... entityClasses) throws MappingException {
        Logger.info("OpenHelper", "Rebuilding database with backup ...");
        // 原库名从登记数据库中获取
        String dbName = null;
        // Stays true except for Oracle, where the connOrcl result decides whether a backup is
        // attempted.
        boolean ok = true;
        try {
            switch (dbType) {
                case MYSQL:
                    // MySQL: the registered name is the first row of the registry table written by
                    // init.
                    ResultSet rs = st.executeQuery("select `name` from `" + dbProp + "`.`db`");
                    rs.next();
                    dbName = rs.getString(1);
                    break;
                case SQL_SERVER:
                    // SQL Server switches to the registry database to read it; the later init call
                    // issues use on the target database again.
                    st.execute("use [" + dbProp + "]");
                    rs = st.executeQuery("select [name] from [db]");
                    rs.next();
                    dbName = rs.getString(1);
                    break;
                case ORACLE:
                    // Oracle reconnects with a true flag; a false result skips the backup below
                    // but the rebuild still goes ahead.
                    ok = dbType.connOrcl(dbHost, dbUser, dbPass, OpenHelper.dbName, true);
                    // Oracle 以用户名代替库名
                    dbName = dbUser;
                    break;
                default:
                    break;
            }
        } catch (SQLException e) {
            throw new OpenException(e.getLocalizedMessage());
        }
        // dbName is still null for database types outside the three cases, or when the stored name
        // is NULL; both are reported as needing init first.
        if (dbName == null) {
            throw new MappingException("No database registered for backup, need initializing at first!");
        } else {
            if (ok) {
                // dbTrans makes the backup and returns its name; init then creates tables only if
                // dbExist reports the database missing afterwards.
                String bakName = dbType.dbTrans(dbName, dbUser, dbPass);
                Logger.info("OpenHelper", "Database backed up as " + bakName + ".");
            } else {
                // 未授予 SYSDBA 权限时无法备份 Oracle 库
                Logger.warning("OpenHelper", "Cannot backup oracle database, please grant SYSDBA to user " + dbUser + "!");
            }
        }
        // Reinitializes under the registered name; because orms is already filled when init ran
        // earlier in this run, the existing mapping and DDL are reused.
        init(dbName, entityClasses);
    }

    /** 对象关系映射：在 init(dbName, entityClasses) 中调用此方法 */
    @SuppressWarnings("unchecked")
    private static void orMapping() {
        // Rebuilt from empty, so all Orms, relations and DDL come from the classes stored by init.
        orms = new ArrayList<Orm>();
        // The set drops classes passed more than once; its iteration order is unspecified, so the
        // order of orms before sorting does not follow the arguments.
        Set<Class<? extends Entity>> entityClassSet = new HashSet<Class<? extends Entity>>();
        Collections.addAll(entityClassSet, entityClasses);
        for (final Class<? extends Entity> ec : entityClassSet) {
            // The constructor checks the public no-arg constructor and @Table, so those errors
            // surface before any field is mapped.
            Orm orm = new Orm(ec);
            orms.add(orm);
        }
        // OR-Mapping
        Orm.relations = new ArrayList<Orm.FieldMapping>();
        // Run in a second pass because relation fields look up the target's Orm with getOrm and
        // read its table name, so every Orm must exist first; relation targets must be among the
        // classes passed.
        for (final Orm orm : orms) {
            orm.fieldMapping();
        }
        // Run only after all relations are collected, since reconciling a relation needs its
        // reverse side, which may be declared by a class mapped later.
        for (final Orm.FieldMapping r : Orm.relations) {
            Orm.checkRelation(r);
        }
        for (final Orm orm : orms) {
            Class<?> superClass = orm.entityClass;
            // Walks up to the nearest registered ancestor and skips unregistered ones, e.g. with C
            // extends B extends A and only A and C registered, C.superOrm is A.
            while ((superClass = superClass.getSuperclass()) != null) {
                // 查找最近的已注册超类
                if (entityClassSet.contains(superClass)) {
                    orm.superOrm = getOrm((Class<? extends Entity>) superClass);
                    if (orm.superOrm.subOrms == null) {
                        orm.superOrm.subOrms = new HashSet<Orm>();
                    }
                    orm.superOrm.subOrms.add(orm);
                    break;
                }
            }
        }
        // 验证抽象类具备子类
        for (Orm orm : orms) {
            // An abstract entity class with no registered subclass is rejected.
            if ((orm.subOrms == null || orm.subOrms.isEmpty()) && Modifier.isAbstract(orm.entityClass.getModifiers())) {
                throw new MappingException("Abstract entity class " + orm.entityClass.getName() + " must have sub classes!");
            }
        }
        // 设置超领域类列表
        for (final Orm orm : orms) {
            // Called for its effect of filling each Orm's leafOrms set; the returned set is not
            // used here.
            orm.getLeafOrms();
        }
        for (final Orm orm : orms) {
            Orm orm_ = orm;
            do {
                // Prepending each ancestor puts the topmost first, e.g. C extends B extends A
                // gives C the chain [A, B, C], ending with the class itself.
                orm.superChain.add(0, orm_);
            } while ((orm_ = orm_.superOrm) != null);
        }
        for (final Orm orm : orms) {
            // Needs every superChain done first: each Orm gets one chain per leaf below it, e.g. A
            // with leaves C and D gets [A, ..., C] and [A, ..., D].
            for (Orm leafOrm : orm.leafOrms) {
                orm.rootChains.add(leafOrm.superChain);
            }
        }
        for (final Orm orm : orms) {
            // mark assigns each Orm its dependency rank, recursing into parents and ManyToOne
            // targets as needed.
            Orm.mark(orm);
        }
        Collections.sort(orms, new Comparator<Orm>() {
            @Override
            public int compare(Orm o1, Orm o2) {
                // Ascending rank order; Collections.sort is stable, so Orms of equal rank keep
                // their previous relative order.
                return o1.sort - o2.sort;
            }
        });
        // Runs after sorting because the DDL list follows the order of orms.
        Orm.toCreateTables();
    }
    
    /** 根据类对象获取 <em>Orm</em> */
    static Orm getOrm(Class<? extends Entity> entityClass) {
        // Linear search by class identity; returns null when the class was not among those
        // registered.
        for (final Orm orm : orms) {
            if (orm.entityClass == entityClass) {
                return orm;
            }
        }
        return null;
    }
    
    static Connection getConnection() {
        // The connection and Statement are shared by package code and stay null until connect or
        // connectOracle succeeds.
        return conn;
    }
    
    static Statement getStatement() {
        return st;
    }
    
    /** 开启 SQL 语句查看（原样） */
    public static void openShowSql() {
        // null marks the as-is mode: init logs DDL for both null and true, while isShowSql lets
        // other code tell the two apart.
        showSql = null;
    }
    
    /** 完整地显示 SQL 语句 */
    public static void openFullSql() {
        showSql = true;
    }
    
    /** 关闭 SQL 语句查看 */
    public static void closeShowSql() {
        showSql = false;
    }
    
    static Boolean isShowSql() {
        return showSql;
    }
    
    /**
     * 断开与数据库系统的连接.
     */
    public static void disconnect() {
        // Only closes the connection; conn, st and the mapping fields are left set, so conn is
        // still non-null afterwards.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                Logger.warning("OpenHelper", "Disconnected with problems!");
            }
        } else {
            Logger.warning("OpenHelper", "Not connected!");
        }
    }
    
    /**
     * 一个领域类的 ORM 映射.
     */
    static final class Orm {
        /**
         * Every relation FieldMapping of all registered classes, shared by getRelated,
         * checkRelation and the DDL builders; reset at the start of each mapping run.
         */
        private static List<FieldMapping> relations;
        /** 领域类 */
        private Class<? extends Entity> entityClass;
        /** 超类 ORM 映射 */
        private Orm superOrm;
        /** 继承链：从最顶层已注册超类到本领域类 */
        private List<Orm> superChain = new ArrayList<Orm>();
        /** 各叶领域类的继承链 */
        private List<List<Orm>> rootChains = new ArrayList<List<Orm>>();
        /** 子类（元素）ORM 映射 */
        private Set<Orm> subOrms;
        /** 叶ORM */
        private Set<Orm> leafOrms = new HashSet<Orm>();
        /** 所映射的表名 */
        private String tableName;
        /** 属性字段与二维表列的映射 */
        private List<FieldMapping> fieldMappings;
        /** 所有列名 */
        private transient List<String> columnNames = new ArrayList<String>();
        /** 创建表语句（DDL）的排序号 */
        private transient Integer sort;
        /** 多对一关系涉及的对方领域类 ORM 映射 */
        private transient Set<Orm> m2oRelated = new HashSet<Orm>();
        
        /** 构造领域类 ORM 映射 */
        private Orm(Class<? extends Entity> entityClass) {
            this.entityClass = entityClass;
            try {
                // getConstructor finds only public constructors, so a non-public no-arg
                // constructor fails this check too.
                entityClass.getConstructor();
            } catch (NoSuchMethodException e) {
                throw new MappingException("Must define public constructor without parameters in entity class " + entityClass.getName() + "!");
            }
            if (entityClass.isAnnotationPresent(Table.class)) {
                Table table = entityClass.getAnnotation(Table.class);
                // Dots and spaces are rejected in the table name; the same check is applied below
                // to column, key and relation table names.
                if (table.name().contains(".") || table.name().contains(" ")) {
                    throw new MappingException("Invalid table name [" + table.name() + "] with dot or space of entity " + entityClass.getSimpleName() + "!");
                }
                // An empty name falls back to the lowercased simple class name, e.g. OrderItem
                // maps to "orderitem".
                tableName = table.name().isEmpty() ? entityClass.getSimpleName().toLowerCase() : table.name();
            } else {
                throw new MappingException("Entity class " + entityClass.getName() + " is not table annotated!");
            }
        }
        
        /** 本领域类的属性字段映射 */
        private void fieldMapping() {
            fieldMappings = new ArrayList<FieldMapping>();
            // Only fields declared by this class; inherited fields belong to the superclass's own
            // Orm and table.
            Field[] fields = entityClass.getDeclaredFields();
            // 按首个注解的 sort 值排序字段
            Arrays.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(Field f1, Field f2) {
                    // Fields are ordered by the sort value of their first annotation when that is
                    // Column or ManyToOne, other first annotations count as 0, and an unannotated
                    // field compares equal to everything; e.g. Column(sort=2) comes after
                    // ManyToOne(sort=1).
                    int s1 = 0, s2 = 0;
                    Annotation[] annos1 = f1.getAnnotations();
                    if (annos1 == null || annos1.length == 0) {
                        return 0;
                    }
                    Annotation[] annos2 = f2.getAnnotations();
                    if (annos2 == null || annos2.length == 0) {
                        return 0;
                    }
                    Annotation a1 = annos1[0];
                    Annotation a2 = annos2[0];
                    if (a1.annotationType() == Column.class) {
                        s1 = ((Column) a1).sort();
                    } else if (a1.annotationType() == ManyToOne.class) {
                        s1 = ((ManyToOne) a1).sort();
                    }
                    if (a2.annotationType() == Column.class) {
                        s2 = ((Column) a2).sort();
                    } else if (a2.annotationType() == ManyToOne.class) {
                        s2 = ((ManyToOne) a2).sort();
                    }
                    return s1 - s2;
                }
            });
            for (Field f : fields) {
                // A FieldMapping is built for every field but is added to the lists only by an
                // annotation branch below, so unannotated fields are dropped.
                FieldMapping fieldMapping = new FieldMapping();
                fieldMapping.fieldName = f.getName();
                fieldMapping.fieldType = f.getType();
                if (f.isAnnotationPresent(Column.class)) {
                    fieldMapping.mappingType = Column.class;
                    setGetterSetter(fieldMapping, f);
                    Column column = f.getAnnotation(Column.class);
                    if (column.name().contains(".") || column.name().contains(" ")) {
                        throw new MappingException("Invalid column name [" + column.name() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                    }
                    // An empty column name falls back to the lowercased field name, e.g. userName
                    // becomes "username".
                    fieldMapping.columnName = column.name().isEmpty() ? f.getName().toLowerCase() : column.name();
                    // 字符型类型
                    if (fieldMapping.fieldType == String.class || fieldMapping.fieldType == char.class
                            || fieldMapping.fieldType == Character.class || fieldMapping.fieldType.isEnum()
                            || CustomFieldType.class.isAssignableFrom(fieldMapping.fieldType)) {
                        // Strings, chars, enums and CustomFieldType values share the text column
                        // type; bigText upgrades only String fields.
                        fieldMapping.columnType = dbType.text;
                        if (column.bigText() && fieldMapping.fieldType == String.class) {
                            fieldMapping.columnType = dbType.bigText;
                        }
                        // 如果是自定义类型，要检验是否有自己的默认构造方法
                        if (CustomFieldType.class.isAssignableFrom(fieldMapping.fieldType)) {
                            try {
                                // A custom field type also needs a public no-arg constructor.
                                fieldMapping.fieldType.getConstructor();
                            } catch (NoSuchMethodException e) {
                                throw new MappingException("Must define public constructor without parameters in class " + 
                                        fieldMapping.fieldType.getName() + "!");
                            }
                        }
                    }
                    // 布尔型
                    else if (fieldMapping.fieldType == boolean.class || fieldMapping.fieldType == Boolean.class) {
                        fieldMapping.columnType = dbType.bool;
                    }
                    // 整型
                    else if (fieldMapping.fieldType == int.class || fieldMapping.fieldType == Integer.class
                            || fieldMapping.fieldType == long.class || fieldMapping.fieldType == Long.class
                            || fieldMapping.fieldType == byte.class || fieldMapping.fieldType == Byte.class
                            || fieldMapping.fieldType == short.class || fieldMapping.fieldType == Short.class) {
                        // All integral types, long included, map to the single integer column type
                        // of the database.
                        fieldMapping.columnType = dbType.integer;
                    }
                    // 浮点型
                    else if (fieldMapping.fieldType == double.class || fieldMapping.fieldType == Double.class
                            || fieldMapping.fieldType == float.class || fieldMapping.fieldType == Float.class) {
                        fieldMapping.columnType = dbType.real;
                    }
                    // 日期类型
                    else if (Date.class.isAssignableFrom(fieldMapping.fieldType)) {
                        fieldMapping.columnType = dbType.date;
                    }
                    // 不支持
                    else {
                        throw new MappingException("Type " + fieldMapping.fieldType.getName() + " is invalid for field " +
                                entityClass.getSimpleName() + "." + f.getName() + ", type of boolean, number, text, date, enumeration or custom allowed!");
                    }
                    fieldMapping.notNull = column.notNull();
                    fieldMappings.add(fieldMapping);
                }
                // ManyToOne: the field type itself must be an Entity subclass and it needs a
                // public getter and setter.
                if (f.isAnnotationPresent(ManyToOne.class)) {
                    setGetterSetter(fieldMapping, f);
                    if (!Entity.class.isAssignableFrom(fieldMapping.fieldType)) {
                        throw new MappingException("Many to one: Field " + entityClass.getSimpleName() + "." + f.getName() + " is invalid for ManyToOne, must refer to Entity!");
                    }
                    ManyToOne m2o = f.getAnnotation(ManyToOne.class);
                    if (m2o.keyName().contains(".") || m2o.keyName().contains(" ")) {
                        throw new MappingException("Invalid key column name [" + m2o.keyName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                    }
                    fieldMapping.mappingType = ManyToOne.class;
                    fieldMapping.fromEntityClass = entityClass;
                    fieldMapping.fromTable = tableName;
                    @SuppressWarnings("unchecked") // 预先已经检验
                    Class<? extends Entity> relatedEntityClass = (Class<? extends Entity>) fieldMapping.fieldType;
                    fieldMapping.relatedEntityClass = relatedEntityClass;
                    // The target's Orm supplies the referenced table name, so the target class
                    // must be registered.
                    Orm rOrm = getOrm(fieldMapping.relatedEntityClass);
                    fieldMapping.referencedTable = rOrm.tableName;
                    fieldMapping.keyColumn = m2o.keyName();
                    fieldMapping.notNull = m2o.notNull();
                    // The pair (declaring class, target) is the equality key, so a second relation
                    // field from this class to the same target is rejected, e.g. Order.buyer and
                    // Order.seller both of type User give "Duplicate relation: Order to User".
                    fieldMapping.relationFromTo = new Class[]{entityClass, fieldMapping.fieldType};
                    if (fieldMappings.contains(fieldMapping)) {
                        throw new MappingException("Duplicate relation: " + fieldMapping.relationFromTo[0].getSimpleName() + " to " + 
                                fieldMapping.relationFromTo[1].getSimpleName() + "!");
                    }
                    fieldMappings.add(fieldMapping);
                    relations.add(fieldMapping);
                    // Recording the target makes mark rank its table before this one, since this
                    // table holds a foreign key to it.
                    m2oRelated.add(rOrm);
                }
                if (f.isAnnotationPresent(OneToMany.class)) {
                    MappingException me = new MappingException("One to many: Type of field " + entityClass.getSimpleName() + "." +
                            f.getName() + " must be java.util.Set with one Entity as generic parameter!");
                    // Only a Set whose single type argument is an Entity class is mapped as
                    // OneToMany; other collection types are rejected.
                    if (!Set.class.isAssignableFrom(fieldMapping.fieldType)) {
                        throw me;
                    }
                    Type t = f.getGenericType();
                    if (t instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType) t;
                        Type[] genArray = pt.getActualTypeArguments();
                        if (genArray.length != 1) {
                            throw me;
                        }
                        if (genArray[0] instanceof Class) {
                            Class<?> genType = (Class<?>) genArray[0];
                            if (Entity.class.isAssignableFrom(genType)) {
                                OneToMany o2m = f.getAnnotation(OneToMany.class);
                                if (o2m.keyName().contains(".") || o2m.keyName().contains(" ")) {
                                    throw new MappingException("Invalid key column name [" + o2m.keyName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                                }
                                fieldMapping.mappingType = OneToMany.class;
                                setGetterSetter(fieldMapping, f);
                                @SuppressWarnings("unchecked") // 预先已经检验
                                Class<? extends Entity> fromEntityClass = (Class<? extends Entity>) genType;
                                // The direction is inverted: the element class holds the key, e.g.
                                // Dept.emps of Set<Emp> gets from Emp (table emp) and related Dept
                                // (table dept), the same pair as a ManyToOne Emp.dept.
                                fieldMapping.fromEntityClass = fromEntityClass;
                                Orm rOrm = getOrm(fieldMapping.fromEntityClass);
                                fieldMapping.fromTable = rOrm.tableName;
                                fieldMapping.relatedEntityClass = entityClass;
                                fieldMapping.referencedTable = tableName;
                                fieldMapping.keyColumn = o2m.keyName();
                                // Defaults to not null; checkRelation replaces it with the notNull
                                // of a matching ManyToOne on the element class.
                                fieldMapping.notNull = true;
                                fieldMapping.relationFromTo = new Class[]{entityClass, fromEntityClass};
                                if (fieldMappings.contains(fieldMapping)) {
                                    throw new MappingException("Duplicate relation: " + fieldMapping.relationFromTo[0].getSimpleName() + " to " + 
                                            fieldMapping.relationFromTo[1].getSimpleName() + "!");
                                }
                                fieldMappings.add(fieldMapping);
                                relations.add(fieldMapping);
                                // The element's table holds the key column referencing this table,
                                // so the element Orm is ranked after this one.
                                rOrm.m2oRelated.add(this);
                            } else {
                                throw me;
                            }
                        }
                    }
                }
                if (f.isAnnotationPresent(ManyToMany.class)) {
                    MappingException me = new MappingException("Many to many: Type of field " + entityClass.getSimpleName() + "." +
                            f.getName() + " must be java.util.Set with one Entity as generic parameter.");
                    if (!Set.class.isAssignableFrom(fieldMapping.fieldType)) {
                        throw me;
                    }
                    Type t = f.getGenericType();
                    if (t instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType) t;
                        Type[] genArray = pt.getActualTypeArguments();
                        if (genArray.length != 1) {
                            throw me;
                        }
                        if (genArray[0] instanceof Class) {
                            Class<?> genType = (Class<?>) genArray[0];
                            if (Entity.class.isAssignableFrom(genType)) {
                                ManyToMany m2m = f.getAnnotation(ManyToMany.class);
                                if (m2m.relationTableName().contains(".") || m2m.relationTableName().contains(" ")) {
                                    throw new MappingException("Invalid relation table name [" + m2m.relationTableName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                                }
                                if (m2m.keyName().contains(".") || m2m.keyName().contains(" ")) {
                                    throw new MappingException("Invalid key column name [" + m2m.keyName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                                }
                                if (m2m.referencedKeyName().contains(".") || m2m.referencedKeyName().contains(" ")) {
                                    throw new MappingException("Invalid referenced key column name [" + m2m.referencedKeyName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                                }
                                // ManyToMany keeps the declaring side's view: from this class,
                                // related to the element class, linked through a relation table
                                // whose default names checkRelation fills in.
                                fieldMapping.mappingType = ManyToMany.class;
                                setGetterSetter(fieldMapping, f);
                                fieldMapping.fromEntityClass = entityClass;
                                fieldMapping.fromTable = tableName;
                                @SuppressWarnings("unchecked") // 预先已经检验
                                Class<? extends Entity> relatedEntityClass = (Class<? extends Entity>) genType;
                                fieldMapping.relatedEntityClass = relatedEntityClass;
                                fieldMapping.referencedTable = getOrm(fieldMapping.relatedEntityClass).tableName;
                                fieldMapping.relationTable = m2m.relationTableName();
                                fieldMapping.keyColumn = m2m.keyName();
                                fieldMapping.relationKeyColumn = m2m.referencedKeyName();
                                fieldMapping.relationFromTo = new Class[]{entityClass, fieldMapping.relatedEntityClass};
                                if (fieldMappings.contains(fieldMapping)) {
                                    throw new MappingException("Duplicate relation: " + fieldMapping.relationFromTo[0].getSimpleName() + " to " + 
                                            fieldMapping.relationFromTo[1].getSimpleName() + "!");
                                }
                                fieldMappings.add(fieldMapping);
                                relations.add(fieldMapping);
                            } else {
                                throw me;
                            }
                        }
                    }
                }
                if (f.isAnnotationPresent(OneToOne.class)) {
                    setGetterSetter(fieldMapping, f);
                    if (!Entity.class.isAssignableFrom(fieldMapping.fieldType)) {
                        throw new MappingException("One to one: Field " + entityClass.getSimpleName() + "." + f.getName() + " is invalid for OneToOne, must refer to Entity!");
                    }
                    OneToOne o2o = f.getAnnotation(OneToOne.class);
                    if (o2o.relationTableName().contains(".") || o2o.relationTableName().contains(" ")) {
                        throw new MappingException("Invalid relation table name [" + o2o.relationTableName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                    }
                    if (o2o.keyName().contains(".") || o2o.keyName().contains(" ")) {
                        throw new MappingException("Invalid key column name [" + o2o.keyName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                    }
                    if (o2o.referencedKeyName().contains(".") || o2o.referencedKeyName().contains(" ")) {
                        throw new MappingException("Invalid referenced key column name [" + o2o.referencedKeyName() + "] with dot or space of field " + entityClass.getSimpleName() + "." + f.getName() + "!");
                    }
                    // OneToOne also goes through a relation table, like ManyToMany, but with a
                    // single Entity field instead of a Set.
                    fieldMapping.mappingType = OneToOne.class;
                    fieldMapping.fromEntityClass = entityClass;
                    fieldMapping.fromTable = tableName;
                    @SuppressWarnings("unchecked") // 预先已经检验
                    Class<? extends Entity> relatedEntityClass = (Class<? extends Entity>) fieldMapping.fieldType;
                    fieldMapping.relatedEntityClass = relatedEntityClass;
                    fieldMapping.referencedTable = getOrm(fieldMapping.relatedEntityClass).tableName;
                    fieldMapping.relationTable = o2o.relationTableName();
                    fieldMapping.keyColumn = o2o.keyName();
                    fieldMapping.relationKeyColumn = o2o.referencedKeyName();
                    fieldMapping.notNull = o2o.notNull();
                    fieldMapping.relationFromTo = new Class[]{entityClass, fieldMapping.fieldType};
                    if (fieldMappings.contains(fieldMapping)) {
                        throw new MappingException("Duplicate relation: " + fieldMapping.relationFromTo[0].getSimpleName() + " to " + 
                                fieldMapping.relationFromTo[1].getSimpleName() + "!");
                    }
                    fieldMappings.add(fieldMapping);
                    relations.add(fieldMapping);
                }
            }
        }
        
        /** 获取继承树的叶领域类 ORM 映射 */
        private Set<Orm> getLeafOrms() {
            // Recursive: a class with no registered subclasses is its own leaf, otherwise it
            // collects its subclasses' leaves, e.g. A with subclasses B and C, and D under B,
            // gives A the leaves {C, D}.
            Set<Orm> subOrms = this.subOrms;
            if (subOrms == null || subOrms.isEmpty()) {
                // 没有子类时自身即为叶领域类
                leafOrms.add(this);
            } else {
                for (Orm sub : subOrms) {
                    leafOrms.addAll(sub.getLeafOrms());
                }
            }
            return leafOrms;
        }
        
        /** 匹配并设置属性字段对应的 getter/setter */
        private void setGetterSetter(FieldMapping fm, Field field) {
            Method[] getterSetter = new Method[2];
            String suffix = field.getName();
            // The first letter is uppercased to form accessor names, e.g. field name gives getName
            // and setName; only a primitive boolean may use isName instead.
            suffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1);
            // Only methods declared by the entity class itself are searched, so accessors
            // inherited from a superclass are not found.
            Method[] methods = entityClass.getDeclaredMethods();
            for (Method m : methods) {
                if ((m.getName().equals("get" + suffix) || 
                        field.getType() == boolean.class && m.getName().equals("is" + suffix)) && 
                        m.getParameterTypes().length == 0 && m.getReturnType() == field.getType()) {
                    getterSetter[0] = m;
                }
                if (m.getName().equals("set" + suffix) && m.getParameterTypes().length == 1 && 
                        m.getParameterTypes()[0] == field.getType() && m.getReturnType() == void.class) {
                    getterSetter[1] = m;
                }
            }
            // A missing or non-public getter is reported first; the setter is checked only once
            // the getter passes.
            if (getterSetter[0] == null || !Modifier.isPublic(getterSetter[0].getModifiers())) {
                throw new MappingException("Field " + entityClass.getSimpleName() + "." + field.getName() + " has no public getter!");
            } else if (getterSetter[1] == null || !Modifier.isPublic(getterSetter[1].getModifiers())) {
                throw new MappingException("Field " + entityClass.getSimpleName() + "." + field.getName() + " has no public setter!");
            }
            fm.getter = getterSetter[0];
            fm.setter = getterSetter[1];
        }
        
        /** 檢查具備關係的多表的 keyColumn 及中間表是否統一 */
        private static void checkRelation(FieldMapping r) {
            // With no reverse side, empty names get defaults, e.g. ManyToOne field dept gives
            // "dept_id" and OneToMany on table dept gives "dept_id"; a ManyToMany or OneToOne
            // between student and course gives table "r_course_student", keys "student_id" and
            // "course_id".
            FieldMapping _r = r.getRelated();
            if (_r == null) {
                if (r.mappingType == ManyToOne.class) {
                    r.keyColumn = r.keyColumn.isEmpty() ? r.fieldName + "_id" : r.keyColumn;
                } else if (r.mappingType == OneToMany.class) {
                    r.keyColumn = r.keyColumn.isEmpty() ? r.referencedTable + "_id" : r.keyColumn;
                } else if (r.mappingType == ManyToMany.class || r.mappingType == OneToOne.class) {
                    // The two table names are joined in alphabetical order, so both sides of a
                    // relation produce the same relation table name.
                    r.relationTable = r.relationTable.isEmpty() ? "r_" + (r.fromTable.compareTo(r.referencedTable) < 0 ? 
                            r.fromTable + "_" + r.referencedTable : 
                            r.referencedTable + "_" + r.fromTable) : r.relationTable;
                    r.keyColumn = r.keyColumn.isEmpty() ? r.fromTable + "_id" : r.keyColumn;
                    r.relationKeyColumn = r.relationKeyColumn.isEmpty() ? r.referencedTable + "_id" : r.relationKeyColumn;
                }
                return;
            }
            if (r.mappingType == ManyToOne.class) {
                // Declared names from both sides are merged through checkKey and written back to
                // both, so the pair always ends up with one agreed key column.
                String key = checkKey(r.keyColumn, _r.keyColumn, r.fieldName + "_id");
                if (key == null) {
                    throw new MappingException("Key conflict: \"" + r.keyColumn + "\" vs. \"" + _r.keyColumn + 
                            "\" in " + r.fromEntityClass.getSimpleName() + "." + r.fieldName + " and " + 
                            _r.relatedEntityClass.getSimpleName() + "." + _r.fieldName + "!");
                }
                _r.keyColumn = key;
                r.keyColumn = key;
            } else if (r.mappingType == OneToMany.class) {
                // The OneToMany side takes notNull from its ManyToOne partner, and its default key
                // is the partner's field name plus "_id", the same default the ManyToOne branch
                // uses.
                r.notNull = _r.notNull;
                String key = checkKey(r.keyColumn, _r.keyColumn, _r.fieldName + "_id");
                if (key == null) {
                    throw new MappingException("Key conflict: \"" + _r.keyColumn + "\" vs. \"" + r.keyColumn + 
                            "\" in " + _r.fromEntityClass.getSimpleName() + "." + _r.fieldName + " and " + 
                            r.relatedEntityClass.getSimpleName() + "." + r.fieldName + "!");
                }
                _r.keyColumn = key;
                r.keyColumn = key;
            } else if (r.mappingType == ManyToMany.class || r.mappingType == OneToOne.class) {
                // Each pair is reconciled twice, once from each side; the second pass finds the
                // names already equal.
                String rt = checkKey(r.relationTable, _r.relationTable,
                        "r_" + (r.fromTable.compareTo(r.referencedTable) < 0 ? 
                                r.fromTable + "_" + r.referencedTable : 
                                    r.referencedTable + "_" + r.fromTable));
                if (rt == null) {
                    throw new MappingException("Table conflict: \"" + r.relationTable + "\" vs. \"" + _r.relationTable + 
                            "\" in " + r.fromEntityClass.getSimpleName() + "." + r.fieldName + " and " + 
                            _r.fromEntityClass.getSimpleName() + "." + _r.fieldName + "!");
                }
                _r.relationTable = rt;
                r.relationTable = rt;
                // The sides see the relation table with swapped columns: this side's keyColumn
                // pairs with the reverse side's relationKeyColumn, e.g. Student.courses and
                // Course.students both resolve "student_id" this way.
                String key = checkKey(r.keyColumn, _r.relationKeyColumn, r.fromTable + "_id");
                if (key == null) {
                    throw new MappingException("Key conflict: \"" + r.keyColumn + "\" vs. \"" + _r.relationKeyColumn + 
                            "\" in " + r.fromEntityClass.getSimpleName() + "." + r.fieldName + " and " + 
                            _r.fromEntityClass.getSimpleName() + "." + _r.fieldName + "!");
                }
                _r.relationKeyColumn = key;
                r.keyColumn = key;
                // Likewise this side's relationKeyColumn pairs with the reverse side's keyColumn.
                String rk = checkKey(r.relationKeyColumn, _r.keyColumn, r.referencedTable + "_id");
                if (rk == null) {
                    throw new MappingException("Key conflict: \"" + r.relationKeyColumn + "\" vs. \"" + _r.keyColumn + 
                            "\" in " + r.fromEntityClass.getSimpleName() + "." + r.fieldName + " and " + 
                            _r.fromEntityClass.getSimpleName() + "." + _r.fieldName + "!");
                }
                _r.keyColumn = rk;
                r.relationKeyColumn = rk;
            }
        }
        
        /** 检验 Key 的合法性 */
        private static String checkKey(String key1, String key2, String key) {
            // Examples: ("", "", "x_id") returns "x_id"; ("a", "") returns "a"; ("", "b") returns
            // "b"; ("A", "a") returns "A"; ("a", "b") returns null, which callers report as a
            // conflict.
            if (key1.isEmpty() && key2.isEmpty()) {
                return key;
            }
            if (!key1.isEmpty() && key2.isEmpty()) {
                return key1;
            }
            if (key1.isEmpty() && !key2.isEmpty()) {
                return key2;
            }
            if (!key1.isEmpty() && !key2.isEmpty() && key1.equalsIgnoreCase(key2)) {
                return key1;
            }
            return null;
        }
        
        /**
         * Each call appends again to columnNames, so the lists can hold repeats; the overlap
         * checks use sets, so repeats do not change their result.
         */
        private List<String> getFieldColumnNames() {
            // 收集本领域类的属性字段名，并登记列名
            List<String> fieldNames = new ArrayList<String>();
            for (Orm.FieldMapping fm : fieldMappings) {
                fieldNames.add(fm.fieldName);
                if (fm.columnName != null) {
                    columnNames.add(fm.columnName);
                } else if (fm.keyColumn != null) {
                    if (fm.mappingType == ManyToOne.class) {
                        // 外键列在本表
                        columnNames.add(fm.keyColumn);
                    } else if (fm.mappingType == OneToMany.class) {
                        // A OneToMany key column is recorded in the element class's list, since
                        // that column is created in the element's table.
                        Orm oppOrm = getOrm(fm.fromEntityClass);
                        // 外键列在对方表
                        oppOrm.columnNames.add(fm.keyColumn);
                    }
                }
            }
            return fieldNames;
        }
        
        /**
         * Checks this class against every ancestor in superChain (the last entry is itself and is
         * skipped), first by field name and then by column name, case-insensitively.
         */
        private void checkFieldColumnNames() {
            List<String> fieldNames = getFieldColumnNames();
            // 验证与父领域类的从属关系防止重名
            for (Orm _super : superChain) {
                if (!this.equals(_super)) {
                    List<String> superFieldNames = _super.getFieldColumnNames();
                    // DuplicateName 不区分大小写
                    Set<String> joined = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    joined.addAll(superFieldNames);
                    if (!Collections.disjoint(joined, fieldNames)) {
                        // retainAll narrows the set to the clashing names so the message lists
                        // only them, e.g. "name" in A and "Name" in subclass B.
                        joined.retainAll(fieldNames);
                        throw new MappingException("Duplicate field name " + joined + " in entity class " + entityClass.getName() + " and super class " + _super.entityClass.getName() + "!");
                    }
                    // 列名检查
                    joined.clear();
                    joined.addAll(_super.columnNames);
                    if (!Collections.disjoint(joined, columnNames)) {
                        joined.retainAll(columnNames);
                        throw new MappingException("Duplicate column name " + joined + " in table [" + tableName + "] and super table [" + _super.tableName + "]!");
                    }
                }
            }
        }
        
        /** 标记领域类的排序 */
        private static void mark(Orm orm) {
            // A non-null sort means already ranked; a root with no ManyToOne dependencies ranks 0.
            if (orm.sort != null) {
                return;
            }
            if (orm.superOrm == null && orm.m2oRelated.isEmpty()) {
                orm.sort = 0;
                return;
            }
            // Ranked 0 while its dependencies are ranked, so a class that refers to itself, or
            // to a class that refers back to it, ends the recursion.
            orm.sort = 0;
            // 依赖表优先创建
            if (orm.superOrm != null) {
                mark(orm.superOrm);
            }
            for (Orm _orm : orm.m2oRelated) {
                mark(_orm);
            }
            // 超领域排最前
            if (orm.superOrm != null) {
                // Ranks go one above the parent and above every ManyToOne dependency, e.g. C ranks
                // 0, A ranks 0, B extends A with a ManyToOne to C ranks 1, and D with a ManyToOne
                // to B ranks 2.
                orm.sort = orm.superOrm.sort + 1;
            }
            for (Orm _orm : orm.m2oRelated) {
                if (orm.sort <= _orm.sort) {
                    orm.sort = _orm.sort + 1;
                }
            }
        }
        
        private String toCreateTable() {
            // Name clashes with ancestors throw here, before any DDL text is produced.
            checkFieldColumnNames();
            
            // 单表创建
            StringBuilder sb = new StringBuilder("create table ").append(dbType.quote(tableName)).
                    append(" (").append(dbType.quote("id")).append(" ").append(dbType.integer).append(" primary key not null, ");
            // A subclass table's id is also a foreign key to its parent table's id, so a subclass
            // row pairs with the parent row that has the same id.
            if (superOrm != null) {
                sb.append("foreign key (").append(dbType.quote("id")).append(") references ").append(dbType.quote(superOrm.tableName)).append("(").append(dbType.quote("id")).append("), ");
            }
            for (Orm.FieldMapping fm : fieldMappings) {
                if (fm.mappingType == Column.class) {
                    sb.append(dbType.quote(fm.columnName)).append(" ").append(fm.columnType);
                    if (fm.notNull) {
                        sb.append(" not null");
                    }
                    sb.append(", ");
                } else if (fm.mappingType == ManyToOne.class && fm.getRelated() == null) {
                    sb.append(dbType.quote(fm.keyColumn)).append(" ").append(dbType.integer);
                    if (fm.notNull) {
                        sb.append(" not null");
                    }
                    sb.append(", foreign key (").append(dbType.quote(fm.keyColumn)).append(") references ").append(dbType.quote(fm.referencedTable)).append("(").append(dbType.quote("id")).append("), ");
                }
            }
            for (Orm.FieldMapping r : relations) {
                // OneToMany relations whose key-holding class is this class add their foreign key
                // column here, e.g. Dept.emps adds dept_id to table emp.
                if (r.mappingType == OneToMany.class && r.fromEntityClass == entityClass) {
                    sb.append(dbType.quote(r.keyColumn)).append(" ").append(dbType.integer);
                    if (r.notNull) {
                        sb.append(" not null");
                    }
                    sb.append(", foreign key (").append(dbType.quote(r.keyColumn)).append(") references ").append(dbType.quote(r.referencedTable)).append("(").append(dbType.quote("id")).append("), ");
                }
            }
            // Removes the last comma and its trailing space, then closes the column list, e.g.
            // "..., x integer, " becomes "..., x integer)".
            sb.delete(sb.lastIndexOf(","), sb.length()).append(")");
            return sb.toString();
        }
        
        /** 将所有领域类映射为表 */
        private static void toCreateTables() {
            createTableStatements = new ArrayList<String>();
            // 依头到尾的顺序创建表
            for (Orm orm : orms) {
                // 创建领域类表
                createTableStatements.add(orm.toCreateTable());
            }
            // 废弃列名库
            for (Orm orm : orms) {
                // Column names are needed only for the duplicate checks, so they are dropped once
                // all entity DDL is built.
                orm.columnNames = null;
            }
            // 使用单向关系而忽略反关系
            Set<FieldMapping> ignored = new HashSet<FieldMapping>();
            for (final Orm.FieldMapping r : relations) {
                // 相互指定的关系只建一个中间表
                if (r.mappingType == ManyToMany.class && !ignored.contains(r)) {
                    // 创建多对多中间表
                    StringBuilder sb = new StringBuilder("create table ").append(dbType.quote(r.relationTable)).append("(");
                    // Two not-null foreign keys plus a composite primary key: each pair is stored
                    // once, while each side may appear in many pairs.
                    sb.append(dbType.quote(r.keyColumn)).append(" ").append(dbType.integer).append(" not null, ").
                            append("foreign key (").append(dbType.quote(r.keyColumn)).append(") references ").
                            append(dbType.quote(r.fromTable)).append("(").append(dbType.quote("id")).append("), ");
                    sb.append(dbType.quote(r.relationKeyColumn)).append(" ").append(dbType.integer).append(" not null, ").
                            append("foreign key (").append(dbType.quote(r.relationKeyColumn)).append(") references ").
                            append(dbType.quote(r.referencedTable)).append("(").append(dbType.quote("id")).append("), ");
                    // 联合键约束，关系唯一性的根本
                    sb.append("primary key(").append(dbType.quote(r.keyColumn)).append(", ").append(dbType.quote(r.relationKeyColumn)).append("))");
                    createTableStatements.add(sb.toString());
                    ignored.add(r.getRelated());
                } else if (r.mappingType == OneToOne.class && !ignored.contains(r)) {
                    StringBuilder sb = new StringBuilder("create table ").append(dbType.quote(r.relationTable)).append("(");
                    // For OneToOne each key column is also unique, so each entity appears in at
                    // most one pair.
                    sb.append(dbType.quote(r.keyColumn)).append(" ").append(dbType.integer).append(" not null unique, ").
                            append("foreign key (").append(dbType.quote(r.keyColumn)).append(") references ").
                            append(dbType.quote(r.fromTable)).append("(").append(dbType.quote("id")).append("), ");
                    sb.append(dbType.quote(r.relationKeyColumn)).append(" ").append(dbType.integer).append(" not null unique, ").
                            append("foreign key(").append(dbType.quote(r.relationKeyColumn)).append(") references ").
                            append(dbType.quote(r.referencedTable)).append("(").append(dbType.quote("id")).append("), ");
                    sb.append("primary key(").append(dbType.quote(r.keyColumn)).append(", ").append(dbType.quote(r.relationKeyColumn)).append("))");
                    createTableStatements.add(sb.toString());
                    ignored.add(r.getRelated());
                }
            }
        }
        
        /** ORM 映射的属性字段 */
        final class FieldMapping {
            private String fieldName;
            /**
             * The annotation class of the mapping, which decides which of the fields below are
             * filled.
             */
            private Class<? extends Annotation> mappingType;
            private String columnName;
            private Class<?> fieldType;
            private String columnType;
            private Method getter;
            private Method setter;
            /**
             * The class whose table or side holds the key: the declaring class for ManyToOne,
             * ManyToMany and OneToOne, and the element class for OneToMany.
             */
            private Class<? extends Entity> fromEntityClass;
            private Class<? extends Entity> relatedEntityClass;
            private String fromTable;
            /**
             * Foreign key column name; for ManyToMany and OneToOne it is the relation table column
             * that references fromTable.
             */
            private String keyColumn;
            private String referencedTable;
            private String relationTable;
            /**
             * Relation table column that references referencedTable; used only by ManyToMany and
             * OneToOne.
             */
            private String relationKeyColumn;
            private boolean notNull;
            /**
             * The (declaring class, target) pair used by equals; null for column mappings.
             */
            private transient Class<? extends Entity>[] relationFromTo;
            
            private FieldMapping() {}
            
            /** 获取维护关系的另一侧 */
            FieldMapping getRelated() {
                // Linear search over all relations; the first match is returned.
                for (FieldMapping r : relations) {
                    if (mappingType == ManyToOne.class && r.mappingType == OneToMany.class ||
                            mappingType == OneToMany.class && r.mappingType == ManyToOne.class) {
                        // Both sides of a ManyToOne and OneToMany pair store the key-holding class
                        // as fromEntityClass, so the partner has the same pair, not a swapped one,
                        // e.g. Emp.dept and Dept.emps both have from Emp and related Dept.
                        if (fromEntityClass == r.fromEntityClass &&
                                relatedEntityClass == r.relatedEntityClass) {
                            return r;
                        }
                    } else if (mappingType == ManyToMany.class && r.mappingType == ManyToMany.class ||
                            mappingType == OneToOne.class && r.mappingType == OneToOne.class) {
                        // ManyToMany and OneToOne are stored from each declaring side's own view,
                        // so the reverse side has the two classes swapped. A mapping of a class
                        // to itself is not its own reverse side.
                        if (r != this && fromEntityClass == r.relatedEntityClass &&
                                relatedEntityClass == r.fromEntityClass) {
                            return r;
                        }
                    }
                }
                return null;
            }
            
            String getFieldName() {
                return fieldName;
            }

            Class<? extends Annotation> getMappingType() {
                return mappingType;
            }

            String getColumnName() {
                return columnName;
            }

            Class<?> getFieldType() {
                return fieldType;
            }

            String getColumnType() {
                return columnType;
            }
            
            String getKeyColumn() {
                return keyColumn;
            }

            Method getGetter() {
                return getter;
            }

            Method getSetter() {
                return setter;
            }

            Class<? extends Entity> getFromEntityClass() {
                return fromEntityClass;
            }

            Class<? extends Entity> getRelatedEntityClass() {
                return relatedEntityClass;
            }

            String getRelationTable() {
                return relationTable;
            }

            String getRelationKeyColumn() {
                return relationKeyColumn;
            }
            
            boolean isNotNull() {
                return notNull;
            }
            
            @Override
            public boolean equals(Object o) {
                if (o instanceof FieldMapping) {
                    FieldMapping fm = (FieldMapping) o;
                    // Equality is the (declaring class, target class) pair in relationFromTo. Two
                    // relation fields of one class pointing at the same target compare equal, which
                    // is what the duplicate checks rely on. Column mappings leave relationFromTo
                    // null, so they never equal a relation mapping.
                    return Arrays.equals(relationFromTo, fm.relationFromTo);
                }
                return false;
            }

            @Override
            public int hashCode() {
                // 散列码固定，相等性完全由 equals 判断
                return 0;
            }
        }

        Class<? extends Entity> getEntityClass() {
            return entityClass;
        }

        String getTableName() {
            return tableName;
        }

        Orm getSuperOrm() {
            return superOrm;
        }

        List<Orm> getSuperChain() {
            return superChain;
        }

        List<List<Orm>> getRootChains() {
            return rootChains;
        }

        Set<Orm> getSubOrms() {
            return subOrms;
        }

        List<FieldMapping> getFieldMappings() {
            return fieldMappings;
        }

        @Override
        public boolean equals(Object o) {
            // Two Orms are equal when they map the same class; hashCode follows, which the
            // subOrms, leafOrms and m2oRelated sets rely on.
            if (this == o) {
                return true;
            }
            if (o instanceof Orm) {
                Orm orm = (Orm) o;
                if (entityClass == orm.entityClass) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return entityClass.hashCode();
        }
        
        @Override
        public String toString() {
            // Shows the class name and its DDL rank, e.g. "Emp 1", or null before mark has run.
            return entityClass.getSimpleName() + " " + sort;
        }
    }
}
