package net.solvalia;

import java.io.Serializable;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data Access Object.<br />
 * Manage objects persistence.
 *
 * @param <E> Type of entities to be managed
 */
@SuppressWarnings("unchecked")
public abstract class Dao<E extends Entity> {

    /**
     * Normal and safe DAOs are pooled separately, so makeSafe never returns an Impl created by
     * make, and the reverse also holds. Each pool holds at most one DAO per entity class.
     */
    private static final Set<Dao<? extends Entity>> daoPool = new HashSet<Dao<? extends Entity>>();
    private static final Set<Dao<? extends Entity>> safeDaoPool = new HashSet<Dao<? extends Entity>>();
    /**
     * One connection, opened when the class loads, serves every DAO and both raw methods. Any
     * commit or rollback therefore covers all work done through any DAO since the last commit.
     */
    private static final Connection conn = OpenHelper.getConnection();

    private OpenHelper.Orm orm;

    /**
     * The private constructor means only the nested classes of Dao can extend it.
     */
    private Dao() {}

    /**
     * Make DAO according to entity class.<br />
     * Use existing DAO object, if exists.
     *
     * @param c Entity class
     * @return DAO
     */
    public static <T extends Entity> Dao<T> make(Class<T> c) throws DaoException {
        // The lookup compares classes with ==, so a subclass entity gets its own DAO and never
        // reuses its parent's.
        for (Dao<?> dao : daoPool)
            if (dao.orm.getEntityClass() == c)
                return (Dao<T>) dao;
        Dao<T> dao = new Impl<T>(c, null, null);
        // A null orm means OpenHelper has no mapping for the class. The DAO is not pooled in that
        // case, so a later call tries again.
        if (dao.orm == null)
            throw new DaoException("Cannot make DAO, " + c.getSimpleName() + " not initialized!");
        daoPool.add(dao);
        return dao;
    }

    /**
     * Make safe DAO according to entity class.<br />
     * Use existing DAO object, if exists.
     *
     * @param c Entity class
     * @return DAO
     */
    public static <T extends Entity> Dao<T> makeSafe(Class<T> c) throws DaoException {
        for (Dao<?> dao : safeDaoPool)
            if (dao.orm.getEntityClass() == c)
                return (Dao<T>) dao;
        Dao<T> dao = new SafeImpl<T>(c);
        if (dao.orm == null)
            throw new DaoException("Cannot make DAO, " + c.getSimpleName() + " not initialized!");
        safeDaoPool.add(dao);
        return dao;
    }

    //Normal find entity
    /**
     * Find entity by ID.
     *
     * @param id ID
     * @return Entity object
     */
    public abstract E findById(Integer id);

    /**
     * Find all entities.
     *
     * @return Entity objects list
     */
    public abstract List<E> findAll();

    /**
     * Find entities by fields.
     *
     * @param fieldMap Fields map
     * @return Entity objects list
     */
    public abstract List<E> findByFields(Map<String, Serializable> fieldMap) throws DaoException;

    /**
     * Find entities by fuzzy expressions.
     *
     * @param fs Fuzzy expressions
     * @return Entity objects list
     */
    public abstract List<E> fuzzyFind(Fuzzy... fs) throws DaoException;

    /**
     * Find entities by criteria.
     *
     * @param cri Criteria
     * @return Entity objects list
     */
    public abstract List<E> findByCriteria(Cri cri) throws DaoException;

    /**
     * Get sorted interval of entities by criteria.
     *
     * @param cri        Criteria
     * @param sort       Sort
     * @param startIndex Start row index
     * @param count      Row count, Integer.MIN_VALUE means no limit
     * @return Entity objects list
     */
    public abstract List<E> findSortedInterval(Cri cri, Sort sort, int startIndex, int count) throws DaoException;

    //Aggregate
    /**
     * Getting aggregated value.<br />
     * Should return unique value.
     *
     * @param aggr Aggregate function
     * @param cri  Criteria
     * @return Aggregated value
     */
    public abstract <T extends Comparable<T>> T getAggr(Aggr<T> aggr, Cri cri) throws DaoException;

    //Normal modification
    /**
     * Add transient entit(es).<br />
     * Only transient entities can be shifted to permanent.
     *
     * @param es Entit(es) to be added
     */
    public abstract void fullAdd(E... es) throws DaoException;

    /**
     * Add transient entit(es).
     *
     * @param es Entit(es) to be added
     */
    public abstract void fullAdd(Collection<E> es) throws DaoException;

    /**
     * Remove permanent entit(es).<br />
     * Only permanent entities can be shifted to transient.
     *
     * @param es Entit(es) to be removed
     */
    public abstract void remove(E... es) throws DaoException;

    /**
     * Remove permanent entit(es).
     *
     * @param es Entit(es) to be removed
     */
    public abstract void remove(Collection<E> es) throws DaoException;

    /**
     * Edit permanent entit(es).
     *
     * @param es Entit(es) to be edited
     */
    public abstract void fullEdit(E... es) throws DaoException;

    /**
     * Edit permanent entit(es).
     *
     * @param es Entit(es) to be edited
     */
    public abstract void fullEdit(Collection<E> es) throws DaoException;

    //Attach
    /**
     * Refresh properties of an Entity, if not transient, else do nothing.
     *
     * @param e Entity to be refreshed
     * @return Refreshed entity
     */
    public abstract E attachAndRefresh(E e) throws DaoException;

    /**
     * Refresh properties of Entities, if not transient, else do nothing.
     *
     * @param es Entities to be refreshed
     * @return Refreshed entities list
     */
    public abstract List<E> attachAndRefresh(E... es) throws DaoException;

    /**
     * Refresh properties of Entities, if not transient, else do nothing.
     *
     * @param es Entities to be refreshed
     * @return Refreshed entities list
     */
    public abstract List<E> attachAndRefresh(Collection<E> es) throws DaoException;

    /**
     * Attache and override permanent entit(es) properties to transient corresponding entity.
     *
     * @param es permanent entit(es) to be attached, overriding transient or permanent enttiti(es)
     */
    public abstract void attachAndOverride(E... es) throws DaoException;

    /**
     * Attache and override permanent entit(es) properties to transient corresponding entity.
     *
     * @param es permanent entit(es) to be attached, overriding transient or permanent enttiti(es)
     */
    public abstract void attachAndOverride(Collection<E> es) throws DaoException;

    //Simple find entity
    /**
     * Simply find entity by ID.
     *
     * @param id ID
     * @return Entity object
     */
    public abstract E simpleFind(Integer id);

    /**
     * Simply find entities by criteria.
     *
     * @param cri Criteria
     * @return Entity objects list, without references
     */
    public abstract List<E> simpleFind(Cri cri) throws DaoException;

    /**
     * Simply get sorted interval of entities by criteria.
     *
     * @param cri        Criteria
     * @param sort       Sort
     * @param startIndex Start row index
     * @param count      Row count
     * @return Entity objects list
     */
    public abstract List<E> simpleFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) throws DaoException;

    //Simple modification
    /**
     * Simply add transient entit(es), without references.<br />
     * Only transient entities can be shifted to permanent.
     *
     * @param es Entit(es) to be added
     */
    public abstract void simpleAdd(E... es) throws DaoException;

    /**
     * Simply add transient entit(es), without references.
     *
     * @param es Entit(es) to be added
     */
    public abstract void simpleAdd(Collection<E> es) throws DaoException;

    /**
     * Simply edit permanent entit(es), without references.
     *
     * @param es Entit(es) to be edited
     */
    public abstract void simpleEdit(E... es) throws DaoException;

    /**
     * Simply edit permanent entit(es), without references.
     *
     * @param es Entit(es) to be edited
     */
    public abstract void simpleEdit(Collection<E> es) throws DaoException;

    //Complete find entity
    /**
     * Fully find entity by ID, with references.
     *
     * @param id ID
     * @return Entity object
     */
    public abstract E fullFind(Integer id);

    /**
     * Fully find entities by criteria, with references.
     *
     * @param cri Criteria
     * @return Entity objects list
     */
    public abstract List<E> fullFind(Cri cri) throws DaoException;

    /**
     * Fully get sorted interval of entities by criteria, with references.
     *
     * @param cri        Criteria
     * @param sort       Sort
     * @param startIndex Start row index
     * @param count      Row count
     * @return Entity objects list
     */
    public abstract List<E> fullFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) throws DaoException;

    //Complete modification
    /**
     * Add transient entit(es).<br />
     * Only transient entities can be shifted to permanent.
     *
     * @param es Entit(es) to be added
     */
    public abstract void add(E... es) throws DaoException;

    /**
     * Add transient entit(es).
     *
     * @param es Entit(es) to be added
     */
    public abstract void add(Collection<E> es) throws DaoException;

    /**
     * Edit permanent entit(es).<br />
     *
     * @param es Entit(es) to be edited
     */
    public abstract void edit(E... es) throws DaoException;

    /**
     * Edit permanent entit(es).
     *
     * @param es Entit(es) to be edited
     */
    public abstract void edit(Collection<E> es) throws DaoException;


    //Query
    /**
     * Raw SELECT statement.
     *
     * @param s SQL statement, must start with "SELECT" (case insensitive).
     * @return ResultList object
     * @throws DaoException If not valid
     */
    public static ResultList rawSelect(String s) throws DaoException {
        // Only the leading keyword is checked, after trimming and lowercasing, so "  SELECT * from
        // t" passes. Any other input rolls back the whole open transaction on the shared
        // connection before throwing.
        if (s.trim().toLowerCase().startsWith("select"))
            return reqExe(new Stmt(s), true);
        else {
            try {
                // If the rollback itself fails, its SQL message is thrown in place of the
                // validation message.
                conn.rollback();
                Logger.severe("DAO", "Rolled back!");
            } catch (SQLException e) {
                throw new DaoException(e.getLocalizedMessage());
            }
            throw new DaoException("Should start with SELECT!");
        }
    }

    /**
     * Raw DML(Data Manipulation Language) statement.
     *
     * @param s SQL statement, must start with "INSERT", "UPDATE", "DELETE" or "SELECT" (case insensitive).
     * @throws DaoException If not valid
     */
    public static void rawDml(String s) throws DaoException {
        String ss = s.trim().toLowerCase();

        // SELECT is accepted here too; it runs through execute, and any rows it returns are
        // discarded.
        if (ss.startsWith("insert") || ss.startsWith("update") || ss.startsWith("delete") || ss.startsWith("select"))
            dmlExe(new Stmt(s));
        else {
            try {
                conn.rollback();
                Logger.severe("DAO", "Rolled back!");
            } catch (SQLException e) {
                throw new DaoException(e.getLocalizedMessage());
            }
            throw new DaoException("Non valid DML Statement!");
        }
    }

    //OpenHelper-instance SQL request execution
    private static ResultList reqExe(Stmt stmt, boolean show) {

        // Logging has three states. A null setting logs the placeholder form, TRUE logs the form
        // with values inlined, and FALSE logs nothing. A show of false suppresses logging in every
        // case.
        if (OpenHelper.isShowSql() == null && show)
            Logger.info("DML", stmt.toPsql());
        else if (OpenHelper.isShowSql() == Boolean.TRUE && show)
            Logger.info("DML", stmt.toSql());

        try {
            PreparedStatement pst = conn.prepareStatement(stmt.toPsql());
            // JDBC parameter indices start at 1, so placeholder i binds to index i + 1. Enums are
            // bound by name() and custom types by toText(), the same text checkValue writes.
            for (int i = 0; i < stmt.phs.size(); i++) {
                Serializable v = stmt.phs.get(i);
                if (v instanceof Enum<?>)
                    pst.setObject(i + 1, ((Enum<?>) v).name());
                else if (v instanceof CustomFieldType)
                    pst.setObject(i + 1, ((CustomFieldType) v).toText());
                else
                    pst.setObject(i + 1, v);
            }
            ResultSet rs = pst.executeQuery();
            //1.Resolve columns
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            String[] columnNames = new String[columnCount];
            for (int i = 0; i < columnCount; i++)
                columnNames[i] = meta.getColumnName(i + 1);
            //2.Build ResultList instance
            ResultList results = new ResultList(columnNames);
            // beforeFirst throws on forward-only result sets. A fresh result set already sits
            // before the first row, so the failure is ignored.
            try {
                rs.beforeFirst();
            } catch (SQLException e) {
                //Normal
            }
            while (rs.next()) {
                ResultList.Row row = results.new Row();
                String[] values = new String[columnCount];
                for (int i = 0; i < columnCount; i++)
                    values[i] = rs.getString(i + 1);
                row.setValues(values);
                results.rows.add(row);
            }
            rs.close();
            return results;
        } catch (SQLException e) {
            // Any SQL failure rolls back the shared transaction. Only the localized message is
            // carried into the DaoException, not the SQLException itself.
            rollback();
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    //DML Execution
    private static void dmlExe(Stmt stmt) {

        if (OpenHelper.isShowSql() == null)
            Logger.info("DML", stmt.toPsql());
        else if (OpenHelper.isShowSql())
            Logger.info("DML", stmt.toSql());

        try {
            PreparedStatement pst = conn.prepareStatement(stmt.toPsql());
            for (int i = 0; i < stmt.phs.size(); i++) {
                Serializable v = stmt.phs.get(i);
                // Dates are bound as their toString() text, and Clobs are bound as a character
                // stream rather than as an object.
                if (v instanceof Date)
                    pst.setObject(i + 1, v.toString());
                else if (v instanceof Enum<?>)
                    pst.setObject(i + 1, ((Enum<?>) v).name());
                else if (v instanceof CustomFieldType)
                    pst.setObject(i + 1, ((CustomFieldType) v).toText());
                else if (v instanceof Clob)
                    pst.setClob(i + 1, ((Clob) v).getCharacterStream());
                else
                    pst.setObject(i + 1, v);
            }
            pst.execute();
        } catch (SQLException e) {
            rollback();
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    //Connection safe operation
    private static void commit() {
        // A failed commit is wrapped and thrown without a rollback, so the transaction stays open.
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    private static void rollback() {
        try {
            conn.rollback();
            Logger.severe("DAO", "Rolled back!");
        } catch (SQLException e) {
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    //General IO validate
    static String checkValue(Serializable v) {
        // This renders a value as an SQL literal. null becomes null. Dates, enums, custom types,
        // strings and characters are quoted, with single quotes doubled, so it's becomes 'it''s'.
        // Booleans become 1 or 0, and anything else uses its unquoted toString(), so 3.5 stays
        // 3.5.
        if (v == null) {
            return "null";
        } else {
            StringBuilder temp = new StringBuilder();
            String s = v.toString();
            if (v instanceof Date) {
                s = new SimpleDate((Date) v).toString().replaceAll("'", "''");
                temp.append("'").append(s).append("'");
            } else if (v instanceof Enum<?>) {
                s = ((Enum<?>) v).name().replaceAll("'", "''");
                temp.append("'").append(s).append("'");
            } else if (v instanceof CustomFieldType) {
                s = ((CustomFieldType) v).toText().replaceAll("'", "''");
                temp.append("'").append(s).append("'");
            } else if (Character.valueOf('\0').equals(v)) {
                temp.append("''");
            } else if (v instanceof String || v instanceof Character) {
                s = v.toString().replaceAll("'", "''");
                temp.append("'").append(s).append("'");
            } else if (v instanceof Boolean) {
                Boolean b = (Boolean) v;
                temp.append(b ? 1 : 0);
            } else {
                temp.append(s);
            }
            return temp.toString();
        }
    }

    /**
     * Data Access Implement.<br />
     * Managed by ORM.
     *
     * @param <E> entity type to be managed
     */
    private static class Impl<E extends Entity> extends Dao<E> {

        /**
         * cascade has three states: null is normal, true is full (with references) and false is
         * simple. It selects the log wording and is passed to convert and add.
         */
        private Boolean cascade = null;

        //DAO constructor
        private Impl(Class<E> c) {
            // The orm stays null when the class has no mapping, which make and makeSafe check
            // right after construction.
            super.orm = OpenHelper.getOrm(c);
        }

        @Override
        public E findById(Integer id) {
            Logger.info("DAO", (cascade == null ? "Normally" : cascade ? "Full" : "Simply") + " finding entity by ID ...");
            // The id is appended as text. A null id yields ="null", which matches no row in SQL,
            // so the method returns null.
            E e = null;
            Map<Integer, E> entityMap = new HashMap<Integer, E>();

            //2.Where statement
            StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(super.orm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append("=").append(id);

            //3.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, new Stmt(where), true);

            //4.Get final entity
            if (!finalRows.isEmpty()) {
                entityMap = convert(finalRows, null, cascade);
                // At most one entity is expected, since id is the key. Only the first map value is
                // returned.
                e = entityMap.values().iterator().next();
            }
            // Reads also commit, which ends the current transaction on the shared connection.
            commit();
            Logger.info("DAO", "Entity found by ID " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
            return e;
        }

        @Override
        public List<E> findAll() {
            Logger.info("DAO", "Normally finding all entities ...");
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            //1.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, null, true);

            //2.Get final entity
            if (!finalRows.isEmpty()) {
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "All entities found normally.");
            // The result is a new list and is never null. When no rows match, it is empty.
            return new ArrayList<E>(entityMap.values());
        }

        @Override
        public List<E> findByFields(Map<String, Serializable> fieldMap) {
            Logger.info("DAO", "Normally finding entities by fields ...");
            Logger.info("DAO", "Validating field map ...");

            //1.Check criteria
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            Cri cri = Cri.fromFields(fieldMap);
            Stmt where = null;
            // When fromFields yields null, no WHERE part is passed, and the query returns every
            // entity just as findAll does.
            if (cri != null) {
                checkCri(cri);
                // checkCri validates the criteria before buildSqlPart, and buildSqlPart must run
                // before getSqlPart can return the clause.
                cri.buildSqlPart();
                where = cri.getSqlPart();
            }
            //2.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, where, true);

            //3.Get final entity
            if (!finalRows.isEmpty()) {
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "Entities found by fields normally.");
            return new ArrayList<E>(entityMap.values());
        }

        @Override
        public List<E> fuzzyFind(Fuzzy... fs) {
            Logger.info("DAO", "Normally finding fuzzy entities ...");
            Logger.info("DAO", "Validating fuzzy expressions ...");

            //1.Check Fuzzies
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            // When fromFuzzies yields null, the query is unrestricted.
            Cri cri = Cri.fromFuzzies(fs);
            Stmt where = null;
            if (cri != null) {
                checkCri(cri);
                cri.buildSqlPart();
                where = cri.getSqlPart();
            }
            //2.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, where, true);

            //3.Get final entity
            if (!finalRows.isEmpty()) {
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "Fuzzy entities found normally.");
            return new ArrayList<E>(entityMap.values());
        }

        @Override
        public List<E> findByCriteria(Cri cri) {
            Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " finding entities by criteria ...");
            Logger.info("DAO", "Validating criteria ...");

            //1.Check criteria
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            Stmt where = null;
            if (cri != null) {
                checkCri(cri);
                cri.buildSqlPart();
                where = cri.getSqlPart();
            } else
                Logger.warning("DAO", "No criteria.");

            //2.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, where, true);

            //3.Get final entity
            if (!finalRows.isEmpty()) {
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "Entities found by criteria " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
            return new ArrayList<E>(entityMap.values());
        }

        @Override
        public List<E> findSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
            Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " finding sorted interval of entities by criteria ...");
            Logger.info("DAO", "Validating criteria ...");

            //1.Check parameter
            if (startIndex < 0)
                throw new DaoException("Start row cannot be negative!");
            // A count of 0 returns an empty list without querying, and Integer.MIN_VALUE means no
            // limit. Any other negative count is rejected.
            if (count == 0) {
                Logger.warning("DAO", "Empty interval found.");
                return new ArrayList<E>();
            } else if (count < 0 && count != Integer.MIN_VALUE)
                throw new DaoException("Row count must be positive!");

            //2.Where and Order parts
            Integer _start = startIndex == 0 ? null : startIndex;
            // A start of 0 and a count of MIN_VALUE are passed as null. For example, (0,
            // MIN_VALUE) gives null, null, and (20, 10) gives 20, 10.
            Integer _count = count == Integer.MIN_VALUE ? null : count;
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            Stmt where = new Stmt();
            StringBuilder order = new StringBuilder();
            if (cri != null) {
                checkCri(cri);
                cri.buildSqlPart();
                where.append(cri.getSqlPart());
            } else
                Logger.warning("DAO", "No criteria.");

            // checkSort validates the sort, and buildOrder must run before getSqlPart. With no
            // sort the order string stays empty.
            if (sort != null) {
                checkSort(sort);
                sort.buildOrder();
                order.append(sort.getSqlPart());
            } else
                Logger.warning("DAO", "No sort.");

            if (startIndex == 0 && count == -1)
                Logger.warning("DAO", "No interval limit.");

            //3.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findLimitRows(super.orm, null, where, order.toString(), _start, _count, true);

            //4.Get final entity
            if (!finalRows.isEmpty()) {
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "Sorted interval of entities found by criteria " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
            return new ArrayList<E>(entityMap.values());
        }

        @Override
        public <T extends Comparable<T>> T getAggr(Aggr<T> aggr, Cri cri) {
            Logger.info("DAO", "Getting aggregated value ...");
            Logger.info("DAO", "Validating aggregate function and criteria ...");

            //1.Check parameters
            if (aggr == null) {
                Logger.warning("DAO", "No aggregate function.");
                return null;
            }
            T value = null;

            //2.General SQL statement
            List<OpenHelper.Orm> chain = super.orm.getSuperChain();
            // The aggregate query starts from the first table in the super chain and left-joins
            // every other table in the chain on equal ids. For a chain [A, B] this gives select
            // ... from "A" left join "B" on "A"."id"="B"."id". The "is not null" test on this
            // DAO's own table keeps only rows that have a row in that table.
            OpenHelper.Orm rootOrm = chain.get(0);
            StringBuilder sql = new StringBuilder("select ").append(checkAggr(aggr)).append(" from ").append(OpenHelper.dbType.quote(rootOrm.getTableName()));
            int size = chain.size();
            for (int i = 1; i < size; i++) { //For join
                OpenHelper.Orm _orm = chain.get(i);
                sql.append(" left join ").append(OpenHelper.dbType.quote(_orm.getTableName()));
                sql.append(" on ").append(OpenHelper.dbType.quote(rootOrm.getTableName()))
                        .append(".").append(OpenHelper.dbType.quote("id"))
                        .append("=").append(OpenHelper.dbType.quote(_orm.getTableName()))
                        .append(".").append(OpenHelper.dbType.quote("id"));
            }
            // The WHERE clause is always present, so any criteria SQL is appended after " and "
            // rather than starting its own WHERE.
            sql.append(" where ").append(OpenHelper.dbType.quote(super.orm.getTableName()))
                    .append(".").append(OpenHelper.dbType.quote("id"))
                    .append(" is not null");
            if (cri != null) {
                checkCri(cri);
                cri.buildSqlPart();
                sql.append(" and ").append(cri.getSqlPart());
            }

            //3.Request
            ResultList results = reqExe(new Stmt(sql), true);

            //4.Get value
            commit();
            Logger.info("DAO", "Aggregated value got completely.");
            // Only the first column of the first row is read. An empty result, or a result type
            // other than the five listed, leaves the value null.
            if (!results.rows.isEmpty()) {
                ResultList.Row row = results.rows.get(0);
                if (aggr.getResultType() == Integer.class) {
                    value = (T) row.getInt(0);
                } else if (aggr.getResultType() == Long.class) {
                    value = (T) row.getLong(0);
                } else if (aggr.getResultType() == Double.class) {
                    value = (T) row.getDouble(0);
                } else if (aggr.getResultType() == String.class) {
                    value = (T) row.getString(0);
                } else if (aggr.getResultType() == SimpleDate.class) {
                    value = (T) row.getDateTime(0);
                }
            }
            return value;
        }

        @Override
        public void add(E... es) {
            // The varargs are collapsed into a set, which drops nulls and entities equal to one
            // another. A null array is treated as empty.
            Set<E> aes = new HashSet<E>();
            if (es != null)
                Collections.addAll(aes, es);
            aes.remove(null);
            add(aes);
        }

        @Override
        public void add(Collection<E> aes) {
            Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " adding entiti(es) ...");

            //1.Check non-null entities
            Set<E> nes;
            // This guard returns with a warning when the input is null, empty, or holds only
            // nulls; for example [null] leaves nes empty after the remove. nes is a copy, so the
            // caller's collection is never modified.
            if (aes == null || (nes = new HashSet<E>(aes)).isEmpty() || (nes.remove(null) && nes.isEmpty())) { //In case of aes=[null]
                Logger.warning("DAO", "No entiti(es) to add.");
                return;
            }

            //2.Check duplicated IDs
            Map<Entity, Integer> tempIdMap = new HashMap<Entity, Integer>();
            Set<Integer> dupIds = checkDupIds(super.orm, nes, tempIdMap, null, false);
            if (!dupIds.isEmpty())
                throw new DaoException("Entiti(es) " + super.orm.getEntityClass().getSimpleName() + " with duplicated ID(s): " + dupIds + "!");

            //3.Check transient
            for (E e : nes)
                if (e.getStatus() != Entity.Status.TRANSIENT) {
                    // No rows have been written by this call yet, but the rollback still discards
                    // any uncommitted work on the shared connection.
                    rollback();
                    throw new DaoException("Only transient entiti(es) can be added!");
                }

            //4.Add properties
            Set<Entity> asPermanent = new HashSet<Entity>();
            add(true, super.orm, nes, null, cascade, asPermanent, tempIdMap, null, false, null, null);

            //5.Commit
            commit();
            //Finalize entities status
            for (Entity e : asPermanent) {
                e.setStatus(Entity.Status.PERMANENT);
            }
            // These are the ids gathered in tempIdMap by checkDupIds and add. They are applied to
            // the entities only at this point.
            for (Map.Entry<Entity, Integer> newIdEntry : tempIdMap.entrySet()) {
                newIdEntry.getKey().setId(newIdEntry.getValue());
            }
            Logger.info("DAO", "Entiti(es) added " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
        }

        @Override
        public void remove(E... es) {
            // This follows the same normalisation as add: a null array becomes an empty set, and
            // nulls and equal duplicates are dropped.
            Set<E> aes = new HashSet<E>();
            if (es != null)
                Collections.addAll(aes, es);
            aes.remove(null);
            remove(aes);
        }

    }
}
