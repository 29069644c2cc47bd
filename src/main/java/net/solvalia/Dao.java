/*
 * Maps entity objects to database tables and back over one JDBC connection that every DAO shares.
 * Dao's static factories hand out one cached DAO per entity class, either plain or wrapped in
 * SafeImpl's lock. Impl carries out each query or write by building SQL text in Stmt objects,
 * running it through reqExe or dmlExe, and then committing or, on error, rolling back the whole
 * connection. Reads left-join every table of an entity's inheritance chain on the shared id and
 * turn rows into objects by reflection, loading related entities with batched queries per relation
 * mapping. Writes split entities by the tables of their inheritance chain and recurse across
 * relations, while ignore sets, temporary-id maps and the asPermanent set carry state between the
 * recursive calls so that cycles end and new rows get ids before anything refers to them.
 */
package net.solvalia;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.sql.rowset.serial.SerialClob;

import net.solvalia.Cri.Link;
import net.solvalia.Entity.Status;
import net.solvalia.OpenHelper.Orm;
import net.solvalia.OpenHelper.Orm.FieldMapping;
import net.solvalia.ResultList.Row;
import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;

/**
 * Data Access Object.<br />
 * Manage objects persistence.
 *
 * @param <E> Type of entities to be managed
 */
@SuppressWarnings("unchecked")
public abstract class Dao<E extends Entity> {

    /**
     * Cache of plain DAOs. make scans it by entity class with an identity test, so it holds at
     * most one DAO per class that make created; the HashSet itself is never keyed by class.
     */
    private static final Set<Dao<? extends Entity>> daoPool = new HashSet<Dao<? extends Entity>>();
    /**
     * Kept apart from daoPool so the locked SafeImpl DAOs and the plain ones are never mixed up:
     * make and makeSafe for one class return two different objects.
     */
    private static final Set<Dao<? extends Entity>> safeDaoPool = new HashSet<Dao<? extends Entity>>();
    /**
     * Opened once when Dao is initialized and shared by every DAO instance and every static helper
     * below. Because commit and rollback act on this one connection, any DAO's commit or rollback
     * also commits or discards work that other DAOs left pending on it.
     */
    private static final Connection conn = OpenHelper.getConnection();

    /**
     * Mapping of the entity class, filled in by Impl's constructor from OpenHelper.getOrm; make
     * and makeSafe read a null here as a class that was never initialized.
     */
    private OpenHelper.Orm orm;

    /**
     * Being private, this constructor can be reached only from classes nested in Dao, such as Impl
     * and its SafeImpl subclass.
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
        // The cached DAO is found by comparing Class objects with ==, so a subclass of c does not
        // match its parent's DAO and gets its own.
        for (Dao<?> dao : daoPool)
            if (dao.orm.getEntityClass() == c)
                return (Dao<T>) dao;
        // The DAO is built first and tested afterwards; when its orm is null it is thrown away
        // instead of cached, so a later call for the same class asks OpenHelper again.
        Dao<T> dao = new Impl<T>(c);
        if (dao.orm == null)
            throw new DaoException("Cannot make DAO, " + c.getSimpleName() + " not initialized!");
        // Added only after the orm test passed, so the pool never holds a DAO with a null orm.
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
        // Same lookup-or-create steps as make, but it builds the SafeImpl subclass and stores it
        // in the separate safe pool.
        Dao<T> dao = new Impl.SafeImpl<T>(c);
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
    public abstract <T extends Comparable<? super T>> T getAggr(Aggr<T> aggr, Cri cri) throws DaoException;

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
        // The prefix test runs on a trimmed, lower-cased copy, so "  SeLeCt * from t" passes while
        // the text sent to the database is s unchanged. The query goes through reqExe with show
        // set, so it is logged according to the show-SQL setting.
        if (s.trim().toLowerCase().startsWith("select"))
            return reqExe(new Stmt(s), true);
        else {
            // A rejected statement still rolls back the shared connection, so uncommitted work of
            // any DAO is discarded before the exception leaves.
            try {
                conn.rollback();
                Logger.severe("DAO", "Rolled back!");
            } catch (SQLException e) {
                throw new DaoException(e.getLocalizedMessage());
            }
            // Thrown after the rollback; if the rollback itself failed, its DaoException is thrown
            // from the catch above instead and this one never is.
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
        // Lower-cased only for the prefix test; the statement run is the original s, so case
        // inside quoted values is kept.
        String ss = s.trim().toLowerCase();

        // SELECT is accepted here too; it runs through dmlExe's execute call, and any result it
        // produces is not read.
        if (ss.startsWith("insert") || ss.startsWith("update") || ss.startsWith("delete") || ss.startsWith("select")) {
            dmlExe(new Stmt(s));
            // Each accepted raw statement is committed at once, together with anything else
            // pending on the shared connection.
            commit();
        } else {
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

        // isShowSql has three states: null logs the statement with placeholders (toPsql), TRUE
        // logs it with values filled in (toSql), and FALSE logs nothing. A false show flag
        // silences the log in every state, which the internal id lookups use.
        if (OpenHelper.isShowSql() == null && show)
            Logger.info("DML", stmt.toPsql());
        else if (OpenHelper.isShowSql() == Boolean.TRUE && show)
            Logger.info("DML", stmt.toSql());

        // Closing the statement also closes its result set, on success or failure.
        try (PreparedStatement pst = conn.prepareStatement(stmt.toPsql())) {
            // JDBC parameter indices start at 1, so placeholder i binds to index i + 1. Dates are
            // bound as SimpleDate text, enums by name() and custom types by toText(), the same
            // text checkValue writes.
            for (int i = 0; i < stmt.phs.size(); i++) {
                // Placeholders were collected into stmt.phs in the order they appear in the
                // prepared text, so list position i is the i-th question mark.
                Serializable v = stmt.phs.get(i);
                if (v instanceof Date)
                    pst.setObject(i + 1, new SimpleDate((Date) v).toString());
                else if (v instanceof Enum<?>)
                    pst.setObject(i + 1, ((Enum<?>) v).name());
                else if (v instanceof CustomFieldType)
                    pst.setObject(i + 1, ((CustomFieldType) v).toText());
                else
                    pst.setObject(i + 1, v);
            }
            // The result set is read while the prepared statement is still open; both are released
            // by the try-with-resources block, and rs.close below only closes it earlier.
            ResultSet rs = pst.executeQuery();
            //1.Resolve columns
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            // Column names are copied from 1-based JDBC metadata into a 0-based array, so
            // columnNames[0] is JDBC column 1.
            String[] columnNames = new String[columnCount];
            for (int i = 0; i < columnCount; i++)
                columnNames[i] = meta.getColumnName(i + 1);
            //2.Build ResultList instance
            ResultList results = new ResultList(columnNames);
            try {
                // Moving to before the first row fails on a forward-only cursor; the exception is
                // ignored because a fresh result set already sits before its first row.
                rs.beforeFirst();
            } catch (SQLException e) {
                //Normal
            }
            // Every cell is read with getString whatever its SQL type, and SQL NULL becomes a Java
            // null; the typed getters of ResultList.Row convert the text later.
            while (rs.next()) {
                // Row is an inner class, so each row is created through the results instance it
                // belongs to.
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
            // Any SQL failure rolls back the shared connection and is rethrown as an unchecked
            // DaoException carrying only the driver's localized message.
            rollback();
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    //DML Execution
    private static void dmlExe(Stmt stmt) {

        // Unlike reqExe there is no show flag here, so every DML statement is logged unless
        // isShowSql is FALSE.
        if (OpenHelper.isShowSql() == null)
            Logger.info("DML", stmt.toPsql());
        else if (OpenHelper.isShowSql())
            Logger.info("DML", stmt.toSql());

        // Values are bound as in reqExe with two differences: a Date is bound through its own
        // toString, and a Clob, such as the SerialClob editBatch sets for big text on Oracle, is
        // streamed through setClob.
        try (PreparedStatement pst = conn.prepareStatement(stmt.toPsql())) {
            for (int i = 0; i < stmt.phs.size(); i++) {
                Serializable v = stmt.phs.get(i);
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
            // execute is used so any statement kind passes; nothing is committed here, which
            // leaves the commit to the public operation that owns the work.
            pst.execute();
        } catch (SQLException e) {
            rollback();
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    //Connection safe operation
    private static void commit() {
        // Commits everything pending on the shared connection; a failure surfaces as DaoException
        // with no rollback here.
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new DaoException(e.getLocalizedMessage());
        }
    }

    /**
     * Rolls back the shared connection and logs at severe level only when the rollback succeeded;
     * a failing rollback is rethrown as DaoException instead.
     */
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
        // Turns a value into the text of an SQL literal. null becomes the keyword null. Dates (as
        // SimpleDate text), enums (by name), custom types (by toText), Strings and Characters are
        // wrapped in single quotes with each quote doubled, so it's becomes 'it''s'. Boolean
        // becomes 1 or 0, and anything else, such as 3.5 or 42, is written by toString without
        // quotes.
        if (v == null) {
            return "null";
        } else {
            // The literal is built up here; s starts as plain toString, which only the final
            // branch uses unchanged.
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
     * Managed by ORM.<br />
     * Concrete DAO, nested inside Dao so it can reach Dao's private orm through super. Each write
     * operation checks its input, does the database work and commits, and only then updates entity
     * states and IDs.
     *
     * @param <E> entity type to be managed
     */
    private static class Impl<E extends Entity> extends Dao<E> {

        /**
         * cascade has three states: null is normal, true is full (with references) and false is
         * simple. It selects the log wording and is passed to convert and add. Wrappers set this
         * for the length of one call and put it back to null afterwards; the delegated method reads
         * it to decide cascading.
         */
        private Boolean cascade = null; // token to open cascading operation of subordinate entities. null-normal, true-full, false-simple.

        //DAO constructor
        private Impl(Class<E> c) {
            // getOrm may return null for a class OpenHelper does not know; the constructor keeps
            // that null and lets make or makeSafe reject the DAO.
            super.orm = OpenHelper.getOrm(c);
        }

        /**
         * Builds the condition "<table>"."id"=<id> with the id written straight into the text; a
         * null id gives =null, which matches no row, so the result is null. The row is converted
         * with the current cascade mode, and the read is committed like a write.
         */
        @Override
        public E findById(Integer id) {
            // The wording reflects the mode that fullFind or simpleFind set on this instance
            // before delegating here.
            Logger.info("DAO", (cascade == null ? "Normally" : cascade ? "Full" : "Simply") + " finding entity by ID ...");
            E e = null;
            Map<Integer, E> entityMap = new HashMap<Integer, E>();

            //2.Where statement
            StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(super.orm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append("=").append(id);

            //3.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, new Stmt(where), true);

            //4.Get final entity
            if (!finalRows.isEmpty()) {
                // convert keys its map by id, and one id yields at most one row from findRows, so
                // the map holds zero or one entity here.
                entityMap = convert(finalRows, null, cascade);
                e = entityMap.values().iterator().next();
            }
            // The commit also runs after pure reads, ending whatever transaction the queries
            // opened on the shared connection.
            commit();
            Logger.info("DAO", "Entity found by ID " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
            return e;
        }

        /**
         * Loads every row of this class's table, including rows whose real type is a subclass.
         * Called directly, cascade is null: convert then fills each entity's relations one level
         * deep and loads the related entities without their own relations.
         */
        @Override
        public List<E> findAll() {
            Logger.info("DAO", "Normally finding all entities ...");
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            //1.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findRows(super.orm, null, null, true);

            //2.Get final entity
            if (!finalRows.isEmpty()) {
                // convert returns a LinkedHashMap, so the list below follows the order of the rows
                // the database returned.
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "All entities found normally.");
            return new ArrayList<E>(entityMap.values());
        }

        /**
         * Turns the field map into criteria with Cri.fromFields; a null result means no filter, so
         * every row of the class is returned.
         */
        @Override
        public List<E> findByFields(Map<String, Serializable> fieldMap) {
            Logger.info("DAO", "Normally finding entities by fields ...");
            Logger.info("DAO", "Validating field map ...");

            //1.Check criteria
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            Cri cri = Cri.fromFields(fieldMap);
            Stmt where = null;
            if (cri != null) {
                // checkCri must run before buildSqlPart: it resolves each field name to its column
                // and turns entity values into ids, and the SQL part is built from those. It rolls
                // back and throws on an unknown or unsuitable field.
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
            Logger.info("DAO", "Entities found by fields normally.");
            return new ArrayList<E>(entityMap.values());
        }

        /**
         * Same flow as findByFields, with criteria built from fuzzy expressions by
         * Cri.fromFuzzies; a null result again means every row.
         */
        @Override
        public List<E> fuzzyFind(Fuzzy... fs) {
            Logger.info("DAO", "Normally finding fuzzy entities ...");
            Logger.info("DAO", "Validating fuzzy expressions ...");

            //1.Check Fuzzies
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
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

        /**
         * A null criterion is allowed and only logged, giving all rows as findAll does. fullFind
         * and simpleFind reuse this method after setting cascade.
         */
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

        /**
         * Fetches one page of rows. startIndex is an offset from 0 and count is a row count, with
         * Integer.MIN_VALUE meaning no limit; for example, (cri, sort, 20, 10) asks for rows 21 to
         * 30 of the sorted result.
         */
        @Override
        public List<E> findSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
            Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " finding sorted interval of entities by criteria ...");
            Logger.info("DAO", "Validating criteria ...");

            //1.Check parameter
            if (startIndex < 0)
                throw new DaoException("Start row cannot be negative!");
            // A zero count returns an empty list at once, without a query or a commit.
            if (count == 0) {
                Logger.warning("DAO", "Empty interval found.");
                return new ArrayList<E>();
            } else if (count < 0 && count != Integer.MIN_VALUE)
                throw new DaoException("Row count must be positive!");

            //2.Where and Order parts
            Integer _start = startIndex == 0 ? null : startIndex;
            // A null offset or count tells dbType.limit to leave that bound out: (0, MIN_VALUE)
            // gives null and null, so the query is unbounded, while (20, 10) gives 20 and 10.
            Integer _count = count == Integer.MIN_VALUE ? null : count;
            Map<Integer, E> entityMap = new HashMap<Integer, E>();
            // Starts empty, so a null criterion leaves no where part; findLimitRows skips an empty
            // Stmt.
            Stmt where = new Stmt();
            StringBuilder order = new StringBuilder();
            if (cri != null) {
                checkCri(cri);
                cri.buildSqlPart();
                where.append(cri.getSqlPart());
            } else
                Logger.warning("DAO", "No criteria.");

            // checkSort walks the whole linked chain of Sort objects and resolves every field name
            // to a column before buildOrder reads them.
            if (sort != null) {
                checkSort(sort);
                sort.buildOrder();
                order.append(sort.getSqlPart());
            } else
                Logger.warning("DAO", "No sort.");

            if (startIndex == 0 && count == Integer.MIN_VALUE)
                Logger.warning("DAO", "No interval limit.");

            //3.Request
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> finalRows = findLimitRows(super.orm, null, where, order.toString(), _start, _count, true);

            //4.Get final entity
            if (!finalRows.isEmpty()) {
                // convert keeps row order in its LinkedHashMap, so the sort order of the query
                // survives into the returned list.
                entityMap = convert(finalRows, null, cascade);
            }
            commit();
            Logger.info("DAO", "Sorted interval of entities found by criteria " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
            return new ArrayList<E>(entityMap.values());
        }

        /**
         * Runs one aggregate query over this class's rows. The from part starts at the root of the
         * class's ancestor chain and left-joins each further ancestor table on the shared id, and
         * "<this table>"."id" is not null then keeps only rows that belong to this class or a
         * subclass. The single result cell is read as the Java type the aggregate declares.
         */
        @Override
        public <T extends Comparable<? super T>> T getAggr(Aggr<T> aggr, Cri cri) {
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
            OpenHelper.Orm rootOrm = chain.get(0);
            // checkAggr resolves the field to a column and returns the function text, rolling back
            // and throwing if the field does not suit the function and result type.
            Stmt sql = new Stmt("select ").append(checkAggr(aggr)).append(" from ").append(OpenHelper.dbType.quote(rootOrm.getTableName()));
            int size = chain.size();
            // Starts at 1 because the first chain element is already in the from part. For a chain
            // [root, child] this adds: left join "child" on "root"."id"="child"."id".
            for (int i = 1; i < size; i++) { //For join
                OpenHelper.Orm _orm = chain.get(i);
                sql.append(" left join ").append(OpenHelper.dbType.quote(_orm.getTableName()));
                sql.append(" on ").append(OpenHelper.dbType.quote(rootOrm.getTableName()))
                        .append(".").append(OpenHelper.dbType.quote("id"))
                        .append("=").append(OpenHelper.dbType.quote(_orm.getTableName()))
                        .append(".").append(OpenHelper.dbType.quote("id"));
            }
            // The where part always exists, so any criterion is joined with and.
            sql.append(" where ").append(OpenHelper.dbType.quote(super.orm.getTableName()))
                    .append(".").append(OpenHelper.dbType.quote("id"))
                    .append(" is not null");
            if (cri != null) {
                checkCri(cri);
                cri.buildSqlPart();
                sql.append(" and ").append(cri.getSqlPart());
            }

            //3.Request
            ResultList results = reqExe(sql, true);

            //4.Get value
            commit();
            Logger.info("DAO", "Aggregated value got completely.");
            // An empty result leaves value null; a result type other than the five listed also
            // leaves it null.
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

        /**
         * A HashSet drops repeated entities, as equals decides, and the null removal drops null
         * arguments before the collection overload does the work.
         */
        @Override
        public void add(E... es) {
            Set<E> aes = new HashSet<E>();
            if (es != null)
                Collections.addAll(aes, es);
            aes.remove(null);
            // Calls through this instance, so in SafeImpl the overridden collection method runs
            // and takes the lock again, which Java allows for the thread that already holds it.
            add(aes);
        }

        /**
         * Checks, inserts and commits a batch of new entities. The cascade mode of the instance
         * decides how far related entities are inserted along with them: not at all in simple
         * mode, one level in normal mode, and all the way in full mode.
         */
        @Override
        public void add(Collection<E> aes) {
            Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " adding entiti(es) ...");

            //1.Check non-null entities
            Set<E> nes;
            // There are three ways out: a null collection, an empty one, or one that held only
            // nulls. For [null] the copy is {null}, remove returns true and the set is then empty,
            // so nothing is added; for [e, null] the set still holds e and the method goes on.
            if (aes == null || (nes = new HashSet<E>(aes)).isEmpty() || (nes.remove(null) && nes.isEmpty())) { //In case of aes=[null]
                Logger.warning("DAO", "No entiti(es) to add.");
                return;
            }

            //2.Check duplicated IDs
            Map<Entity, Integer> tempIdMap = new HashMap<Entity, Integer>();
            // tempIdMap is still empty, so only entities that already carry an id are looked up in
            // the root table of their chain; one that exists there stops the whole batch before
            // any write.
            Set<Integer> dupIds = checkDupIds(super.orm, nes, tempIdMap, null, false);
            if (!dupIds.isEmpty())
                throw new DaoException("Entiti(es) " + super.orm.getEntityClass().getSimpleName() + " with duplicated ID(s): " + dupIds + "!");

            //3.Check transient
            for (E e : nes)
                if (e.getStatus() != Entity.Status.TRANSIENT) {
                    rollback();
                    throw new DaoException("Only transient entiti(es) can be added!");
                }

            //4.Add properties
            Set<Entity> asPermanent = new HashSet<Entity>();
            // dupChecked is true because the check just ran. extraKey, tempAdd and editIgnored are
            // null and needEdit is false, so related entities found to exist already are skipped,
            // not edited. asPermanent and tempIdMap collect every entity the cascade touched.
            add(true, super.orm, nes, null, cascade, asPermanent, tempIdMap, null, false, null, null);

            //5.Commit
            commit();
            //Finalize entities status
            for (Entity e : asPermanent) {
                // Includes the related entities inserted by the cascade, not only the ones passed
                // in.
                e.setStatus(Entity.Status.PERMANENT);
            }
            // Entities that had no id got a temporary one in tempIdMap for the inserted rows; it
            // becomes their real id only here, after the commit worked.
            for (Map.Entry<Entity, Integer> newIdEntry : tempIdMap.entrySet()) {
                newIdEntry.getKey().setId(newIdEntry.getValue());
            }
            Logger.info("DAO", "Entiti(es) added " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
        }

        /**
         * Same normalization as the add varargs overload: duplicates and nulls are dropped before
         * the collection overload runs.
         */
        @Override
        public void remove(E... es) {
            Set<E> aes = new HashSet<E>();
            if (es != null)
                Collections.addAll(aes, es);
            aes.remove(null);
            remove(aes);
        }

        /**
         * Deletes permanent entities and what depends on them. The static remove deletes each
         * class's rows from child tables before parent tables. It also deletes one-to-many
         * children whose back-reference mapping is missing or not-null, and sets that
         * back-reference to null otherwise.
         */
        @Override
        public void remove(Collection<E> entities) {
            Logger.info("DAO", "Removing entiti(es) ...");

            Set<E> entityCol;
            // Same empty, null and only-null checks as in add.
            if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
                Logger.warning("DAO", "No entiti(es) to remove.");
                return;
            }

            for (E e : entityCol) {
                if (e.getStatus() != Status.PERMANENT) {
                    rollback();
                    throw new DaoException("Only permanent entiti(es) can be removed!");
                }
            }

            // Starts with the given entities; removeBatch appends the one-to-many children it
            // deletes, so they are detached too after the commit.
            List<Entity> detachedList = new ArrayList<Entity>(entityCol); // list containing entities whose status is changed to DETACHED in the end.

            // A null keyName tells the static remove to find rows by the entities' own ids.
            remove(super.orm, entityCol, null, null, null, detachedList, null);

            commit();

            // reset states of entities
            for (Entity e : detachedList)
                if (e.getStatus() == Status.PERMANENT)
                    e.setStatus(Status.DETACHED);

            Logger.info("DAO", "Entiti(es) removed completely.");
        }

        /**
         * Same normalization as the other varargs overloads.
         */
        @Override
        public void edit(E... entities) {
            Set<E> entityCol = new HashSet<E>();
            if (entities != null)
                Collections.addAll(entityCol, entities);
            entityCol.remove(null);
            edit(entityCol);
        }

        /**
         * Updates permanent entities that already have rows. Each id must exist in the root table
         * of the class; for example, ids {3, 5} with only 3 stored fail with a message naming 5,
         * and a permanent entity with a null id is reported as null.
         */
        @Override
        public void edit(Collection<E> entities) {
            Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " editing entiti(es) ...");

            Set<E> entityCol;
            if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
                Logger.warning("DAO", "No entiti(es) to edit.");
                return;
            }

            for (E e : entityCol) {
                if (e.getStatus() != Status.PERMANENT) {
                    rollback();
                    throw new DaoException("Only permanent entiti(es) can be edited!");
                }
            }

            // Filled by the static edit: related entities that a cascade inserts are recorded here
            // and in idMap, and get their state and ids only after the commit.
            Set<Entity> permanentSet = new HashSet<Entity>();
            Map<Entity, Integer> idMap = new HashMap<Entity, Integer>();

            // IDs in the entity set that have matching database data
            Set<Integer> idSet = checkDupIds(super.orm, entityCol, idMap, null, false);

            // If some entity IDs have no matching database data, they cannot be edited and an exception is thrown.
            Set<Integer> ids = new HashSet<Integer>();
            // The ids are collected from the entities themselves, so the difference below lists
            // exactly the ones the database query did not return.
            for (E e : entityCol)
                ids.add(e.getId());
            ids.removeAll(idSet);
            if (!ids.isEmpty())
                throw new DaoException("No existence of entiti(es) " + super.orm.getEntityClass().getSimpleName() + " with ID(s): " + ids + "!");

            // ignoredMap and ignRmMap start as null, so the static edit creates fresh ones for
            // this call; extraKey is null because the entities edited here are not children in a
            // one-to-many cascade.
            edit(super.orm, entityCol, null, null, null, null, cascade, permanentSet, idMap);

            commit();

            Logger.info("DAO", "Entiti(es) edited " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));

            // revise states of entities
            for (Entity e : permanentSet)
                e.setStatus(Status.PERMANENT);

            for (Entry<Entity, Integer> entry : idMap.entrySet())
                entry.getKey().setId(entry.getValue());
        }

        /**
         * Passing null as a second argument makes the call resolve to the varargs overload instead
         * of this single-argument method; the varargs overload then drops that null. The first
         * element of the result is returned, which for a refreshed entity is the freshly loaded
         * instance, not the argument.
         */
        @Override
        public E attachAndRefresh(E entity) {
            if (entity == null) {
                Logger.warning("DAO", "Entity to attach is null!");
                return null;
            }

            List<E> list = attachAndRefresh(entity, null);
            return !list.isEmpty() ? list.get(0) : null;
        }

        @Override
        public List<E> attachAndRefresh(E... entities) {
            Set<E> entityCol = new HashSet<E>();
            if (entities != null)
                Collections.addAll(entityCol, entities);
            entityCol.remove(null);
            return attachAndRefresh(entityCol);
        }

        /**
         * Splits the entities into those whose id is found in the root table, which are reloaded,
         * and all others, which are inserted with full cascading. An empty or all-null input
         * returns null, not an empty list.
         */
        @Override
        public List<E> attachAndRefresh(Collection<E> entities) {
            Logger.info("DAO", "Attaching and refreshing entiti(es) ...");

            Set<E> entityCol;
            if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
                Logger.warning("DAO", "No entiti(es) to attach.");
                return null;
            }

            // This is a set; it ends up holding the inserted entities and the freshly loaded
            // copies of the refreshed ones, and becomes the returned list.
            Set<E> copyList = new HashSet<E>(); // copy set containing entities whose IDs are null(unknown) or whose IDs have not matching database data.
            // No tempIdMap is passed, so entities with a null id never count as stored and go to
            // the insert branch.
            Set<Integer> dupIds = checkDupIds(super.orm, entityCol, null, null, false);
            if (!dupIds.isEmpty()) {
                // Entities whose ID is null or whose ID has no matching database data cannot be refreshed from database.
                for (Iterator<E> it = entityCol.iterator(); it.hasNext();) {
                    E e = it.next();
                    // An entity whose id the query did not return is moved to the insert set; what
                    // stays in entityCol is refreshed below.
                    if (!dupIds.contains(e.getId())) {
                        copyList.add(e);
                        it.remove();
                    }
                }
            } else {
                copyList.addAll(entityCol);
                entityCol.clear();
            }

            // attach entities whose ID is null or whose ID has no matching database data.
            Map<Entity, Integer> idMap = new HashMap<Entity, Integer>();
            Set<Entity> permanentSet = new HashSet<Entity>();
            // Inserted with cascade true, so their related entities are inserted in full as well,
            // whatever mode this DAO is in.
            add(true, super.orm, copyList, null, true, permanentSet, idMap, null, false, null, null);

            if (!entityCol.isEmpty()) {
                // refresh existing entities
                Orm rootOrm = super.orm.getSuperChain().get(0);
                // Built from every found id. For ids {4, 9} the text reaches "in (4, 9, ", and
                // deleting from the last comma and appending ")" leaves "in (4, 9)".
                StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(rootOrm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append(" in (");
                for (Integer id : dupIds)
                    where.append(id).append(", ");
                where.delete(where.lastIndexOf(","), where.length()).append(")");

                // Loading through the root table brings each row back as its real class, and
                // cascade true loads all relations.
                Map<Integer, E> ew = convert(findRows(rootOrm, null, new Stmt(where), true), null, true);
                for (E er : entityCol) {
                    E ref = ew.get(er.getId());
                    // ref is read from the map by the entity's id, so a row whose real class
                    // differs from the passed object is still used; only the warning reports it.
                    if (er.getClass() != ref.getClass())
                        Logger.warning("DAO", "Entity type mismatch with required " + er.getClass().getSimpleName() + " and refreshed " + ref.getClass().getSimpleName() + " of ID [" + er.getId() + "]!");
                    // Copies the field values the two classes share into the passed object and
                    // marks it permanent, so the caller's object is updated in place.
                    entityClone(ref, er);
                }
                // The returned list gets the new instances from ew, not the objects that were just
                // updated.
                copyList.addAll(ew.values());
            }

            commit();

            // revise states of entities
            for (Entity e : permanentSet)
                e.setStatus(Status.PERMANENT);
            for (Entry<Entity, Integer> entry : idMap.entrySet())
                entry.getKey().setId(entry.getValue());

            Logger.info("DAO", "Entiti(es) attached and refreshed completely.");

            return new ArrayList<E>(copyList);
        }

        @Override
        public void attachAndOverride(E... entities) {
            Set<E> entityCol = new HashSet<E>();
            if (entities != null)
                Collections.addAll(entityCol, entities);
            entityCol.remove(null);
            attachAndOverride(entityCol);
        }

        /**
         * Writes each entity through the static override, which stores rows with the statement
         * dbType.replaceBatch builds instead of checking for existing rows first, and recurses
         * through every relation. No state check is made, so transient and permanent entities are
         * both accepted.
         */
        @Override
        public void attachAndOverride(Collection<E> entities) {
            Logger.info("DAO", "Attaching and overriding entiti(es) ...");

            Set<E> entityCol;
            // Same empty, null and only-null checks as the other collection operations.
            if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
                Logger.warning("DAO", "No entiti(es) to attach.");
                return;
            }

            Map<Entity, Integer> idMap = new HashMap<Entity, Integer>();
            Set<Entity> permanentSet = new HashSet<Entity>();

            // extraKey, tempAdd and ignoredMap start as null; override creates the ignore map and
            // shares it with all of its recursive calls.
            override(super.orm, entityCol, null, permanentSet, idMap, null, null);

            commit();

            // revise states of entities
            for (Entity e : permanentSet)
                e.setStatus(Status.PERMANENT);
            for (Entry<Entity, Integer> entry : idMap.entrySet())
                entry.getKey().setId(entry.getValue());

            Logger.info("DAO", "Entiti(es) attached and overridden completely.");
        }

        @Override
        public E fullFind(Integer id) {
            // Set before delegating so findById reads true; the finally block restores null even
            // when the find throws.
            cascade = true;
            try {
                return findById(id);
            } finally {
                cascade = null;
            }
        }

        /**
         * Same pattern: full mode for the criteria search, reset in finally.
         */
        @Override
        public List<E> fullFind(Cri cri) {
            cascade = true;
            try {
                return findByCriteria(cri);
            } finally {
                cascade = null;
            }
        }

        @Override
        public List<E> fullFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
            cascade = true;
            try {
                return findSortedInterval(cri, sort, startIndex, count);
            } finally {
                cascade = null;
            }
        }

        /**
         * Full mode makes add insert related entities at every depth, not just one level.
         */
        @Override
        public void fullAdd(E... entities) {
            cascade = true;
            try {
                add(entities);
            } finally {
                cascade = null;
            }
        }

        @Override
        public void fullAdd(Collection<E> entities) {
            cascade = true;
            try {
                add(entities);
            } finally {
                cascade = null;
            }
        }

        @Override
        public void fullEdit(E... entities) {
            cascade = true;
            try {
                edit(entities);
            } finally {
                cascade = null;
            }
        }

        @Override
        public void fullEdit(Collection<E> entities) {
            cascade = true;
            try {
                edit(entities);
            } finally {
                cascade = null;
            }
        }

        /**
         * Simple mode: convert fills only plain columns and leaves every relation field as the new
         * instance has it.
         */
        @Override
        public E simpleFind(Integer id) {
            cascade = false;
            try {
                return findById(id);
            } finally {
                cascade = null;
            }
        }

        @Override
        public List<E> simpleFind(Cri cri) {
            cascade = false;
            try {
                return findByCriteria(cri);
            } finally {
                cascade = null;
            }
        }

        @Override
        public List<E> simpleFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
            cascade = false;
            try {
                return findSortedInterval(cri, sort, startIndex, count);
            } finally {
                cascade = null;
            }
        }

        /**
         * Simple mode: addBatch skips every relation, so only the given entities' own rows are
         * inserted.
         */
        @Override
        public void simpleAdd(E... entities) {
            cascade = false;
            try {
                add(entities);
            } finally {
                cascade = null;
            }
        }

        @Override
        public void simpleAdd(Collection<E> entities) {
            cascade = false;
            try {
                add(entities);
            } finally {
                cascade = null;
            }
        }

        @Override
        public void simpleEdit(E... entities) {
            cascade = false;
            try {
                edit(entities);
            } finally {
                cascade = null;
            }
        }

        @Override
        public void simpleEdit(Collection<E> entities) {
            cascade = false;
            try {
                edit(entities);
            } finally {
                cascade = null;
            }
        }

        /**
         * Returns the rows of the DAO table joined with its related tables, each paired with the ORM of its actual type.
         */
        private static List<Entry<Orm, Row>> findRows(Orm orm, String select, Stmt where, boolean show) {
            // Plain search with no order, offset or limit.
            return findLimitRows(orm, select, where, null, null, null, show);
        }

        /**
         * Returns the rows of the DAO table joined with its related tables, each paired with the ORM of its actual type, ordered and limited as given.
         */
        private static List<Entry<Orm, Row>> findLimitRows(Orm orm, String select, Stmt where, String order, Integer start, Integer count, boolean show) {
            // Collects the tables to join by merging every chain that orm.getRootChains returns,
            // in order and without repeats. The first element is taken as the root table in the
            // from part, and each other table is left-joined to it on id.
            List<Entry<Orm, Row>> finalRows = new ArrayList<Entry<Orm, Row>>();

            List<Orm> longChain = new ArrayList<Orm>();
            for (List<Orm> chain : orm.getRootChains())
                for (Orm o : chain)
                    if (!longChain.contains(o))
                        longChain.add(o);

            Orm rootOrm = longChain.get(0);
            // select is null for entity loads, giving select *; remove passes a list of id columns
            // instead.
            Stmt sql = new Stmt("select ").append(select == null ? "*" : select).append(" from ").append(OpenHelper.dbType.quote(rootOrm.getTableName())); // only root ORM table exists in from syntax.

            int size = longChain.size();
            for (int i = 1; i < size; i++) {
                Orm _orm = longChain.get(i);
                sql.append(" left join ").append(OpenHelper.dbType.quote(_orm.getTableName())).append(" on ").append(OpenHelper.dbType.quote(rootOrm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append("=").append(OpenHelper.dbType.quote(_orm.getTableName())).append(".").append(OpenHelper.dbType.quote("id"));
            }

            boolean hasWhere = false;
            // With more than one table, "<DAO table>"."id" is not null keeps only rows that have a
            // row in this DAO's own table, that is, rows of this class or a subclass. A lone table
            // needs no such test, so only the criterion is used.
            if (size > 1) { // keep only the rows that have data in the DAO table
                sql.append(" where ").append(OpenHelper.dbType.quote(orm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append(" is not null");
                hasWhere = true;
                // The caller's criterion is joined to the existence test with and.
                if (where != null && !where.isEmpty())
                    sql.append(" and ").append(where);
            } else if (where != null && !where.isEmpty()) {
                sql.append(" where ").append(where);
                hasWhere = true;
            }

            if (order != null && !order.isEmpty())
                sql.append(" order by ").append(order);

            // dbType.limit wraps the text with the database's offset and limit syntax; hasWhere
            // and order are passed so it can add to what is already there.
            ResultList results = reqExe(OpenHelper.dbType.limit(sql, orm.getTableName(), hasWhere, order, start, count), show);

            if (!results.rows.isEmpty()) {
                String[] cns = results.getColumnNames();
                for (Row row : results) {
                    Orm realOrm = null;
                    // The real class of a row is found from its id columns, read from the last
                    // column back. pos starts past the end of the chain and drops by one on each
                    // column named id; the first non-null id marks that chain element. For chain
                    // [A, B, C] with ids 7, 7, null, C's column gives pos 2 and is null, and B's
                    // gives pos 1 with 7, so the row's class is B.
                    int pos = longChain.size();
                    for (int i = cns.length - 1; i >= 0; i--) {
                        if ("id".equalsIgnoreCase(cns[i])) {
                            pos--;
                            // This works because select * lists each joined table's columns in
                            // join order and every table has an id column.
                            if (row.getInt(i) != null) { // the last non-null ID tells the actual table of the row
                                realOrm = longChain.get(pos);
                                break;
                            }
                        }
                    }
                    // Every row gets an entry, paired with the mapping found above.
                    finalRows.add(new SimpleEntry<Orm, Row>(realOrm, row));
                }
                return finalRows;
            }

            return finalRows;
        }

        /**
         * Accepts a fuzzy expression only for a plain column whose type is the database's text or
         * big-text type, then stores the column name and builds the expression's SQL.
         */
        private void checkFuzzy(Fuzzy fuzzy) {
            if (fuzzy.getFieldName() == null) {
                rollback();
                throw new DaoException("Field name cannot be null in fuzzy query!");
            }

            FieldMapping fm = getFieldMapping(fuzzy.getFieldName());
            // fm is null for an unknown field name, which fails the same way as a wrong type.
            if (fm == null || fm.getMappingType() != Column.class || !(OpenHelper.dbType.text.equals(fm.getColumnType()) || OpenHelper.dbType.bigText.equals(fm.getColumnType()))) {
                rollback();
                throw new DaoException("Fuzzy query is only suitable for text type, field " + super.orm.getEntityClass().getSimpleName() + "." + fuzzy.getFieldName() + " is invalid!");
            }

            fuzzy.setColumnName(fm.getColumnName());
            fuzzy.buildSqlPart();
        }

        /**
         * Checks a criterion tree in place. Link nodes are followed recursively, and each leaf
         * gets its column name set. Entity values on many-to-one fields are replaced by their ids,
         * so the criterion can then build its SQL. Every rejection rolls back and throws.
         */
        @SuppressWarnings("unchecked")
        private void checkCri(Cri cri) {
            if (cri instanceof Link) {
                Link link = (Link) cri;
                checkCri(link.getCri1());
                // A NOT link has only its first criterion checked.
                if (link.getType() != Link.NOT)
                    checkCri(link.getCri2());
            } else { // cri is a simple one, but its value can be an entity.
                // RAW is the only simple criterion allowed without a field name.
                if (cri.getType() != Cri.RAW && cri.getFieldName() == null) {
                    rollback();
                    throw new DaoException("Field name cannot be null in criteria " + cri.getTypeName() + "!");
                }

                // getFieldMapping returns null for a null or unknown name; the RAW type, which has
                // no case below, passes through with nothing changed.
                FieldMapping fm = getFieldMapping(cri.getFieldName());

                switch (cri.getType()) {
                    case Cri.EQ:
                    case Cri.NE:
                    case Cri.IN:
                    case Cri.NI:
                        // Equality and set tests accept the id, plain columns and many-to-one
                        // fields; other relations, or names that map to nothing, are rejected.
                        if (!"id".equalsIgnoreCase(cri.getFieldName()) && (fm == null || (fm.getMappingType() != Column.class && fm.getMappingType() != ManyToOne.class))) {
                            rollback();
                            throw new DaoException("Query with criteria " + cri.getTypeName() + " is only suitable for simple fields and Many-to-One relations, field " + super.orm.getEntityClass().getSimpleName() + "." + cri.getFieldName() + " is invalid!");
                        }

                        Set<? extends Serializable> vs = cri.getValues();
                        boolean emptyValues = false;
                        // Emptiness only matters when no single value is given. vs.remove(null)
                        // changes the criterion's own value set, so nulls are gone from it
                        // afterwards.
                        if (cri.getValue1() == null) {
                            emptyValues = vs == null || vs.isEmpty() || (vs.remove(null) && vs.isEmpty());
                            // Empty values only draw a warning for IN and NI and are never
                            // rejected.
                            if (emptyValues && (cri.getType() == Cri.IN || cri.getType() == Cri.NI))
                                Logger.warning("DAO", "Empty values in criteria " + cri.getTypeName() + ".");
                        }

                        // The id is qualified with this DAO's table name so it stays unambiguous
                        // when the query joins several tables that all have an id column.
                        if ("id".equalsIgnoreCase(cri.getFieldName())) {
                            cri.setColumnName(super.orm.getTableName() + ".id");
                        } else if (fm.getMappingType() == Column.class) { // simple field
                            // Records whether the column is big text; the criterion reads this
                            // flag when it builds its SQL.
                            cri.bigText = OpenHelper.dbType.bigText.equals(fm.getColumnType());
                            cri.setColumnName(fm.getColumnName());
                        } else if (fm.getMappingType() == ManyToOne.class) { // ForeignKey
                            // A many-to-one criterion compares the foreign-key column, so its
                            // entity values must become ids.
                            cri.setColumnName(fm.getKeyColumn());

                            if (cri.getValue1() != null) { // only entities of the field's type are allowed here.
                                // The value's class must equal the field's declared type exactly,
                                // so a subclass instance is rejected. With field type T and a
                                // value of class T with id 12, value1 becomes 12.
                                if (fm.getFieldType() == cri.getValue1().getClass()) {
                                    Entity v = (Entity) cri.getValue1();
                                    cri.setValue1(v.getId());
                                } else {
                                    rollback();
                                    throw new DaoException("The type " + fm.getFieldType().getName() + " of field " + cri.getFieldName() + " is not compatible with its value!");
                                }
                            } else {
                                // Every value of an IN-style criterion is turned into its id the
                                // same way; with no values the set stays empty.
                                Set<Serializable> ids = new HashSet<Serializable>();
                                if (!emptyValues) {
                                    for (Serializable v : cri.getValues()) {
                                        if (fm.getFieldType() == v.getClass()) {
                                            ids.add(((Entity) v).getId());
                                        } else {
                                            rollback();
                                            throw new DaoException("The type " + fm.getFieldType().getName() + " of field " + cri.getFieldName() + " is not compatible with its value!");
                                        }
                                    }
                                }
                                cri.setValues(ids);
                            }
                        }

                        break;

                    // Range comparisons need value1, BETWEEN and NOT BETWEEN also need value2, and
                    // all of them work only on the id or a plain column.
                    case Cri.LT:
                    case Cri.LE:
                    case Cri.GT:
                    case Cri.GE:
                    case Cri.BT:
                    case Cri.NB:
                        // These types need value1, and BT and NB also need value2; only the
                        // ID or a plain column qualifies.
                        if (cri.getValue1() == null || ((cri.getType() == Cri.BT || cri.getType() == Cri.NB) && (cri.getValue1() == null || cri.getValue2() == null))) {
                            rollback();
                            throw new DaoException("Value of field " + super.orm.getEntityClass().getSimpleName() + "." + cri.getFieldName() + " cannot be null in criteria " + cri.getTypeName() + "!");
                        }
                        if (!"id".equalsIgnoreCase(cri.getFieldName()) && (fm == null || fm.getMappingType() != Column.class)) {
                            rollback();
                            throw new DaoException("Query with criteria " + cri.getTypeName() + " is only suitable for simple fields, field " + super.orm.getEntityClass().getSimpleName() + "." + cri.getFieldName() + " is invalid!");
                        }
                        cri.setColumnName("id".equalsIgnoreCase(cri.getFieldName()) ? (super.orm.getTableName() + ".id") : fm.getColumnName());
                    break;

                    // A LIKE criterion is checked as its Fuzzy expression, which also requires a
                    // text column.
                    case Cri.LK:
                        checkFuzzy(cri.getFuzzy());
                    break;
                }
            }
        }

        /**
         * Walks the linked Sort chain in place, setting each node's column name; the first
         * unusable node rolls back and throws, leaving earlier nodes already updated.
         */
        private void checkSort(Sort sort) {
            while (sort != null) {
                if (sort.getFieldName() == null) {
                    rollback();
                    throw new DaoException("Field name cannot be null in sort!");
                }

                FieldMapping fm = getFieldMapping(sort.getFieldName());
                // Only the id and plain columns can be sorted on.
                if (!"id".equalsIgnoreCase(sort.getFieldName()) && (fm == null || fm.getMappingType() != Column.class)) {
                    rollback();
                    throw new DaoException("Query with sort is only suitable for simple fields, field " + super.orm.getEntityClass().getSimpleName() + "." + sort.getFieldName() + " is invalid!");
                }

                if ("id".equalsIgnoreCase(sort.getFieldName()))
                    sort.setColumnName(super.orm.getTableName() + ".id");
                else if (fm.getMappingType() == Column.class)
                    sort.setColumnName(fm.getColumnName());

                sort = sort.getNext();
            }
        }

        /**
         * Validates the aggregate's field against its function and result type, sets the column
         * name and returns the finished SQL fragment. Both exceptions are built in advance and
         * thrown only on failure, each after a rollback.
         */
        private String checkAggr(Aggr<?> aggr) {
            DaoException nullFieldError = new DaoException(new StringBuilder("Field name of entity ").append(super.orm.getEntityClass().getSimpleName())
                    .append(" cannot be null for ").append(aggr.getTypeName())
                    .append(" function with result of type ").append(aggr.getResultType().getSimpleName()).append("!").toString());
            DaoException invalidFieldError = new DaoException(new StringBuilder("Field ").append(super.orm.getEntityClass().getSimpleName())
                    .append(".").append(aggr.getFieldName()).append(" is invalid for ").append(aggr.getTypeName())
                    .append(" function with result of type ").append(aggr.getResultType().getSimpleName()).append("!").toString());

            // A null field name is allowed to reach the switch, because COUNT accepts it with no
            // column.
            OpenHelper.Orm.FieldMapping fm = aggr.getFieldName() != null ? getFieldMapping(aggr.getFieldName()) : null;
            switch(aggr.getType()) {
                // COUNT accepts the id, a plain column, a many-to-one field (counted by its key
                // column) or no field at all; with no field, no column name is set.
                case Aggr.COUNT:
                    if("id".equalsIgnoreCase(aggr.getFieldName())) aggr.setColumnName(new StringBuilder(String.valueOf(super.orm.getTableName())).append(".id").toString());
                    else if(fm != null) {
                        if(fm.getMappingType() == Column.class) aggr.setColumnName(fm.getColumnName());
                        else if(fm.getMappingType() == ManyToOne.class)  aggr.setColumnName(fm.getKeyColumn());
                        else {rollback(); throw invalidFieldError;}
                    } else if(aggr.getFieldName() != null) {rollback(); throw invalidFieldError;}

                    break;
                case Aggr.SUM:
                case Aggr.AVG:
                    // SUM and AVG need a field, and only numeric columns (integer or real) are
                    // accepted.
                    if(aggr.getFieldName() == null) {rollback(); throw nullFieldError;}
                    else if(fm != null && fm.getMappingType() == Column.class && (OpenHelper.dbType.integer.equals(fm.getColumnType()) || OpenHelper.dbType.real.equals(fm.getColumnType())))
                        aggr.setColumnName(fm.getColumnName());
                    else {rollback(); throw invalidFieldError;}
                    break;
                // MIN and MAX are checked by the declared result type. Integer allows the id or an
                // integer column whose Java field is not a long; Long needs an integer column;
                // Double an integer or real column; String a text column; SimpleDate a date
                // column. Any other result type sets no column and is not rejected.
                case Aggr.MAX:
                case Aggr.MIN:
                    if(aggr.getFieldName() == null) {rollback(); throw nullFieldError;}
                    else if(aggr.getResultType() == Integer.class) {
                        if(!"id".equalsIgnoreCase(aggr.getFieldName()) && (fm == null || fm.getMappingType() != Column.class
                            || !OpenHelper.dbType.integer.equals(fm.getColumnType()) || fm.getFieldType() == Long.TYPE || fm.getFieldType() == Long.class)) {
                            rollback();
                            throw invalidFieldError;
                        } else {
                            if("id".equalsIgnoreCase(aggr.getFieldName()))
                                aggr.setColumnName(new StringBuilder(String.valueOf(super.orm.getTableName())).append(".id").toString());
                            else aggr.setColumnName(fm.getColumnName());
                        }
                    } else if(aggr.getResultType() == Long.class) {
                        if(fm != null && fm.getMappingType() == Column.class && OpenHelper.dbType.integer.equals(fm.getColumnType()))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw invalidFieldError;}
                    } else if(aggr.getResultType() == Double.class) {
                        if(fm != null && fm.getMappingType() == Column.class && (OpenHelper.dbType.integer.equals(fm.getColumnType()) || OpenHelper.dbType.real.equals(fm.getColumnType())))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw invalidFieldError;}
                    } else if(aggr.getResultType() == String.class) {
                        if(fm != null && fm.getMappingType() == Column.class && OpenHelper.dbType.text.equals(fm.getColumnType()))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw invalidFieldError;}
                    } else if(aggr.getResultType() == SimpleDate.class) {
                        if(fm != null && fm.getMappingType() == Column.class && OpenHelper.dbType.date.equals(fm.getColumnType()))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw invalidFieldError;}
                    }
            }

            // A function type not named in the switch reaches this point unchecked.
            aggr.buildSqlPart();
            return aggr.getSqlPart().toString();
        }

        /**
         * Builds entities from rows. Each row's real class is instantiated and its id and plain
         * columns are set by reflection, while its relation fields are gathered per mapping; then
         * each mapping is filled with batched loads. The ignored set holds (table mapping, entity)
         * pairs already built in the whole load and is shared with the nested loads, so an entity
         * reached twice is reused and cycles end.
         */
        private static <E extends Entity> Map<Integer, E> convert(List<Map.Entry<OpenHelper.Orm, ResultList.Row>> rowEntries, Set<Map.Entry<OpenHelper.Orm, Entity>> ignored, Boolean cascade) {
            // Only simple mode, Boolean.FALSE, turns relations off. The nested loads below get
            // true only in full mode. In normal mode (null) the related entities are built with
            // cascade false, so relations are filled one level deep, while full mode recurses
            // until every entity reached is already in the ignored set.
            boolean _cascade = cascade != Boolean.FALSE;
            // Insertion order keeps the order of the rows, which sorted queries rely on.
            Map<Integer, E> entityMap = new LinkedHashMap<>();
            if(ignored == null) ignored = new HashSet<>();

            try {
                // Per many-to-one mapping, the pairs of entity and referenced id still to be
                // resolved.
                Map<OpenHelper.Orm.FieldMapping, Set<Map.Entry<E, Integer>>> m2oCasMap = null; //cascade rows of many to one
                // Per one-to-many mapping, and per many-to-many or one-to-one mapping, the
                // entities whose related sets are still to be loaded.
                Map<OpenHelper.Orm.FieldMapping, Set<E>> o2mCasMap = null, m2mCasMap = null;

                for(Map.Entry<OpenHelper.Orm, ResultList.Row> rowEntry : rowEntries) {
                    OpenHelper.Orm realOrm = rowEntry.getKey();
                    ResultList.Row row = rowEntry.getValue();
                    // The first column is read as the id, so the first selected column must be the
                    // root table's id, which select * from the root table gives.
                    Integer id = row.getInt(0);
                    boolean isNew = true;
                    E en = null;

                    // A linear scan over every entity built so far in this load; a match needs the
                    // same table mapping and the same id.
                    for(Map.Entry<OpenHelper.Orm, Entity> ignPare : ignored) {
                        OpenHelper.Orm ignOrm = ignPare.getKey();
                        Entity ignEn = ignPare.getValue();
                        if(ignOrm.equals(realOrm) && ignEn.getId().equals(id)) {
                            isNew = false;
                            en = (E) ignEn;
                            break;
                        }
                    }

                    if(isNew) {
                        Class<? extends Entity> realType = realOrm.getEntityClass();
                        // Needs an accessible no-argument constructor; failures are
                        // ReflectiveOperationExceptions and end up in the catch below.
                        en = (E) realType.newInstance();
                        en.setId(id);

                        // Registered before its fields are read, so a relation leading back to
                        // this row finds and reuses this very object.
                        ignored.add(new AbstractMap.SimpleEntry(realOrm, en));

                        // Walks from the root ancestor to the real class, so fields of every level
                        // are filled from their own table's columns, read by name from the joined
                        // row.
                        List<OpenHelper.Orm> chain = realOrm.getSuperChain();
                        for(OpenHelper.Orm orm : chain) {
                            for(OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                                Class<? extends Annotation> mt = fm.getMappingType();
                                Class<?> ft = fm.getFieldType();
                                Method setter = fm.getSetter();
                                String stringValue;
                                Object objValue;

                                if (mt == Column.class) {
                                    if (ft == String.class) {
                                        stringValue = row.getString(fm.getColumnName());
                                        setter.invoke(en, stringValue);
                                    } else if (ft == Character.TYPE || ft == Character.class) {
                                        stringValue = row.getString(fm.getColumnName());
                                        // SQL NULL into a primitive char, or empty text into any
                                        // char field, becomes character 0, the inverse of how
                                        // checkValue writes it. So "" gives '\0' and "xy" gives
                                        // 'x', while NULL into a Character field gives null.
                                        if ((stringValue == null && ft.isPrimitive()) || (stringValue != null && stringValue.isEmpty()))
                                            stringValue = String.valueOf((char) 0);
                                        setter.invoke(en, stringValue != null ? stringValue.charAt(0) : null);
                                    } else if (ft == Boolean.TYPE || ft == Boolean.class) {
                                        Boolean value = row.getBoolean(fm.getColumnName());
                                        // Each primitive field gets its zero value for SQL NULL
                                        // (false, 0, 0L, 0d), since a setter taking a primitive
                                        // cannot take null; boxed fields keep null.
                                        if (value == null && ft.isPrimitive()) value = false;
                                        setter.invoke(en, value);
                                    } else if (ft == Integer.TYPE || ft == Integer.class) {
                                        Integer value = row.getInt(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0;
                                        setter.invoke(en, value);
                                    } else if (ft == Byte.TYPE || ft == Byte.class) {
                                        // Read as an int and narrowed, so a stored 300 becomes the
                                        // byte 44.
                                        Integer value = row.getInt(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0;
                                        setter.invoke(en, value != null ? value.byteValue() : null);
                                    } else if (ft == Short.TYPE || ft == Short.class) {
                                        Integer value = row.getInt(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0;
                                        setter.invoke(en, value != null ? value.shortValue() : null);
                                    } else if (ft == Long.TYPE || ft == Long.class) {
                                        Long value = row.getLong(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0L;
                                        setter.invoke(en, value);
                                    } else if (ft == Double.TYPE || ft == Double.class) {
                                        Double value = row.getDouble(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0d;
                                        setter.invoke(en, value);
                                    } else if (ft == Float.TYPE || ft == Float.class) {
                                        // Floats are read as doubles and narrowed with floatValue.
                                        Double value = row.getDouble(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0d;
                                        setter.invoke(en, value != null ? value.floatValue() : null);
                                    } else if (Date.class.isAssignableFrom(ft)) {
                                        // Other Date types are built through a constructor taking
                                        // milliseconds, which java.util.Date and
                                        // java.sql.Timestamp both have; a type without one fails
                                        // by reflection.
                                        if (ft == SimpleDate.class) setter.invoke(en, row.getDateTime(fm.getColumnName()));
                                        else {
                                            SimpleDate d = row.getDateTime(fm.getColumnName());
                                            if (d != null) {
                                                long time = d.getTime();
                                                setter.invoke(en, ft.getConstructor(long.class).newInstance(time));
                                            } else setter.invoke(en, new Object[]{null});
                                        }
                                    } else if (ft.isEnum()) {
                                        // getEnum and getCustomTypeValue are looked up and called
                                        // by reflection, passing the field's class as the type
                                        // argument.
                                        Method m = ResultList.Row.class.getMethod("getEnum", Class.class, String.class);
                                        objValue = m.invoke(row, ft, fm.getColumnName());
                                        setter.invoke(en, objValue);
                                    } else if (CustomFieldType.class.isAssignableFrom(ft)) {
                                        Method m = ResultList.Row.class.getMethod("getCustomTypeValue", Class.class, String.class);
                                        objValue = m.invoke(row, ft, fm.getColumnName());
                                        setter.invoke(en, objValue);
                                    }
                                }

                                // With cascading off, relation fields are neither read nor set and
                                // keep the values a new instance has.
                                if(_cascade) {
                                    if (mt == ManyToOne.class) {
                                        // A null key sets the field to null at once; a present key
                                        // is kept with its entity for the batched load below.
                                        Integer value = row.getInt(fm.getKeyColumn());
                                        if(value != null) {
                                            if(m2oCasMap == null) m2oCasMap = new HashMap<>();
                                            Set<Map.Entry<E, Integer>> m2oEntries = m2oCasMap.get(fm);
                                            if(m2oEntries == null) {
                                                m2oEntries = new HashSet<>();
                                                m2oCasMap.put(fm, m2oEntries);
                                            }
                                            m2oEntries.add(new AbstractMap.SimpleEntry<>(en, value));
                                        } else setter.invoke(en, new Object[]{null});
                                    } else if (mt == OneToMany.class) {
                                        if(o2mCasMap == null) o2mCasMap = new HashMap<>();
                                        Set<E> o2mEntries = o2mCasMap.get(fm);
                                        if(o2mEntries == null) {
                                            o2mEntries = new HashSet<>();
                                            o2mCasMap.put(fm, o2mEntries);
                                        }
                                        o2mEntries.add(en);
                                    } else if (mt == ManyToMany.class || mt == OneToOne.class) {
                                        if(m2mCasMap == null) m2mCasMap = new HashMap<>();
                                        Set<E> m2mEntries = m2mCasMap.get(fm);
                                        if(m2mEntries == null) {
                                            m2mEntries = new HashSet<>();
                                            m2mCasMap.put(fm, m2mEntries);
                                        }
                                        m2mEntries.add(en);
                                    }
                                }
                            }
                        }

                        // Marked permanent before its relations are loaded, so the same object
                        // returned by a nested load is already permanent.
                        en.setStatus(Entity.Status.PERMANENT);
                    }

                    // An entity reused from the ignored set is also put in this result, so a row
                    // for an entity that was already built yields that same object.
                    entityMap.put(id, en);
                }

                //many to one
                if(m2oCasMap != null) {
                    // One query per many-to-one mapping, covering every entity of this load that
                    // has a key for it.
                    for(Map.Entry<OpenHelper.Orm.FieldMapping, Set<Map.Entry<E, Integer>>> entry : m2oCasMap.entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = entry.getKey();
                        Set<Map.Entry<E, Integer>> casEntries = entry.getValue();
                        Set<Integer> oppoIds = new HashSet<>();
                        for(Map.Entry<E, Integer> casEntry : casEntries) oppoIds.add(casEntry.getValue());

                        // The target's table mapping comes from the declared related class; rows
                        // of its subclasses are still loaded as their real class by findRows.
                        OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                        Map<Integer, Entity> entityMapM2O = convertM2O(oppOrm, oppoIds, ignored, _cascade && cascade != null);
                        for(Map.Entry<E, Integer> casEntry : casEntries) {
                            E en = casEntry.getKey();
                            // A key with no matching row sets the field to null.
                            Entity oppoEn = entityMapM2O.get(casEntry.getValue());
                            fm.getSetter().invoke(en, oppoEn);
                        }
                    }
                }

                //one to many
                if(o2mCasMap != null) {
                    for(Map.Entry<OpenHelper.Orm.FieldMapping, Set<E>> entry : o2mCasMap.entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = entry.getKey();
                        Set<E> casEntities = entry.getValue();
                        Set<Integer> oppoKeys = new HashSet<>();
                        for(E en : casEntities) oppoKeys.add(en.getId());

                        // For one-to-many, the rows are loaded from the class that holds the key
                        // column.
                        OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getFromEntityClass());
                        Map<Integer, Set<Entity>> entityMapO2M = convertO2M(oppOrm, fm, ignored, oppoKeys, _cascade && cascade != null);
                        for(E en : casEntities) {
                            // convertO2M puts a set, possibly empty, under every host id it was
                            // given, so this lookup does not come back null.
                            Set<Entity> oppoEntities = entityMapO2M.get(en.getId());
                            fm.getSetter().invoke(en, oppoEntities);

                            //set bidirectional relationship
                            OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                            if(rfm != null) {
                                // Sets the many-to-one field on each child back to its parent, so
                                // both directions point at the same objects.
                                for(Entity oe : oppoEntities) rfm.getSetter().invoke(oe, en);
                            }
                        }
                    }
                }

                //many to many or one to one
                if(m2mCasMap != null) {
                    for(Map.Entry<OpenHelper.Orm.FieldMapping, Set<E>> entry : m2mCasMap.entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = entry.getKey();
                        Set<E> casEntities = entry.getValue();
                        Set<Integer> oppoKeys = new HashSet<>();
                        for(E en : casEntities) oppoKeys.add(en.getId());

                        OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                        Map<Integer, Set<Entity>> entityMapM2M = convertM2M(oppOrm, fm, ignored, oppoKeys, _cascade && cascade != null);
                        // convertM2M returns null only when it gets no host ids.
                        if(entityMapM2M != null) {
                            for (E en : casEntities) {
                                Set<Entity> oppoEntities = entityMapM2M.get(en.getId());
                                if (fm.getMappingType() == ManyToMany.class)
                                    fm.getSetter().invoke(en, oppoEntities);
                                else {
                                    // Invoking with new Object[]{null} passes a single null
                                    // argument, whereas a bare null would be taken as the argument
                                    // array itself. With more than one relation row, which partner
                                    // is kept depends on the set's iteration order.
                                    if (oppoEntities.isEmpty()) fm.getSetter().invoke(en, new Object[]{null});
                                    else {
                                        fm.getSetter().invoke(en, oppoEntities.iterator().next());
                                        OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                        // The partner's own one-to-one field is pointed back at
                                        // this entity.
                                        if(rfm != null) rfm.getSetter().invoke(oppoEntities.iterator().next(), en);
                                    }
                                }
                            }
                        }
                    }
                }

                return entityMap;
            } catch (ReflectiveOperationException e) {
                // Reflection failures, such as a missing no-argument constructor, roll back the
                // shared connection and surface as DaoException.
                rollback();
                throw new DaoException(e.getLocalizedMessage());
            }
        }

        /**
         * Loads the entities that many-to-one keys point at. Ids already built in this load are
         * taken from the ignore set, and the rest are loaded with one IN query; for ids {3, 8}
         * with 3 already built, the query is "<table>"."id" in (8). The result maps each id to its
         * entity.
         */
        private static <T extends Entity> Map<Integer, T> convertM2O(OpenHelper.Orm oppOrm, Set<Integer> hostIds, Set<Map.Entry<OpenHelper.Orm, Entity>> toIgnore, boolean cascade) {
            if(hostIds == null || hostIds.isEmpty()) return null;

            Map<Integer, T> oppoEntities = new HashMap<>();
            StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(oppOrm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append(" in (");
            boolean needSql = false;

            // The label lets a found entity skip straight to the next id.
            loop: for(Integer id : hostIds) {
                for(Map.Entry<OpenHelper.Orm, Entity> ignPare : toIgnore) {
                    OpenHelper.Orm ignOrm = ignPare.getKey();
                    Entity ignEn = ignPare.getValue();
                    // An entity stored in the ignore set under a subclass's table mapping does not
                    // match here, because the comparison is with the mapping of the declared type.
                    if(ignOrm.equals(oppOrm) && ignEn.getId().equals(id)) {
                        oppoEntities.put(id, (T)ignEn);
                        continue loop;
                    }
                }

                where.append(id).append(", ");
                needSql = true;
            }

            if(needSql) {
                where.delete(where.lastIndexOf(","), where.length());
                where.append(")");

                // The nested convert shares the ignore set, so the loaded entities are registered
                // for the rest of the load.
                Map<Integer, T> m2oNewEntities = convert(findRows(oppOrm, null, new Stmt(where), true), toIgnore, cascade);
                oppoEntities.putAll(m2oNewEntities);
            }

            return oppoEntities;
        }

        /**
         * Loads the children of a one-to-many mapping with one query on the child table's key
         * column, then groups them by that key. For hosts {1, 2} and child rows 10 and 11 keyed to
         * 1, the result is {1: {10, 11}, 2: {}}.
         */
        private static <T extends Entity> Map<Integer, Set<T>> convertO2M(OpenHelper.Orm oppOrm, OpenHelper.Orm.FieldMapping o2mFm, Set<Map.Entry<OpenHelper.Orm, Entity>> toIgnore, Set<Integer> hostIds, boolean cascade) {
            if(hostIds == null || hostIds.isEmpty()) return null;

            Map<Integer, Set<T>> oppoEntityMap = new HashMap<>();
            String keyColumn = o2mFm.getKeyColumn();
            StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(oppOrm.getTableName())).append(".").append(OpenHelper.dbType.quote(keyColumn)).append(" in (");

            for(Integer id : hostIds) where.append(id).append(", ");
            where.delete(where.lastIndexOf(","), where.length());
            where.append(")");
            // The child rows are loaded through findRows, so each comes with the mapping of its
            // real class.
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> oppoRows = findRows(oppOrm, null, new Stmt(where), true);

            Map<Integer, Set<Integer>> extraKeys = new HashMap<>();
            for(Map.Entry<OpenHelper.Orm, ResultList.Row> rowEntry : oppoRows) {
                ResultList.Row row = rowEntry.getValue();
                // Column 0 is the child's id, and the key column, read by name, is the parent id
                // it points at.
                Integer oppoId = row.getInt(0), key = row.getInt(keyColumn);
                Set<Integer> ids = extraKeys.get(key);
                if(ids == null) {
                    ids = new HashSet<>();
                    extraKeys.put(key, ids);
                }
                ids.add(oppoId);
            }

            // convert may reuse children already built in this load, so the same object can appear
            // under a parent here and elsewhere in the graph.
            Map<Integer, T> oppoEntities = convert(oppoRows, toIgnore, cascade);
            for(Integer hostId : hostIds) {
                Set<T> oppoEns = oppoEntityMap.get(hostId);
                if(oppoEns == null) {
                    oppoEns = new HashSet<>();
                    oppoEntityMap.put(hostId, oppoEns);
                }

                // Hosts with no children keep the empty set created above.
                Set<Integer> oppoIds = extraKeys.get(hostId);
                if(oppoIds != null) {
                    for(Integer oppoId : oppoIds) {
                        T oppoEn = oppoEntities.get(oppoId);
                        // A child id that convert did not return is skipped.
                        if(oppoEn != null) oppoEns.add(oppoEn);
                    }
                }
            }

            return oppoEntityMap;
        }

        /**
         * Loads many-to-many or one-to-one partners through the mapping's relation table: first
         * the relation rows whose key column holds a host id, giving (host id, partner id) pairs,
         * and then the partner entities.
         */
        private static <T extends Entity> Map<Integer, Set<T>> convertM2M(OpenHelper.Orm oppOrm,
                                                                          OpenHelper.Orm.FieldMapping m2mFm, Set<Map.Entry<OpenHelper.Orm, Entity>> toIgnore,
                                                                          Set<Integer> hostIds, boolean cascade) {
            if (hostIds == null || hostIds.isEmpty()) {
                return null;
            }

            // Every host starts with an empty set, so hosts without relation rows still get one.
            final Map<Integer, Set<T>> oppoEntityMap = new HashMap<>();
            for (final Integer id : hostIds) {
                Set<T> oppoEns = oppoEntityMap.get(id);
                if (oppoEns == null) {
                    oppoEns = new HashSet<>();
                    oppoEntityMap.put(id, oppoEns);
                }
            }

            // The relation table is queried on its own, without joins.
            StringBuilder rsql = new StringBuilder("select * from ");
            rsql.append(OpenHelper.dbType.quote(m2mFm.getRelationTable())).append(" where ")
                    .append(OpenHelper.dbType.quote(m2mFm.getKeyColumn())).append(" in (");
            for (Integer id : hostIds) {
                rsql.append(id).append(", ");
            }
            rsql.delete(rsql.lastIndexOf(","), rsql.length());
            rsql.append(")");
            final ResultList relationRows = Dao.reqExe(new Stmt(rsql), true);

            final Set<Map.Entry<Integer, Integer>> relationIds = new HashSet<>();
            for (final ResultList.Row rrow : relationRows) {
                final Integer hostId = rrow.getInt(m2mFm.getKeyColumn());
                final Integer oppoId = rrow.getInt(m2mFm.getRelationKeyColumn());
                relationIds.add(new AbstractMap.SimpleEntry<>(hostId, oppoId));
            }

            boolean needConvert = false;
            // For one-to-one, partners already built in this load are taken from the ignore set;
            // if every pair was found there, the result is returned without loading partners.
            if (m2mFm.getMappingType() == OneToOne.class) {
                // Reuse entities already present in the ignore set; only load the rest.
                for (final Map.Entry<Integer, Integer> ridPare : relationIds) {
                    final Integer id = ridPare.getKey();
                    final Integer opid = ridPare.getValue();
                    Entity found = null;
                    for (final Map.Entry<OpenHelper.Orm, Entity> ignPare : toIgnore) {
                        final OpenHelper.Orm ignOrm = ignPare.getKey();
                        final Entity ignEn = ignPare.getValue();
                        // A pair whose partner is not in the ignore set only marks that loading is
                        // needed.
                        if (ignOrm.equals(oppOrm) && ignEn.getId().equals(opid)) {
                            found = ignEn;
                            break;
                        }
                    }
                    if (found == null) {
                        needConvert = true;
                        continue;
                    }
                    final Set<T> oppoEns = new HashSet<>();
                    oppoEns.add((T) found);
                    oppoEntityMap.put(id, oppoEns);
                }
                if (!needConvert) {
                    return oppoEntityMap;
                }
            }

            final StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(oppOrm.getTableName()) + "."
                    + OpenHelper.dbType.quote("id") + " in (");
            // Collects the partner ids of every pair, including the ones found in the ignore set;
            // convert reuses those objects, so adding them again below leaves each set unchanged.
            final Set<Integer> rIds = new HashSet<>();
            // With no relation rows, every host keeps its empty set.
            if (relationIds.isEmpty()) {
                return oppoEntityMap;
            }

            for (final Map.Entry<Integer, Integer> rIdEntry : relationIds) {
                rIds.add(rIdEntry.getValue());
            }

            for (final Integer _rId : rIds) {
                where.append(_rId).append(", ");
            }
            where.delete(where.lastIndexOf(","), where.length());
            where.append(")");
            // Partners are loaded through their own table mapping, so each comes back as its real
            // class.
            final List<Map.Entry<OpenHelper.Orm, ResultList.Row>> oppoRows = findRows(oppOrm, null, new Stmt(where), true);
            final Map<Integer, T> oppoEntities = convert(oppoRows, toIgnore, cascade);

            // Each pair is used once: it is added under its host and then removed, so later hosts
            // scan fewer pairs.
            for (final Integer id : hostIds) {
                final Set<T> oppoEns = oppoEntityMap.get(id);
                final Iterator<Map.Entry<Integer, Integer>> it = relationIds.iterator();
                while (it.hasNext()) {
                    final Map.Entry<Integer, Integer> rIdEntry = it.next();
                    if (id.equals(rIdEntry.getKey())) {
                        oppoEns.add(oppoEntities.get(rIdEntry.getValue()));
                        it.remove();
                    }

                }
            }
            return oppoEntityMap;
        }

        /**
         * Inserts new entities of one table mapping and what they refer to. dupChecked tells
         * whether the caller already dropped stored entities; when false, those found in the
         * database or among ids inserted earlier in this run are taken out and, if needEdit is
         * set, edited instead. The others are split by the tables of their inheritance chain and
         * inserted parent table first.
         */
        private static <T extends Entity, E extends Entity> void add(boolean dupChecked, OpenHelper.Orm orm, Set<E> entities,
                                                                     Map.Entry<String, Map<T, Integer>> extraKey,
                                                                     Boolean cascade, Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap,
                                                                     Map<OpenHelper.Orm, Set<Integer>> tempAdd, boolean needEdit,
                                                                     Map<OpenHelper.Orm, Set<Integer>> editIgnored, Map<OpenHelper.Orm, Set<Integer>> edIgnRm) {

            // entities.remove(null) changes the caller's set.
            if (entities == null || entities.isEmpty() || (entities.remove(null) && entities.isEmpty())) {
                return;
            }

            Set<E> toEdit = null;
            if (!dupChecked) {
                // Temporary ids in tempIdMap count here, and tempAdd adds the ids this run has
                // already inserted for this mapping.
                final Set<Integer> dupIds = checkDupIds(orm, entities, tempIdMap, tempAdd, false);
                for (final Iterator<E> it = entities.iterator(); it.hasNext(); ) {
                    final E next = it.next();
                    // An entity without an id is matched by its temporary id, if it has one.
                    final Integer _id = next.getId() == null ? tempIdMap.get(next) : next.getId();
                    if (dupIds.contains(_id)) {
                        // Without needEdit a stored entity is simply left out; the edit paths pass
                        // true so that changes to it are written as well.
                        if (needEdit) {
                            if (toEdit == null) {
                                toEdit = new HashSet<>();
                            }
                            toEdit.add(next);
                        }
                        it.remove();
                    }
                }
            }

            // Recorded before any insert, so a cascade that comes back to one of these entities
            // sees it as already handled.
            asPermanent.addAll(entities);
            final List<OpenHelper.Orm> ormChain = new ArrayList<>();
            final Map<OpenHelper.Orm, Set<E>> entityMap = new HashMap<>();
            // Each entity is listed under every table of its chain, and the chain lists parents
            // first. A subclass entity and a base entity give chain [base, sub], with base holding
            // both and sub holding one.
            entityMapGrouping(ormChain, entityMap, entities);
            for (final OpenHelper.Orm _orm : ormChain) {
                final Set<E> ens = entityMap.get(_orm);
                // extraKeyOrm is this call's mapping, so an extra key is written only into the
                // table that add was called for.
                addBatch(_orm, ens, orm, extraKey, cascade, asPermanent, tempIdMap, tempAdd, needEdit, editIgnored, edIgnRm);
            }

            // The stored duplicates are grouped again by table, and each group is filtered by
            // editIgnored before it is edited.
            if (toEdit != null) {
                // The duplicates are grouped afresh, and each mapping edits its own group.
                ormChain.clear();
                entityMap.clear();
                entityMapGrouping(ormChain, entityMap, toEdit);
                for (final OpenHelper.Orm _orm : ormChain) {
                    final Set<E> ens = entityMap.get(_orm);
                    ignoredShrink(_orm, ens, editIgnored, null);
                    edit(_orm, ens, editIgnored, edIgnRm, orm, extraKey, cascade, asPermanent, tempIdMap);
                }
            }
        }

        /**
         * Inserts one table's rows for a batch. With cascading on, it first inserts the
         * many-to-one targets not yet handled, so their ids exist, then writes this table's rows
         * in one insertBatch statement. Last, it inserts many-to-many and one-to-one partners with
         * their relation rows, and one-to-many children with their key column set.
         */
        private static <T extends Entity, E extends Entity> void addBatch(
                OpenHelper.Orm orm, Set<E> entities, OpenHelper.Orm extraKeyOrm,
                Map.Entry<String, Map<T, Integer>> extraKey,
                Boolean cascade, Set<Entity> asPermanent,
                Map<Entity, Integer> tempIdMap,
                Map<OpenHelper.Orm, Set<Integer>> tempAdd,
                boolean needEdit, Map<OpenHelper.Orm, Set<Integer>> editIgnored,
                Map<OpenHelper.Orm, Set<Integer>> edIgnRm
                ) {
            if ((entities == null || entities.isEmpty())
                    || entities.remove(null) && entities.isEmpty()) {
                return;
            }

            // Only simple mode turns relations off here.
            boolean _cascade = (cascade != Boolean.FALSE);

            Map<OpenHelper.Orm, Set<T>> m2oToAddNoKey = null;
            Map<OpenHelper.Orm, Set<T>> o2mToAddWithKey = null;
            Map<OpenHelper.Orm, Set<T>> m2mToAddNoKey = null;

            Map<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> m2mRelationIds = null;
            List<String> m2mSqls = null;

            // Per child table mapping, the key column to fill and the parent id for each child,
            // handed to the child's add as its extraKey.
            Map<OpenHelper.Orm, Map.Entry<String, Map<T, Integer>>> extraKeys = null;

            // Gathers the many-to-one targets of every entity, grouped by the target's table
            // mapping.
            if (_cascade) {
                for (E entity : entities) {
                    try {
                        for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                            Class<? extends Annotation> mt = fm
                                    .getMappingType();

                            if (mt == ManyToOne.class) {
                                Object value = fm.getGetter().invoke(entity);

                                if (value != null) {
                                    T oppoEntity = (T) value;
                                    OpenHelper.Orm oppOrm = OpenHelper
                                            .getOrm(fm.getRelatedEntityClass());

                                    if (m2oToAddNoKey == null) {
                                        m2oToAddNoKey = new HashMap<OpenHelper.Orm, Set<T>>();
                                    }

                                    Set<T> oppoSet = m2oToAddNoKey.get(oppOrm);
                                    if (oppoSet == null) {
                                        oppoSet = new HashSet<T>();
                                        m2oToAddNoKey.put(oppOrm, oppoSet);
                                    }

                                    // An entity already taken into this run is not added
                                    // separately: its own row covers it, and a target that refers
                                    // back to an entity being added ends the recursion. A
                                    // self-reference is one such case.
                                    if (!asPermanent.contains(oppoEntity)) {
                                        oppoSet.add(oppoEntity);
                                    }
                                }
                            }
                        }
                    } catch (ReflectiveOperationException e) {
                        rollback();
                        throw new DaoException(e.getLocalizedMessage());
                    }
                }
            }

            // The targets are inserted before this table, so their ids, real or temporary, are
            // known when key columns are filled below. dupChecked false lets add skip targets
            // already stored, or edit them when needEdit is set.
            if (m2oToAddNoKey != null) {
                for (Map.Entry<OpenHelper.Orm, Set<T>> toAddEntry : m2oToAddNoKey
                        .entrySet()) {
                    OpenHelper.Orm oppOrm = toAddEntry.getKey();
                    Set<T> oppoEns = toAddEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, editIgnored, null);

                    // The nested cascade flag is true only in full mode, so in normal mode the
                    // targets' own relations are not followed.
                    add(false, oppOrm,
                        oppoEns,
                        null, (_cascade && cascade != null),
                        asPermanent, tempIdMap, tempAdd, needEdit,
                        editIgnored, edIgnRm);
                }
            }

            // A copy, so dropping ignored entities does not change the set the caller grouped.
            entities = new HashSet<E>(entities);
            // Entities recorded in editIgnored for this table were already written in this run.
            ignoredShrink(orm, entities, editIgnored, null);
            if (entities.isEmpty()) {
                return;
            }

            StringBuilder sql = new StringBuilder("insert").append(" into ")
                    .append(OpenHelper.dbType.quote(orm.getTableName())).append(" (");

            List<String> colNames = new ArrayList<String>();

            // The id column comes first, and the value rows below must follow exactly the column
            // order built here.
            sql.append(OpenHelper.dbType.quote("id"));
            colNames.add("id");
            //需要注意的匹配顺序
            for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                Class<? extends Annotation> mt = fm.getMappingType();

                // Plain columns and many-to-one key columns are listed in field-mapping order;
                // other relations have no column in this table.
                if (mt == Column.class) {
                    sql.append(", ").append(OpenHelper.dbType.quote(fm.getColumnName()));
                    colNames.add(fm.getColumnName());
                } else if (mt == ManyToOne.class) {
                    // The same test appears again when rows are built. A key column that extraKey
                    // names is left out here and appended at the end, taking its value from
                    // extraKey's map.
                    if (!(extraKey != null && extraKey.getKey().equals(fm.getKeyColumn()))) {
                        sql.append(", ").append(OpenHelper.dbType.quote(fm.getKeyColumn()));
                        colNames.add(fm.getKeyColumn());
                    }
                }
            }

            // The extra key column goes last, and only into the table that add was called for.
            if (extraKey != null && orm.equals(extraKeyOrm)) {
                sql.append(", ").append(OpenHelper.dbType.quote(extraKey.getKey()));
                colNames.add(extraKey.getKey());
            }

            sql.append(") ");

            // Row 0 of the matrix holds the column names; rows 1 to n hold one entity each.
            Serializable[][] values = new Serializable[entities.size() + 1][];
            values[0] = colNames.toArray(new String[0]);

            // New ids continue from the larger of the table's current max id and the highest id in
            // the batch. For ids {null, 5, null} and a stored max of 9, getNewId gives 10, so the
            // two new entities get 10 and 11.
            boolean needNewId = false;
            int maxId = 0;
            for (E entity : entities) {
                Integer _id = (entity.getId() != null) ? entity.getId() : tempIdMap.get(entity);

                if (_id == null) {
                    needNewId = true;
                } else {
                    maxId = (_id > maxId ? _id : maxId);
                }
            }
            // Parent tables run first, so entities reaching a child table already have temporary
            // ids in tempIdMap and draw no new ones here.
            int newId = needNewId ? getNewId(orm, maxId) : 0;

            // Many-to-one cells are filled after the loop; these lists hold each target entity and
            // its (row, column) cell.
            List<T> m2oToSetId = new ArrayList<T>();
            List<int[]> m2oIdPos = new ArrayList<int[]>();
            int m2oIdIndex = 0;

            // Many-to-many partners are remembered by index in this list, because their ids may
            // not exist until their own add runs.
            List<T> m2mToSetId = new ArrayList<T>();
            int m2mIdPos = 0;

            // A local map is made when none was given; it is passed on to the adds further down
            // this call.
            if (tempAdd == null) {
                tempAdd = new HashMap<OpenHelper.Orm, Set<Integer>>();
            }

            int row = 1;
            for (E entity : entities) {
                values[row] = new Serializable[values[0].length];

                int col = 0;

                if (needNewId && entity.getId() == null) {
                    tempIdMap.put(entity, newId++);
                }
                Integer tempId = entity.getId() == null ? tempIdMap.get(entity) : entity.getId();
                values[row][col++] = tempId;

                // The id is recorded under this table mapping, so checkDupIds later in the same
                // run treats it as already stored.
                Set<Integer> tempAddIds = tempAdd.get(orm);
                if (tempAddIds == null) {
                    tempAddIds = new HashSet<Integer>();
                    tempAdd.put(orm, tempAddIds);
                }

                tempAddIds.add(tempId);

                try {
                    //需要注意的匹配顺序
                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                        Class<? extends Annotation> mt = fm.getMappingType();

                        // A null in a not-null mapping rolls back and throws before any insert of
                        // this batch.
                        if (mt == Column.class) {
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                values[row][col++] = (Serializable) value;
                            } else {
                                if (!fm.isNotNull()) {
                                    values[row][col++] = null;
                                } else {
                                    rollback();
                                    throw new DaoException("Field "
                                            + orm.getEntityClass()
                                                    .getSimpleName() + "."
                                            + fm.getFieldName()
                                            + " cannot be null!");

                                }
                            }
                        } else if (mt == ManyToOne.class) {
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                T oppoEntity = (T) value;
                                // Same test as in the header loop, so the key column given by
                                // extraKey gets no cell here.
                                if (!(extraKey != null && extraKey.getKey().equals(fm.getKeyColumn()))) {

                                    m2oToSetId.add(oppoEntity);
                                    m2oIdPos.add(new int[] { row, col++ });
                                    m2oIdIndex++;
                                }
                            } else {
                                if (!fm.isNotNull()) {
                                    if (!(extraKey != null && extraKey.getKey().equals(fm.getKeyColumn()))) {
                                        values[row][col++] = null;
                                    }
                                } else {
                                    rollback();
                                    throw new DaoException("Field "
                                            + orm.getEntityClass()
                                                    .getSimpleName() + "."
                                            + fm.getFieldName()
                                            + " cannot be null!");
                                }
                            }
                        }
                    }

                    // The value is the parent id the parent's addBatch set for this entity, or
                    // null if the map has none.
                    if (extraKey != null && orm.equals(extraKeyOrm)) {
                        values[row][col++] = extraKey.getValue().get(entity);
                    }
                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }

                row++;
            }

            // The targets were inserted above, so each now has a real or temporary id to put in
            // its cell.
            for (int i = 0; i < m2oIdIndex; i++) {
                int[] pos = m2oIdPos.get(i);
                T oppoEn = m2oToSetId.get(i);
                Integer tempId = oppoEn.getId() == null ? tempIdMap.get(oppoEn) : oppoEn.getId();
                values[pos[0]][pos[1]] = tempId;
            }

            // For MySQL, no field mappings are passed to insertBatch.
            dmlExe(OpenHelper.dbType.insertBatch(sql, values, (OpenHelper.dbType == DbType.MYSQL ? null : orm.getFieldMappings())));

            // These relations are gathered after the insert because their rows refer to this
            // entity's id.
            if (_cascade) {
                for (E entity : entities) {
                    try {
                        Integer tempId = entity.getId() == null ? tempIdMap.get(entity)
                                : entity.getId();

                        //需要注意的匹配顺序
                        for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                            Class<? extends Annotation> mt = fm
                                    .getMappingType();
                            if (mt == OneToMany.class) {
                                OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm
                                        .getFromEntityClass());
                                // An empty key column on the one-to-many mapping means the key is
                                // named on the many-to-one mapping that points back.
                                String key = fm.getKeyColumn().isEmpty() ? fm
                                        .getRelated().getKeyColumn() : fm
                                        .getKeyColumn();

                                Object value = fm.getGetter().invoke(entity);

                                if (value != null) {
                                    // Children already handled in this run are dropped from the
                                    // copy; the entity's own set stays whole.
                                    Set<T> oppoValue = new HashSet<T>((Set<T>) value);
                                    // Entities in asPermanent are dropped from a copy of the set
                                    // the getter returned, which stays whole, and are not
                                    // cascaded.
                                    oppoValue.removeAll(asPermanent);

                                    if (o2mToAddWithKey == null) {
                                        o2mToAddWithKey = new HashMap<OpenHelper.Orm, Set<T>>();
                                    }

                                    Set<T> oppoSet = o2mToAddWithKey
                                            .get(oppOrm);
                                    if (oppoSet == null) {
                                        oppoSet = new HashSet<T>();
                                        o2mToAddWithKey.put(oppOrm, oppoSet);
                                    }

                                    oppoSet.addAll(oppoValue);

                                    OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                    if (rfm != null) {
                                        Method setter = rfm.getSetter();

                                        for (T oe : oppoValue) {
                                            setter.invoke(oe, entity);
                                        }
                                    }

                                    // One entry per child table mapping, holding the key column
                                    // and the parent id for each child.
                                    if (extraKeys == null) {
                                        extraKeys = new HashMap<OpenHelper.Orm, Map.Entry<String, Map<T, Integer>>>();
                                    }

                                    Map.Entry<String, Map<T, Integer>> ek = extraKeys
                                            .get(oppOrm);

                                    if (ek == null) {
                                        extraKeyOrm = oppOrm;
                                        Map<T, Integer> ekMap = new HashMap<T, Integer>();
                                        ek = new AbstractMap.SimpleEntry<String, Map<T, Integer>>(
                                                key, ekMap);
                                        extraKeys.put(oppOrm, ek);
                                    }
                                    Map<T, Integer> ekMap = ek.getValue();

                                    for (T oe : oppoValue) {
                                        ekMap.put(oe, tempId);
                                    }
                                }
                            } else if (mt == ManyToMany.class || mt == OneToOne.class) {
                                OpenHelper.Orm oppOrm = OpenHelper.getOrm(
                                        fm.getRelatedEntityClass());

                                Object value = fm.getGetter().invoke(entity);
                                if (value != null) {
                                    Set<T> oppoValue;
                                    // A one-to-one value is a single entity and is wrapped in a
                                    // set so both kinds share one path.
                                    if (value instanceof Set) {
                                        oppoValue = new HashSet<T>((Set<T>) value);
                                    } else {
                                        oppoValue = new HashSet<T>();
                                        oppoValue.add((T) value);
                                    }
                                    // Partners already handled in this run are dropped, so no
                                    // relation row is written for them in this call.
                                    oppoValue.removeAll(asPermanent);

                                    if (m2mToAddNoKey == null) {
                                        m2mToAddNoKey = new HashMap<OpenHelper.Orm, Set<T>>();
                                    }

                                    Set<T> oppoSet = m2mToAddNoKey
                                            .get(oppOrm);
                                    if (oppoSet == null) {
                                        oppoSet = new HashSet<T>();
                                        m2mToAddNoKey.put(oppOrm, oppoSet);
                                    }

                                    oppoSet.addAll(oppoValue);

                                    if (m2mRelationIds == null) {
                                        m2mRelationIds = new HashMap<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>>();
                                    }
                                    Set<Map.Entry<Integer, Integer>> rIds = m2mRelationIds
                                            .get(fm);
                                    if (rIds == null) {
                                        rIds = new HashSet<Map.Entry<Integer, Integer>>();
                                        m2mRelationIds.put(fm, rIds);
                                    }

                                    if (!oppoValue.isEmpty()) {
                                        for (T oppoEntity : oppoValue) {
                                            if (!asPermanent.contains(oppoEntity)) {
                                                // The pair holds this entity's id and the partner's
                                                // index in m2mToSetId, since the partner may still
                                                // lack an id.
                                                rIds.add(new AbstractMap.SimpleEntry<Integer, Integer>(
                                                        tempId, m2mIdPos)
                                                        );
                                                m2mToSetId.add(oppoEntity);
                                                m2mIdPos++;
                                            }
                                        }
                                    }

                                    if (mt == OneToOne.class) {
                                        OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                        if (rfm != null) {
                                            java.lang.reflect.Method setter = rfm
                                                    .getSetter();

                                            for (T oe : oppoValue) {
                                                setter.invoke(oe, entity);
                                            }
                                        }
                                    }
                                } else {
                                    // A null one-to-one in a not-null mapping rolls back and
                                    // throws.
                                    if (mt == OneToOne.class && fm.isNotNull()) {
                                        rollback();
                                        throw new DaoException("Field "
                                                + orm.getEntityClass()
                                                        .getSimpleName() + "."
                                                + fm.getFieldName()
                                                + " cannot be null!");
                                    }
                                }
                            }
                        }
                    } catch (ReflectiveOperationException e) {
                        rollback();
                        throw new DaoException(e.getLocalizedMessage());
                    }
                }
            }

            // Inserted ids are added to editIgnored for this table, so later edits in the same run
            // skip these rows.
            if (editIgnored != null) {
                Set<Integer> ignoredIds = editIgnored.get(orm);
                if (ignoredIds == null) {
                    ignoredIds = new HashSet<Integer>();
                    editIgnored.put(orm, ignoredIds);
                }

                for (E en : entities) {
                    ignoredIds.add(en.getId() == null ? tempIdMap.get(en) : en.getId());
                }
            }

            if (_cascade) {

                // Partners are inserted before the relation rows so their ids exist.
                if (m2mToAddNoKey != null) {
                    for (Map.Entry<OpenHelper.Orm, Set<T>> toAddEntry : m2mToAddNoKey
                            .entrySet()) {
                        OpenHelper.Orm oppOrm = toAddEntry.getKey();
                        Set<T> oppoEns = toAddEntry.getValue();

                        add(false, oppOrm,
                            oppoEns,
                            null, (_cascade && cascade != null),
                            asPermanent, tempIdMap, tempAdd, needEdit,
                            editIgnored, edIgnRm);
                    }
                }

                // Tests m2mToAddNoKey, but both maps are created in the same branch, so
                // m2mRelationIds is present too.
                if (m2mToAddNoKey != null) {
                    for (Map.Entry<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> rIdEntry : m2mRelationIds
                            .entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = rIdEntry.getKey();

                        Set<Map.Entry<Integer, Integer>> idPares = rIdEntry
                                .getValue();

                        Set<Map.Entry<Integer, Integer>> _realPares = new HashSet<Map.Entry<Integer,Integer>>();
                        for (Map.Entry<Integer, Integer> pareEntry : idPares) {
                            // The stored index leads back to the partner, whose id is now known.
                            T oppo = m2mToSetId.get(pareEntry.getValue());

                            Integer _key = pareEntry.getKey();
                            Integer _value = oppo.getId() == null ? tempIdMap.get(oppo) : oppo.getId();
                            Map.Entry<Integer, Integer> _realPare = new AbstractMap.SimpleEntry<Integer, Integer>(_key, _value);
                            _realPares.add(_realPare);
                        }

                        // Relation rows are deleted first for every one-to-one mapping, and for
                        // many-to-many when called from an edit path; the and binds before the or.
                        if (fm.getMappingType() == OneToOne.class && !_realPares.isEmpty() || needEdit && !_realPares.isEmpty()) {

                            StringBuilder o2oClean;

                            // For one-to-one, any row naming either side is deleted, so each side
                            // keeps a single partner. For pairs {(1, 7)} the text is: delete from
                            // "<relation>" where "<key>" in (1) or "<relation key>" in (7).
                            if (fm.getMappingType() == OneToOne.class) {
                                o2oClean =  new StringBuilder("delete");
                                o2oClean.append(" from ").append(OpenHelper.dbType.quote(fm.getRelationTable())).append(" where ").append(OpenHelper.dbType.quote(fm.getKeyColumn()))
                                        .append(" in (");
                                for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
                                    o2oClean.append(pareEntry.getKey()).append(", ");
                                }
                                o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(") or ").append(OpenHelper.dbType.quote(fm.getRelationKeyColumn()))
                                        .append(" in (");

                                for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
                                    o2oClean.append(pareEntry.getValue()).append(", ");
                                }
                                o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(")");
                            } else {
                                // For many-to-many, only rows matching the exact pairs are
                                // deleted, so the insert below does not write them twice.
                                o2oClean =  new StringBuilder("delete");
                                o2oClean.append(" from ").append(OpenHelper.dbType.quote(fm.getRelationTable())).append(" where ");
                                for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
                                    o2oClean.append(OpenHelper.dbType.quote(fm.getKeyColumn())).append("=").append(pareEntry.getKey())
                                            .append(" and ").append(OpenHelper.dbType.quote(fm.getRelationKeyColumn()))
                                            .append("=").append(pareEntry.getValue()).append(" or ");
                                }
                                // Cuts the trailing " or " left by the loop.
                                o2oClean.delete(o2oClean.lastIndexOf(" or"), o2oClean.length());
                            }

                            dmlExe(new Stmt(o2oClean));
                        }

                        if (m2mSqls == null) {
                            m2mSqls = new ArrayList<String>();
                        }
                        if (!_realPares.isEmpty()) {
                            String[] cols = new String[] {fm.getKeyColumn(), fm.getRelationKeyColumn()};
                            Integer[][] _values = new Integer[_realPares.size()][2];
                            int _row = 0;
                            for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
                                _values[_row][0] = pareEntry.getKey();
                                _values[_row++][1] = pareEntry.getValue();
                            }

                            String m2mSql = OpenHelper.dbType
                                    .insertBatch(fm.getRelationTable(), cols, _values);
                            m2mSqls.add(m2mSql);
                        }
                    }
                }

                // Relation inserts run after all the deletes above.
                if (m2mSqls != null) {
                    for (String m2mSql : m2mSqls) {
                        dmlExe(new Stmt(m2mSql));
                    }
                }

                // Children come last so the parent row exists; ek carries the parent id written
                // into each child's key column.
                if (o2mToAddWithKey != null) {
                    for (Map.Entry<OpenHelper.Orm, Set<T>> toAddEntry : o2mToAddWithKey
                            .entrySet()) {
                        OpenHelper.Orm oppOrm = toAddEntry.getKey();
                        Set<T> oppoEns = toAddEntry.getValue();
                        ignoredShrink(oppOrm, oppoEns, editIgnored, null);

                        Map.Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);

                        add(false, oppOrm,
                            oppoEns,
                            ek, (_cascade && cascade != null),
                            asPermanent, tempIdMap, tempAdd, needEdit,
                            editIgnored, edIgnRm);
                    }
                }
            }
        }

        /**
         * Deletes rows in two modes. With keyName null, the entities are deleted by id from every
         * table of their classes' chains, child tables first. With a key name, rows whose key
         * column holds one of keyValues are deleted; if the mapping has a parent or subclasses,
         * their ids are first looked up across the whole chain so the rows of every level go too.
         */
        private static <E extends Entity> void remove(Orm orm, Set<E> entities, String keyName, Set<Integer> keyValues,
                        Set<FieldMapping> ignored, List<Entity> toDetach, Map<Orm, Set<Integer>> editIgnored){
            // Runs when there are non-null entities or a key name; the and binds before the or.
            if(entities != null && !entities.isEmpty() && (!entities.remove(null) || !entities.isEmpty()) || keyName != null){
                //长链上按辈分排序，对孩子倒序才可能删干净
                List<Orm> longChain = new ArrayList<>();
                List<Orm> tempChain = new ArrayList<>();

                if(keyName == null){
                    for(E en : entities){
                        // The real class of each entity decides which tables hold its rows.
                        Orm realOrm = OpenHelper.getOrm(en.getClass());
                        List<Orm> superChain = realOrm.getSuperChain();
                        tempChain.clear();
                        tempChain.addAll(superChain);
                        tempChain.removeAll(longChain);
                        longChain.addAll(tempChain);
                    }
                    for(int i = longChain.size() - 1; i >= 0; i--){
                        Orm _orm = longChain.get(i);
                        // Each table gets the whole entity set; removeBatch reads relation values
                        // only from entities of a matching class.
                        removeBatch(_orm, entities, null, null, null, ignored, toDetach, editIgnored);
                    }
                    return;
                }

                List<Map.Entry<Orm, ResultList.Row>> idRows = null;
                // keyValues must be non-null whenever keyName is given; an empty set skips the
                // lookup.
                if((orm.getSuperOrm() != null || orm.getSubOrms() != null) && !keyValues.isEmpty()){
                    //找所有相关的id
                    List<List<Orm>> rootChains = orm.getRootChains();
                    List<Orm> allChain = new ArrayList<>();
                    for(List<Orm> rootChain : rootChains){
                        tempChain.clear();
                        tempChain.addAll(rootChain);
                        tempChain.removeAll(allChain);
                        allChain.addAll(tempChain);
                    }
                    StringBuilder selectIds = new StringBuilder(),
                            where = new StringBuilder(OpenHelper.dbType.quote(orm.getTableName())).append(".")
                                    .append(OpenHelper.dbType.quote(keyName)).append(" in (");

                    for(Orm _orm : allChain){
                        selectIds.append(OpenHelper.dbType.quote(_orm.getTableName())).append(".")
                                .append(OpenHelper.dbType.quote("id")).append(", ");
                    }
                    selectIds.delete(selectIds.lastIndexOf(","), selectIds.length());
                    for(Integer kv : keyValues){
                        where.append(kv).append(", ");
                    }
                    where.delete(where.lastIndexOf(","), where.length()).append(")");
                    // Selects only id columns, one per chain table, and passes show false so this
                    // lookup is not logged.
                    idRows = findRows(orm, selectIds.toString(), new Stmt(where), false);
                }
                if(idRows != null){
                    Map<Orm, Set<Integer>> idMap = new HashMap<>();
                    for(Map.Entry<Orm, ResultList.Row> ormEntry : idRows){
                        Orm realOrm = ormEntry.getKey();
                        List<Orm> superChain = realOrm.getSuperChain();
                        tempChain.clear();
                        tempChain.addAll(superChain);
                        tempChain.removeAll(longChain);
                        longChain.addAll(tempChain);

                        // A row of a class has rows under the same id in every table of its chain,
                        // so its id is added to each of those tables' sets.
                        for(Orm _super : superChain){
                            Set<Integer> ormIds = idMap.get(_super);
                            if(ormIds == null){
                                ormIds = new HashSet<>();
                                idMap.put(_super, ormIds);
                            }
                            ResultList.Row ormRow = ormEntry.getValue();
                            ormIds.add(ormRow.getInt("id"));
                        }
                    }

                    for(int i = longChain.size() - 1; i >= 0; i--){
                        Orm _orm = longChain.get(i);
                        // This mapping's own table is cleared by the key column, and every other
                        // table by the ids found for it.
                        if(orm.equals(_orm)) removeBatch(_orm, entities, keyName, keyValues,
                                idMap.get(_orm), ignored, toDetach, editIgnored);
                        else removeBatch(_orm, entities, "id", null,
                                idMap.get(_orm), ignored, toDetach, editIgnored);
                    }
                    return;
                }

                // Without inheritance the rows go in one call; for the id key, the key values are
                // passed as the ids themselves.
                if("id".equalsIgnoreCase(keyName))
                    removeBatch(orm, entities, keyName, null,
                            keyValues, ignored, toDetach, editIgnored);
                else removeBatch(orm, entities, keyName, keyValues, null, ignored, toDetach, editIgnored);
            }
        }

        /**
         * Deletes one table's rows after clearing the relations declared on it. One-to-many
         * children are deleted recursively when their back-reference is missing or not-null, and
         * have their key set to null otherwise. Relation-table rows of many-to-many and one-to-one
         * mappings are deleted, and the table's own rows go last.
         */
        private static <T extends Entity, E extends Entity> void removeBatch(Orm orm, Set<E> entities,
                            String keyName, Set<Integer> keyValues, Set<Integer> ids,
                            Set<FieldMapping> ignored, List<Entity> toDetach, Map<Orm, Set<Integer>> editIgnored){
            List<Map.Entry<Orm, String>> o2mToRemoveKey = null;
            Set<T> o2mToRemoveOppoValues = null;
            List<Map.Entry<Orm, String>> o2mToSetNullKey = null;
            List<Map.Entry<String, String>> m2mToRemoveKey = null;
            Set<Integer> oppoKeys = null;
            StringBuilder keySql = null;
            // When ids are known and a map is given, the removed ids are recorded so the edit
            // paths skip those rows.
            if(ids != null && editIgnored != null){
                Set<Integer> ignIds = editIgnored.get(orm);
                if(ignIds == null) {
                    ignIds = new HashSet<>();
                    editIgnored.put(orm, ignIds);
                }
                ignIds.addAll(ids);
            }

            // No key value matches no row, so the ids are known to be none.
            if(keyName != null && ids == null && keyValues.isEmpty()) ids = new HashSet<>();
            // When rows are chosen by a key other than id and their ids are unknown, this query
            // finds them; it runs only if some relation needs the ids.
            if(keyName != null && !"id".equalsIgnoreCase(keyName) && ids == null){
                keySql = new StringBuilder("select ").append(OpenHelper.dbType.quote("id")).append(" from ")
                        .append(OpenHelper.dbType.quote(orm.getTableName()));
                keySql.append(" where ").append(OpenHelper.dbType.quote(keyName)).append(" in (");
                for(Integer kv : keyValues){
                    keySql.append(kv).append(", ");
                }
                keySql.delete(keySql.lastIndexOf(","), keySql.length()).append(")");
            }

            try {
                for(FieldMapping fm : orm.getFieldMappings()){
                    // Mappings in ignored are left alone.
                    if(ignored != null && ignored.contains(fm))
                        continue;
                    Class<? extends Annotation> mt = fm.getMappingType();
                    if(mt == Column.class || mt == ManyToOne.class)
                        continue;
                    String oppoKeyName = fm.getKeyColumn().isEmpty() ? fm.getRelated().getKeyColumn() : fm.getKeyColumn();

                    if(mt == OneToMany.class){
                        @SuppressWarnings("unchecked")
                        Orm oppOrm = OpenHelper.getOrm((Class<T>) fm.getFromEntityClass());
                        FieldMapping rfm = fm.getRelated();
                        //一次一对多只会指向一个对象列表
                        Set<T> oppoValues = new HashSet<>();
                        if(entities != null){
                            for(E en : entities){
                                // Only entities of this table's class or a subclass have the
                                // getter, so others are skipped.
                                if(orm.getEntityClass().isAssignableFrom(en.getClass())){
                                    @SuppressWarnings("unchecked")
                                    Object oppoValue = fm.getGetter().invoke(en);
                                    if(oppoValue != null)
                                        oppoValues.addAll((Set<T>)oppoValue);
                                }
                            }
                        }
                        if(o2mToRemoveOppoValues == null)
                            o2mToRemoveOppoValues = new HashSet<>();
                        o2mToRemoveOppoValues.addAll(oppoValues);
                        Map.Entry<Orm, String> key = new AbstractMap.SimpleEntry<>(oppOrm, oppoKeyName);
                        // A child that cannot keep a null back-reference has to be deleted with
                        // its parent.
                        if(rfm == null || rfm.isNotNull()){
                            if(o2mToRemoveKey == null)
                                o2mToRemoveKey = new ArrayList<>();
                            if(toDetach == null)
                                toDetach = new ArrayList<>();
                            toDetach.addAll(oppoValues);
                            o2mToRemoveKey.add(key);
                        }
                        else{
                            if(o2mToSetNullKey == null)
                                o2mToSetNullKey = new ArrayList<>();
                            o2mToSetNullKey.add(key);
                        }

                        // The ids of the rows being removed, computed once and shared by every
                        // relation of this table.
                        if(oppoKeys == null){
                            oppoKeys = new HashSet<>();
                            if(keyName == null){
                                for(E en : entities)
                                    oppoKeys.add(en.getId());
                            }
                            else if(ids != null) oppoKeys.addAll(ids);
                            else{
                                ResultList keyRows = Dao.reqExe(new Stmt(keySql), false);
                                for(ResultList.Row row : keyRows){
                                    oppoKeys.add(row.getInt(0));
                                }
                            }
                        }
                    }
                    else if(mt == ManyToMany.class || mt == OneToOne.class){
                        if(m2mToRemoveKey == null)
                            m2mToRemoveKey = new ArrayList<>();
                        m2mToRemoveKey.add(new AbstractMap.SimpleEntry<>(fm.getRelationTable(), fm.getKeyColumn()));

                        if(oppoKeys == null){
                            oppoKeys = new HashSet<>();
                            if(keyName == null){
                                for(E entity : entities)
                                    oppoKeys.add(entity.getId());
                            }
                            else if(ids != null) oppoKeys.addAll(ids);
                            else{
                                ResultList keyRows = Dao.reqExe(new Stmt(keySql), false);
                                for(ResultList.Row row : keyRows){
                                    oppoKeys.add(row.getInt(0));
                                }
                            }
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                Dao.rollback();
                throw new DaoException(e.getLocalizedMessage());
            }
            //处理一对多关联删除
            if(o2mToRemoveKey != null){
                for(Map.Entry<Orm, String> keyEntry : o2mToRemoveKey){
                    Orm oppOrm = keyEntry.getKey();
                    String oppoKeyName = keyEntry.getValue();
                    // Each deleting mapping gets the children of all one-to-many mappings gathered
                    // above, and deletes by its key column with these ids.
                    remove(oppOrm, o2mToRemoveOppoValues, oppoKeyName, oppoKeys, ignored, toDetach, editIgnored);
                }
            }

            //处理一对多设null
            if(o2mToSetNullKey != null && !oppoKeys.isEmpty()){
                // Children that may lose their parent keep their rows, with the key set to null.
                for(Map.Entry<Orm, String> keyEntry : o2mToSetNullKey) {
                    Orm oppOrm = keyEntry.getKey();
                    String oppoKeyName = keyEntry.getValue();
                    StringBuilder sql = new StringBuilder("update ")
                        .append(OpenHelper.dbType.quote(oppOrm.getTableName()))
                        .append(" set ")
                        .append(OpenHelper.dbType.quote(oppoKeyName)).append("=null where ")
                        .append(OpenHelper.dbType.quote(oppoKeyName))
                        .append(" in (");
                    for (Integer id : oppoKeys)
                        sql.append(id).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length()).append(")");
                    Dao.dmlExe(new Stmt(sql));
                }
            }

            //处理多对多
            if(m2mToRemoveKey != null && !oppoKeys.isEmpty()){
                // The relation rows of these rows' ids are deleted by their key column.
                for(Map.Entry<String, String> keyEntry : m2mToRemoveKey){
                    String refTable = keyEntry.getKey();
                    String refKeyName = keyEntry.getValue();
                    StringBuilder sql = new StringBuilder("delete from ")
                        .append(OpenHelper.dbType.quote(refTable)).append(" where ")
                        .append(OpenHelper.dbType.quote(refKeyName)).append(" in (");
                    for(Integer id : oppoKeys)
                        sql.append(id).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length()).append(")");
                    Dao.dmlExe(new Stmt(sql));
                }
            }

            StringBuilder sql = new StringBuilder("delete from ")
                    .append(OpenHelper.dbType.quote(orm.getTableName())).append(" where ");
            boolean needSql = true;
            // By entity ids: "=" for one entity, "in (...)" for several, and no statement for
            // none.
            if(keyName == null){
                sql.append(OpenHelper.dbType.quote("id"));
                if(entities.size() == 1)
                    sql.append("=").append(entities.iterator().next().getId());
                else {
                    needSql = !entities.isEmpty();
                    if(needSql) {
                        sql.append(" in (");
                        for (E en : entities)
                            sql.append(en.getId()).append(", ");
                        sql.delete(sql.lastIndexOf(","), sql.length());
                        sql.append(")");
                    }
                }
            }
            else{
                Set<Integer> keyOrIds;
                if("id".equalsIgnoreCase(keyName)) {
                    if(ids == null){
                        ResultList keyRows = Dao.reqExe(new Stmt(keySql), false);
                        ids = new HashSet<>();
                        for(ResultList.Row row : keyRows){
                            ids.add(row.getInt(0));
                        }
                    }
                    // For the id key the ids found above are used; for other keys, the key values.
                    keyOrIds = ids;
                }
                else keyOrIds = keyValues;

                sql.append(OpenHelper.dbType.quote(keyName));
                // A single value gives "=", several give "in (...)", and none skips the statement.
                if(keyOrIds.size() == 1)
                    sql.append("=").append(keyOrIds.iterator().next());
                else {
                    needSql = !keyOrIds.isEmpty();
                    if(needSql) {
                        sql.append(" in (");
                        for (Integer kv : keyOrIds)
                            sql.append(kv).append(", ");
                        sql.delete(sql.lastIndexOf(","), sql.length());
                        sql.append(")");
                    }
                }
            }

            if(needSql) Dao.dmlExe(new Stmt(sql));
        }
        //效果：给定orm所对应的实体需要编辑。
        @SuppressWarnings("unchecked")
        private static <T extends Entity, E extends Entity> void edit(Orm orm, Set<E> entities,
                        Map<Orm, Set<Integer>> ignoredMap, Map<Orm, Set<Integer>> ignRmMap,
                        Orm extraKeyOrm, Map.Entry<String, Map<T, Integer>> extraKey, Boolean cascade,
                        Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap){
            // Updates entities of one table mapping, recursing through relations. Entities with a
            // null id are dropped from the caller's set, since there is no row to update. If the
            // class takes part in inheritance, rows of chain tables that no longer fit an entity's
            // class are deleted and missing ones inserted before the updates, which run table by
            // table, parent first.
            if(entities.isEmpty()) return;
            // The top call gets a fresh map of handled ids per table; nested calls share the
            // caller's.
            if(ignoredMap == null) {
                ignoredMap = new HashMap<>();
                ignoredMap.put(orm, new HashSet<>());
            }

            Iterator<E> it = entities.iterator();
            while(it.hasNext()){
                Entity en = it.next();
                if(en.getId() == null) it.remove();
            }

            List<Orm> ormChain = new ArrayList<>();
            Map<Orm, Set<E>> entityMap = new HashMap<>();
            entityMapGrouping(ormChain, entityMap, entities);

            // Merges every root chain as findLimitRows does; its first element is the root table.
            List<Orm> rootLongChain = new ArrayList<>();
            List<Orm> temp;
            for(List<Orm> rootChain : orm.getRootChains()){
                temp = new ArrayList<>(rootChain);
                temp.removeAll(rootLongChain);
                rootLongChain.addAll(temp);
            }

            // The id of each chain table is selected under an alias built by dbType.quote from
            // "id_" and the table name, so every level can be read by name from one row.
            if(orm.getSuperOrm() != null || orm.getSubOrms() != null){
                Map<Orm, Set<E>> toSupplement = null;
                Map<Orm, Set<E>> toClean = null;
                StringBuilder select = new StringBuilder("select ");
                for(Orm _orm : rootLongChain){
                    select.append(OpenHelper.dbType.quote(_orm.getTableName())).append(".")
                            .append(OpenHelper.dbType.quote("id")).append(" as ")
                            .append(OpenHelper.dbType.quote("id_", _orm.getTableName())).append(", ");
                }
                select.delete(select.lastIndexOf(","), select.length()).append(" from ")
                        .append(OpenHelper.dbType.quote(rootLongChain.get(0).getTableName()));
                for(int i = 1; i < rootLongChain.size(); i++){
                    Orm _orm = rootLongChain.get(i);
                    select.append(" left join ")
                            .append(OpenHelper.dbType.quote(_orm.getTableName())).append(" on ")
                            .append(OpenHelper.dbType.quote(rootLongChain.get(0).getTableName())).append(".")
                            .append(OpenHelper.dbType.quote("id")).append("=").append(OpenHelper.dbType.quote(_orm.getTableName()))
                            .append(".").append(OpenHelper.dbType.quote("id"));
                }
                select.append(" where ").append(OpenHelper.dbType.quote(orm.getTableName())).append(".")
                        .append(OpenHelper.dbType.quote("id")).append(" in (");
                boolean needSelect = false;
                for(E entity : entities){
                    // Entities already handled for their real class are left out of the lookup.
                    Set<Integer> _ids = ignoredMap.get(OpenHelper.getOrm(entity.getClass()));
                    if(_ids != null && _ids.contains(entity.getId()))
                        continue;
                    select.append(entity.getId()).append(", ");
                    needSelect = true;
                }
                if(needSelect){
                    select.delete(select.lastIndexOf(","), select.length()).append(")");
                    // show false keeps this lookup out of the log.
                    ResultList rows = Dao.reqExe(new Stmt(select), false);
                    for(ResultList.Row row : rows){
                        for(int i = 1; i < rootLongChain.size(); i++){
                            Orm curOrm = rootLongChain.get(i);
                            // The DAO table's alias gives the entity's id; the other alias tells
                            // whether a row exists in curOrm's table.
                            Integer rootId = row.getInt("id_" + orm.getTableName());
                            Integer oldId = row.getInt("id_" + curOrm.getTableName());
                            E newEn = null;
                            E enToClean = null;
                            Set<E> newEns = entityMap.get(curOrm);
                            if(newEns != null){
                                for (E en : newEns){
                                    if(en.getId().equals(rootId)){
                                        newEn = en;
                                        break;
                                    }
                                }
                            }
                            for(E en : entities){
                                if(en.getId().equals(rootId)){
                                    enToClean = en;
                                    break;
                                }
                            }
                            // A row at a level the entity's class no longer has is removed, and a
                            // level its class has but the row lacks is added. For example, id 5
                            // stored as a subclass but now given as its parent class has its
                            // subclass row deleted.
                            if(oldId != null && newEn == null) {
                                if(toClean == null)
                                    toClean = new HashMap<Orm, Set<E>>();
                                Set<E> toClns = toClean.get(curOrm);
                                if(toClns == null) {
                                    toClns = new HashSet<>();
                                    toClean.put(curOrm, toClns);
                                }
                                toClns.add(enToClean);
                            }
                            else if(oldId == null && newEn != null){
                                if(toSupplement == null)
                                    toSupplement = new HashMap<Orm, Set<E>>();
                                Set<E> toSups = toSupplement.get(curOrm);
                                if(toSups == null) {
                                    toSups = new HashSet<>();
                                    toSupplement.put(curOrm, toSups);
                                }
                                toSups.add(newEn);
                            }
                        }
                    }
                }

                if(toClean != null){
                    //从最底层的子表开始倒序清理
                    for(int i = rootLongChain.size() - 1; i > 0; i--){
                        Orm ormToClean = rootLongChain.get(i);
                        Set<E> toClns = toClean.get(ormToClean);
                        if(toClns != null){
                            if(ignRmMap == null) ignRmMap = new HashMap<>();
                            // Removed ids land in ignRmMap and are copied into ignoredMap, so the
                            // later updates skip them.
                            removeBatch(ormToClean, toClns, null, null, null, null, null, ignRmMap);
                            for(Map.Entry<Orm, Set<Integer>> ignRmEntry : ignRmMap.entrySet()){
                                Orm _oppOrm = ignRmEntry.getKey();
                                Set<Integer> ignRmIds = ignRmEntry.getValue();
                                Set<Integer> ignIds = ignoredMap.get(_oppOrm);
                                if(ignIds == null){
                                    ignIds = new HashSet<>();
                                    ignoredMap.put(_oppOrm, ignIds);
                                }
                                ignIds.addAll(ignRmIds);
                            }
                        }
                    }
                }
                if(toSupplement != null){
                    // Missing rows are added parent first with needEdit set. Each call gets its
                    // own asPermanent copy and temporary-id map, and ignoredMap serves as both
                    // tempAdd and editIgnored.
                    for(int i = 1; i < rootLongChain.size(); i++){
                        Orm ormToSup = rootLongChain.get(i);
                        Set<E> toSups = toSupplement.get(ormToSup);
                        if(toSups != null){
                            ignoredShrink(ormToSup, toSups, ignoredMap, null);
                            addBatch(ormToSup, toSups, null, null, cascade, new HashSet<>(toSups),
                                    new HashMap<>(), ignoredMap, true, ignoredMap, ignRmMap);
                        }
                    }
                }
            }

            for(Orm _orm : ormChain){
                Set<E> ens = entityMap.get(_orm);
                // Drops entities already written for this table in the run before the update.
                ignoredShrink(_orm, ens, ignoredMap, null);
                // Without an extraKeyOrm, this call's mapping is the one that may take the extra
                // key.
                editBatch(_orm, ens, ignoredMap, ignRmMap, extraKeyOrm == null ? orm : extraKeyOrm,
                        extraKey, cascade, asPermanent, tempIdMap);
            }
        }

        private static <T extends Entity, E extends Entity> void editBatch(final Orm orm, final Set<E> entities,
                final Map<Orm, Set<Integer>> ignoredMap, Map<Orm, Set<Integer>> ignRmMap,
                Orm extraKeyOrm, Entry<String, Map<T, Integer>> extraKey, final Boolean cascade,
                final Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap) {
            // Writes one table for a batch. Many-to-one targets are written first, with new ones
            // inserted and stored ones edited. Then a single UPDATE sets every plain column and
            // key column, using CASE on id when there are several rows. One-to-many and
            // many-to-many relations are then brought in line: children are edited or inserted,
            // leftover children are deleted or unlinked, and relation rows are rewritten.
            if (entities == null || entities.isEmpty() || (entities.remove(null) && entities.isEmpty())) {
                return;
            }
            final boolean _cascade = cascade != Boolean.FALSE;
            Map<Orm, Set<T>> m2oToEdit = null;
            Map<Orm, Set<T>> m2oToAdd = null;
            Map<Orm, Set<T>> o2mToEdit = null;
            Map<Orm, Set<T>> o2mToAdd = null;
            Map<Orm, String> o2mToRemove = null;
            Map<Orm, String> o2mToSetNullKey = null;
            Map<Orm, Entry<String, Set<Integer>>> o2mWithoutKey = null;
            Map<Orm, Set<T>> m2mToEdit = null;
            Map<Orm, Set<T>> m2mToAdd = null;
            Map<FieldMapping, Set<Integer>> m2mKeyIds = null;
            Map<FieldMapping, Set<Entry<E, T>>> m2mRelationPares = null;
            Map<Orm, Entry<String, Map<T, Integer>>> extraKeys = null;
            Set<Integer> ignored;
            ignored = ignoredMap.get(orm);
            if (ignored == null) {
                ignoredMap.put(orm, (ignored = new HashSet<>()));
            }
            // The ids of this batch are merged into the shared ignored set only after this class's
            // UPDATE and the cascade collection; the many-to-one writes below hold them there for
            // their own length only. Otherwise the ignored checks in this call still see these
            // rows as unhandled. After the merge, the nested one-to-many, many-to-many
            // and one-to-one edits treat them as done and do not loop back.
            final Set<Integer> toIgnore = new HashSet<Integer>(ignored);
            for (E entity : entities) {
                // A new entity has no id yet, so its temporary id stands in.
                toIgnore.add(entity.getId() != null ? entity.getId() : tempIdMap.get(entity));
                // Non-permanent entities reached here are made permanent by the public operation
                // after its commit.
                if (entity.getStatus() != Entity.Status.PERMANENT) {
                    asPermanent.add(entity);
                }
            }

            if (_cascade) {
                for (FieldMapping fm : orm.getFieldMappings()) {
                    try {
                        Class<? extends Annotation> mt = fm.getMappingType();
                        if (mt == ManyToOne.class) {
                            Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                            for (E entity : entities) {
                                // Entities already handled in this run give no targets.
                                if (ignored.contains(entity.getId())) {
                                    continue;
                                }
                                Object value = fm.getGetter().invoke(entity);
                                T oppoEntity = (T) value; //can be null
                                if (oppoEntity != null) {
                                    if (m2oToEdit == null) {
                                        m2oToEdit = new HashMap<>();
                                    }
                                    Set<T> oppoEns = m2oToEdit.get(oppOrm);
                                    if (oppoEns == null) {
                                        m2oToEdit.put(oppOrm, (oppoEns = new HashSet<>()));
                                    }
                                    oppoEns.add(oppoEntity);
                                }
                            }
                        }
                    } catch (ReflectiveOperationException e) {
                        rollback();
                        throw new DaoException(e.getLocalizedMessage());
                    }
                }
            }
            if (m2oToEdit != null) {
                // This batch counts as handled while its targets are written, so a target that
                // refers back to it, or an entity that refers to itself, ends the recursion.
                final Set<Integer> handling = new HashSet<>(toIgnore);
                handling.removeAll(ignored);
                ignored.addAll(handling);
                for (Entry<Orm, Set<T>> m2oEntry : m2oToEdit.entrySet()) {
                    Orm oppOrm = m2oEntry.getKey();
                    Set<T> oppoEns = m2oEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                    // needOrm true checks the target's own table, so targets with a row are edited
                    // and the others are inserted.
                    Set<Integer> dupIds = checkDupIds(oppOrm, oppoEns, null, null, true);
                    for (Iterator<T> it = oppoEns.iterator(); it.hasNext();) {
                        T oe = it.next();
                        if (!dupIds.contains(oe.getId())) {
                            if (m2oToAdd == null) {
                                m2oToAdd = new HashMap<>();
                            }
                            Set<T> toAdd = m2oToAdd.get(oppOrm);
                            if (toAdd == null) {
                                m2oToAdd.put(oppOrm, (toAdd = new HashSet<>()));
                            }
                            toAdd.add(oe);
                            it.remove();
                        }
                    }
                }
                if (m2oToAdd != null) {
                    for (Entry<Orm, Set<T>> m2oEntry : m2oToAdd.entrySet()) {
                        Orm oppOrm = m2oEntry.getKey();
                        Set<T> oppoEns = m2oEntry.getValue();
                        add(true, oppOrm, oppoEns, null, _cascade && cascade != null, asPermanent, tempIdMap, null, true, ignoredMap, ignRmMap);
                    }
                }
                for (Entry<Orm, Set<T>> m2oEntry : m2oToEdit.entrySet()) {
                    Orm oppOrm = m2oEntry.getKey();
                    Set<T> oppoEns = m2oEntry.getValue();
                    edit(oppOrm, oppoEns, ignoredMap, ignRmMap, null, null, _cascade && cascade != null, asPermanent, tempIdMap);
                }
                // Only the ids added to ignored above are taken back out; ids that were there
                // before stay.
                ignored.removeAll(handling);
            }
            Set<E> _entities = new HashSet<>(entities);
            // The many-to-one recursion may already have written some of these entities.
            ignoredShrink(orm, _entities, ignoredMap, null);
            if (_entities.isEmpty()) {
                return;
            }
            Stmt sql = new Stmt("update ").append(OpenHelper.dbType.quote(orm.getTableName())).append(" set ");
            boolean hasField = false;
            final List<T> m2oToSetId = new ArrayList<>();
            int m2oIdIndex = 0;
            for (FieldMapping fm : orm.getFieldMappings()) {
                try {
                    Class<? extends Annotation> mt = fm.getMappingType();
                    // One entity gives "col"=value; several give "col"=case "id" when 3 then v1
                    // when 4 then v2 else "col" end, with each value bound through Stmt.set.
                    if (mt == Column.class) {
                        sql.append(OpenHelper.dbType.quote(fm.getColumnName())).append("=");
                        if (_entities.size() == 1) {
                            E entity = _entities.iterator().next();
                            if (ignored.contains(entity.getId())) {
                                continue;
                            }
                            Object value = fm.getGetter().invoke(entity);
                            hasField = true;
                            if (value != null) {
                                // Oracle gets dates through to_date with an explicit format, flags
                                // through to_char, and big text as a Clob, which dmlExe binds with
                                // setClob.
                                if (OpenHelper.dbType == DbType.ORACLE) {
                                    String type = fm.getColumnType();
                                    if (OpenHelper.dbType.date.equals(type)) {
                                        sql.append("to_date(").set((Serializable) value).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                    } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                        sql.append("to_char(").set((Serializable) value).append(")");
                                    } else if (OpenHelper.dbType.bigText.equals(type)) {
                                        try {
                                            sql.set(new SerialClob(((String) value).toCharArray()));
                                        } catch (SQLException e) {
                                        }
                                    } else {
                                        sql.set((Serializable) value);
                                    }
                                } else {
                                    sql.set((Serializable) value);
                                }
                                sql.append(", ");
                            } else if (!fm.isNotNull()) {
                                if (OpenHelper.dbType == DbType.ORACLE) {
                                    String type = fm.getColumnType();
                                    if (OpenHelper.dbType.date.equals(type)) {
                                        sql.append("to_date(").set(null).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                    } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                        sql.append("to_char(").set(null).append(")");
                                    } else if (OpenHelper.dbType.bigText.equals(type)) {
                                        // A null big-text column on Oracle is written as
                                        // empty_clob().
                                        sql.append("empty_clob()");
                                    } else {
                                        sql.set(null);
                                    }
                                } else {
                                    sql.set(null);
                                }
                                sql.append(", ");
                            } else {
                                rollback();
                                throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                            }
                        } else {
                            sql.append("case ").append(OpenHelper.dbType.quote("id"));
                            for (E entity : _entities) {
                                if (ignored.contains(entity.getId())) {
                                    continue;
                                }
                                Object value = fm.getGetter().invoke(entity);
                                hasField = true;
                                sql.append(" when ").append(entity.getId().toString()).append(" then ");
                                if (value != null) {
                                    String type = fm.getColumnType();
                                    if (OpenHelper.dbType == DbType.ORACLE) {
                                        if (OpenHelper.dbType.date.equals(type)) {
                                            sql.append("to_date(").set((Serializable) value).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                        } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                            sql.append("to_char(").set((Serializable) value).append(")");
                                        } else if (OpenHelper.dbType.bigText.equals(type)) {
                                            try {
                                                sql.set(new SerialClob(((String) value).toCharArray()));
                                            } catch (SQLException e) {
                                            }
                                        } else {
                                            sql.set((Serializable) value);
                                        }
                                    } else {
                                        sql.set((Serializable) value);
                                    }
                                } else if (!fm.isNotNull()) {
                                    if (OpenHelper.dbType == DbType.ORACLE) {
                                        String type = fm.getColumnType();
                                        if (OpenHelper.dbType.date.equals(type)) {
                                            sql.append("to_date(").set(null).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                        } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                            sql.append("to_char(").set(null).append(")");
                                        } else if (OpenHelper.dbType.bigText.equals(type)) {
                                            sql.append("empty_clob()");
                                        } else {
                                            sql.set(null);
                                        }
                                    } else {
                                        sql.set(null);
                                    }
                                } else {
                                    rollback();
                                    throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                                }
                            }
                            // The else branch keeps the current value for any row the case does
                            // not name.
                            sql.append(" else ").append(OpenHelper.dbType.quote(fm.getColumnName())).append(" end, ");
                        }
                    } else if (mt == ManyToOne.class) {
                        sql.append(OpenHelper.dbType.quote(fm.getKeyColumn())).append("=");
                        // When a many-to-one key column is also the extra key's column, the extra
                        // key is dropped so the column is set once, from the mapped entity.
                        if (extraKey != null && fm.getKeyColumn().equals(extraKey.getKey())) {
                            extraKey = null;
                        }
                        if (_entities.size() == 1) {
                            E entity = _entities.iterator().next();
                            if (ignored.contains(entity.getId())) {
                                continue;
                            }
                            Object value = fm.getGetter().invoke(entity);
                            T oppoEntity = (T) value;
                            hasField = true;
                            if (oppoEntity != null) {
                                if (oppoEntity.getId() == null) {
                                    // A target without an id gets a placeholder such as ".0.",
                                    // which is replaced by its temporary id before the statement
                                    // runs.
                                    sql.append(".").append(String.valueOf(m2oIdIndex)).append(".").append(", ");
                                    m2oToSetId.add(oppoEntity);
                                    m2oIdIndex++;
                                } else {
                                    sql.append(oppoEntity.getId().toString()).append(", ");
                                }
                            } else if (!fm.isNotNull()) {
                                sql.append("null, ");
                            } else if (_cascade) {
                                rollback();
                                throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                            } else {
                                sql.append(OpenHelper.dbType.quote(fm.getKeyColumn())).append(", ");
                            }
                        } else {
                            sql.append("case ").append(OpenHelper.dbType.quote("id"));
                            for (E entity : _entities) {
                                if (ignored.contains(entity.getId())) {
                                    continue;
                                }
                                Object value = fm.getGetter().invoke(entity);
                                T oppoEntity = (T) value;
                                hasField = true;
                                sql.append(" when ").append(entity.getId().toString()).append(" then ");
                                if (oppoEntity != null) {
                                    // With several rows, every target gets a placeholder, whether
                                    // or not it has an id.
                                    sql.append(".").append(String.valueOf(m2oIdIndex)).append(".");
                                    m2oToSetId.add(oppoEntity);
                                    m2oIdIndex++;
                                } else if (!fm.isNotNull()) {
                                    sql.append("null");
                                } else if (_cascade) {
                                    rollback();
                                    throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                                } else {
                                    sql.append(OpenHelper.dbType.quote(fm.getKeyColumn()));
                                }
                            }
                            sql.append(" else ").append(OpenHelper.dbType.quote(fm.getKeyColumn())).append(" end, ");
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }
            }
            // The parent id from the one-to-many cascade is written into the extra key column of
            // the table that receives it.
            if (extraKey != null && orm.equals(extraKeyOrm)) {
                sql.append(OpenHelper.dbType.quote(extraKey.getKey())).append("=");
                Map<T, Integer> ekMap = extraKey.getValue();
                hasField = true;
                if (_entities.size() != 1) {
                    sql.append("case ").append(OpenHelper.dbType.quote("id"));
                    for (E entity : _entities) {
                        if (ignored.contains(entity.getId())) {
                            continue;
                        }
                        // Each listed entity needs an entry in the extra key map.
                        sql.append(" when ").append(entity.getId().toString()).append(" then ").append(ekMap.get(entity).toString());
                    }
                    sql.append(" else ").append(OpenHelper.dbType.quote(extraKey.getKey())).append(" end, ");
                } else {
                    E entity = _entities.iterator().next();
                    if (!ignored.contains(entity.getId())) {
                        sql.append(ekMap.get(entity).toString());
                    }
                }
            }
            if (hasField) {
                // delLast removes the trailing comma before the where part.
                sql.delLast(",").append(" where ").append(OpenHelper.dbType.quote("id"));
                if (_entities.size() != 1) {
                    sql.append(" in (");
                    for (E entity : _entities) {
                        if (ignored.contains(entity.getId())) {
                            continue;
                        }
                        sql.append(entity.getId().toString()).append(", ");
                    }
                    sql.delLast(",").append(")");
                } else {
                    E entity = _entities.iterator().next();
                    if (!ignored.contains(entity.getId())) {
                        sql.append("=").append(entity.getId().toString());
                    }
                }
            }
            if (hasField) {
                // replace the ".i." placeholders with the ids of the many-to-one entities
                StringBuilder sub = new StringBuilder("..");
                for (int i = 0; i < m2oIdIndex; i++) {
                    // The placeholder is built as ".i." by inserting i into ".." and cut back
                    // after use; for i = 0, the first ".0." is replaced by the target's id, e.g.
                    // 42. The offset comes from toPsql and is applied with Stmt.replace, so both
                    // must address the same text.
                    int start = sql.toPsql().indexOf(sub.insert(1, i).toString());
                    T oppoEn = m2oToSetId.get(i);
                    Integer tempId = oppoEn.getId() == null ? tempIdMap.get(oppoEn) : oppoEn.getId();
                    sql.replace(start, start + sub.length(), String.valueOf(tempId));
                    sub.delete(1, sub.length() - 1);
                }
                dmlExe(sql);
            }
            // Children and relation partners are collected after this table's row is updated.
            if (_cascade) {
                for (E entity : _entities) {
                    if (ignored.contains(entity.getId())) {
                        continue;
                    }
                    fieldLoop:
                    for (FieldMapping fm : orm.getFieldMappings()) {
                        try {
                            Class<? extends Annotation> mt = fm.getMappingType();
                            if (mt == OneToMany.class) {
                                FieldMapping rfm = fm.getRelated();
                                Orm oppOrm = OpenHelper.getOrm(fm.getFromEntityClass());
                                String key = fm.getKeyColumn();
                                if (key.isEmpty() && rfm != null) {
                                    key = rfm.getKeyColumn();
                                }
                                Object value = fm.getGetter().invoke(entity);
                                if (value == null) { //the related one-to-many won't be affected.
                                    if (o2mWithoutKey == null) {
                                        o2mWithoutKey = new HashMap<>();
                                    }
                                    Entry<String, Set<Integer>> withoutKey = o2mWithoutKey.get(oppOrm);
                                    if (withoutKey == null) {
                                        Set<Integer> wKeys = new HashSet<>();
                                        withoutKey = new SimpleEntry<>(key, wKeys);
                                        o2mWithoutKey.put(oppOrm, withoutKey);
                                    }
                                    withoutKey.getValue().add(entity.getId() == null ? tempIdMap.get(entity) : entity.getId());
                                } else {
                                    // The children of every parent are merged per child table
                                    // mapping.
                                    if (o2mToEdit == null) {
                                        o2mToEdit = new HashMap<>();
                                    }
                                    Set<T> oppoSet = o2mToEdit.get(oppOrm);
                                    if (oppoSet == null) {
                                        oppoSet = new HashSet<>();
                                        o2mToEdit.put(oppOrm, oppoSet);
                                    }
                                    oppoSet.addAll((Set<T>) value);
                                    if (rfm == null) { //ManyToOne is absent, would add it as ExtraKey.
                                        if (extraKeys == null) {
                                            extraKeys = new HashMap<>();
                                        }
                                        Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);
                                        if (ek == null) {
                                            extraKeys.put(oppOrm, (ek = new SimpleEntry<>(key, new HashMap<T, Integer>())));
                                            extraKeyOrm = oppOrm; //has a present non-null o2m.
                                        }
                                        Map<T, Integer> ekMap = ek.getValue();
                                        for (T oe : (Set<T>) value) {
                                            ekMap.put(oe, entity.getId());
                                        }
                                    }
                                    // Children that may hold a null parent are unlinked if
                                    // dropped; the others are deleted.
                                    if (rfm != null && !rfm.isNotNull()) { //need to set null
                                        if (o2mToSetNullKey == null) {
                                            o2mToSetNullKey = new HashMap<>();
                                        }
                                        if (o2mToSetNullKey.get(oppOrm) == null) {
                                            o2mToSetNullKey.put(oppOrm, key);
                                        }
                                    } else { //may need to remove them all
                                        if (o2mToRemove == null) {
                                            o2mToRemove = new HashMap<>();
                                        }
                                        if (o2mToRemove.get(oppOrm) == null) {
                                            o2mToRemove.put(oppOrm, key);
                                        }
                                    }
                                }
                            } else if (mt == ManyToMany.class || mt == OneToOne.class) {
                                Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                                Object value = fm.getGetter().invoke(entity);
                                // A null many-to-many is skipped, leaving its relation rows as
                                // they are; a null one-to-one is allowed unless not-null, and it
                                // still clears the relation rows below.
                                if (value == null) {
                                    if (mt == ManyToMany.class) {
                                        continue fieldLoop;
                                    }
                                    if (fm.isNotNull()) {
                                        rollback();
                                        throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                                    }
                                }
                                if (m2mToEdit == null) {
                                    m2mToEdit = new HashMap<>();
                                }
                                Set<T> oppoSet = m2mToEdit.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    m2mToEdit.put(oppOrm, oppoSet);
                                }
                                if (value != null) {
                                    if (value instanceof Set) {
                                        oppoSet.addAll((Set<T>) value);
                                    } else {
                                        oppoSet.add((T) value);
                                        if (mt == OneToOne.class) {
                                            FieldMapping rfm = fm.getRelated();
                                            if (rfm != null) {
                                                Method setter = rfm.getSetter();
                                                setter.invoke((T) value, entity);
                                            }
                                        }
                                    }
                                }
                                // Both maps are created together.
                                if (m2mRelationPares == null) {
                                    m2mKeyIds = new HashMap<>();
                                    m2mRelationPares = new HashMap<>();
                                }
                                Set<Integer> keyIds = m2mKeyIds.get(fm);
                                Set<Entry<E, T>> idPares = m2mRelationPares.get(fm);
                                if (keyIds == null) {
                                    keyIds = new HashSet<>();
                                    m2mKeyIds.put(fm, keyIds);
                                }
                                if (idPares == null) {
                                    idPares = new HashSet<>();
                                    m2mRelationPares.put(fm, idPares);
                                }
                                // The host's relation rows are deleted before the current pairs
                                // are written.
                                keyIds.add(entity.getId());
                                if (value != null) {
                                    if (value instanceof Set) {
                                        for (T oe : (Set<T>) value) {
                                            idPares.add(new SimpleEntry<>(entity, oe));
                                        }
                                    } else {
                                        idPares.add(new SimpleEntry<>(entity, (T) value));
                                    }
                                }
                            }
                        } catch (ReflectiveOperationException e) {
                            rollback();
                            throw new DaoException(e.getLocalizedMessage());
                        }
                    }
                }
            }
            // From here on this batch counts as handled, so nested edits do not come back to it.
            ignored.addAll(toIgnore);
            if (o2mToEdit != null) {
                for (Entry<Orm, Set<T>> o2mEntry : o2mToEdit.entrySet()) {
                    Orm oppOrm = o2mEntry.getKey();
                    Set<T> oppoEns = o2mEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                    // Stored children are edited and the rest are inserted.
                    Set<Integer> dupIds = checkDupIds(oppOrm, oppoEns, null, null, true);
                    for (Iterator<T> it = oppoEns.iterator(); it.hasNext();) {
                        T oe = it.next();
                        if (!dupIds.contains(oe.getId())) {
                            if (o2mToAdd == null) {
                                o2mToAdd = new HashMap<>();
                            }
                            Set<T> toAdd = o2mToAdd.get(oppOrm);
                            if (toAdd == null) {
                                o2mToAdd.put(oppOrm, (toAdd = new HashSet<>()));
                            }
                            toAdd.add(oe);
                            it.remove();
                        }
                    }
                }
                for (Entry<Orm, Set<T>> o2mEntry : o2mToEdit.entrySet()) {
                    Orm oppOrm = o2mEntry.getKey();
                    Set<T> oppoEns = o2mEntry.getValue();
                    Entry<String, Map<T, Integer>> ek = extraKeys == null ? null : extraKeys.get(oppOrm);
                    // The extra key carries the parent id into each child's key column.
                    edit(oppOrm, oppoEns, ignoredMap, ignRmMap, null, ek, _cascade && cascade != null, asPermanent, tempIdMap);
                }
                if (o2mToAdd != null) {
                    if (tempIdMap == null) {
                        tempIdMap = new HashMap<>();
                    }
                    for (Entry<Orm, Set<T>> o2mEntry : o2mToAdd.entrySet()) {
                        Orm oppOrm = o2mEntry.getKey();
                        Set<T> oppoEns = o2mEntry.getValue();
                        ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                        Entry<String, Map<T, Integer>> ek = extraKeys == null ? null : extraKeys.get(oppOrm);
                        add(false, oppOrm, oppoEns, ek, _cascade && cascade != null, asPermanent, tempIdMap, null, true, ignoredMap, ignRmMap);
                    }
                }
                // Deletes children that still point at one of these parents but are no longer in
                // its set. For parent 2 with stored children 5, 6 and 7, a set holding 5 and a new
                // 8, and nothing else marked handled, select "id" from the child table where "key"
                // in (2) and "id" not in (5, 8) finds 6 and 7, which are then removed.
                if (o2mToRemove != null) {
                    for (Entry<Orm, String> o2mEntry : o2mToRemove.entrySet()) {
                        Orm oppOrm = o2mEntry.getKey();
                        Set<T> _ids;
                        Set<T> oppoSet = o2mToEdit.get(oppOrm);
                        // New children count as current, so they are kept.
                        if (o2mToAdd != null && ((_ids = o2mToAdd.get(oppOrm)) != null)) {
                            oppoSet.addAll(_ids);
                        }
                        String key = o2mEntry.getValue();
                        Set<Integer> leftIds = new HashSet<>();
                        StringBuilder chkLeftSql = new StringBuilder("select ").append(OpenHelper.dbType.quote("id")).append(" from ").append(OpenHelper.dbType.quote(oppOrm.getTableName()))
                                .append(" where ").append(OpenHelper.dbType.quote(key)).append(" in (");
                        Set<Integer> withoutKeys = null;
                        if (o2mWithoutKey != null) {
                            Entry<String, Set<Integer>> _keyEntry = o2mWithoutKey.get(oppOrm);
                            if (_keyEntry != null) {
                                withoutKeys = _keyEntry.getValue();
                            }
                        }
                        for (E en : _entities) {
                            Integer tempId = en.getId() == null ? tempIdMap.get(en) : en.getId();
                            // A parent whose one-to-many field is null is left out, so its
                            // children are not touched.
                            if (withoutKeys != null && withoutKeys.contains(tempId)) {
                                continue;
                            }
                            chkLeftSql.append(tempId).append(", ");
                        }
                        chkLeftSql.delete(chkLeftSql.lastIndexOf(","), chkLeftSql.length()).append(")");
                        Set<Integer> without = new HashSet<>();
                        // Rows already handled in this run are also kept.
                        Set<Integer> oppoIds = ignoredMap.get(oppOrm);
                        if (oppoIds != null) {
                            without.addAll(oppoIds);
                        }
                        for (T _op : oppoSet) {
                            without.add(_op.getId() == null ? tempIdMap.get(_op) : _op.getId());
                        }
                        if (!without.isEmpty()) {
                            chkLeftSql.append(" and ").append(OpenHelper.dbType.quote("id")).append(" not in (");
                            for (Integer _wid : without) {
                                chkLeftSql.append(_wid).append(", ");
                            }
                            chkLeftSql.delete(chkLeftSql.lastIndexOf(","), chkLeftSql.length()).append(")");
                        }
                        ResultList leftRows = reqExe(new Stmt(chkLeftSql), false);
                        for (ResultList.Row leftRow : leftRows) {
                            leftIds.add(leftRow.getInt(0));
                        }
                        if (!leftIds.isEmpty()) {
                            if (ignRmMap == null) {
                                ignRmMap = new HashMap<>();
                            }
                            // Removed ids are merged into ignoredMap so later edits skip them.
                            remove(oppOrm, null, "id", leftIds, null, null, ignRmMap);
                            for (Entry<Orm, Set<Integer>> ignRmEntry : ignRmMap.entrySet()) {
                                Orm _oppOrm = ignRmEntry.getKey();
                                Set<Integer> ignRmIds = ignRmEntry.getValue();
                                Set<Integer> ignIds = ignoredMap.get(_oppOrm);
                                if (ignIds == null) {
                                    ignoredMap.put(_oppOrm, (ignIds = new HashSet<>()));
                                }
                                ignIds.addAll(ignRmIds);
                            }
                        }
                    }
                }
                // Same selection as above, but the leftover children get their key set to null
                // instead of being deleted.
                if (o2mToSetNullKey != null) {
                    for (Entry<Orm, String> o2mEntry : o2mToSetNullKey.entrySet()) {
                        Orm oppOrm = o2mEntry.getKey();
                        Set<T> _ids;
                        Set<T> oppoSet = o2mToEdit.get(oppOrm);
                        if (o2mToAdd != null && ((_ids = o2mToAdd.get(oppOrm)) != null)) {
                            oppoSet.addAll(_ids);
                        }
                        String key = o2mEntry.getValue();
                        StringBuilder setToNullSql = new StringBuilder("update ").append(OpenHelper.dbType.quote(oppOrm.getTableName())).append(" set ").append(OpenHelper.dbType.quote(key))
                                .append("=null where ").append(OpenHelper.dbType.quote(key)).append(" in (");
                        Set<Integer> withoutKeys = null;
                        if (o2mWithoutKey != null) {
                            Entry<String, Set<Integer>> _keyEntry = o2mWithoutKey.get(oppOrm);
                            if (_keyEntry != null) {
                                withoutKeys = _keyEntry.getValue();
                            }
                        }
                        for (E en : _entities) {
                            Integer tempId = en.getId() == null ? tempIdMap.get(en) : en.getId();
                            if (withoutKeys != null && withoutKeys.contains(tempId)) {
                                continue;
                            }
                            setToNullSql.append(tempId).append(", ");
                        }
                        setToNullSql.delete(setToNullSql.lastIndexOf(","), setToNullSql.length()).append(")");
                        Set<Integer> without = new HashSet<>();
                        Set<Integer> oppoIds = ignoredMap.get(oppOrm);
                        if (oppoIds != null) {
                            without.addAll(oppoIds);
                        }
                        for (T _op : oppoSet) {
                            without.add(_op.getId() == null ? tempIdMap.get(_op) : _op.getId());
                        }
                        if (!without.isEmpty()) {
                            setToNullSql.append(" and ").append(OpenHelper.dbType.quote("id")).append(" not in (");
                            for (Integer _wid : without) {
                                setToNullSql.append(_wid).append(", ");
                            }
                            setToNullSql.delete(setToNullSql.lastIndexOf(","), setToNullSql.length()).append(")");
                        }
                        dmlExe(new Stmt(setToNullSql));
                    }
                }
            }
            // Partners are split into stored and new and written, and then the relation rows are
            // rewritten.
            if (m2mToEdit != null) {
                for (Entry<Orm, Set<T>> m2mEntry : m2mToEdit.entrySet()) {
                    Orm oppOrm = m2mEntry.getKey();
                    Set<T> oppoEns = m2mEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                    Set<Integer> dupIds = checkDupIds(oppOrm, oppoEns, null, null, true);
                    for (Iterator<T> it = oppoEns.iterator(); it.hasNext();) {
                        T oe = it.next();
                        if (!dupIds.contains(oe.getId())) {
                            if (m2mToAdd == null) {
                                m2mToAdd = new HashMap<>();
                            }
                            Set<T> toAdd = m2mToAdd.get(oppOrm);
                            if (toAdd == null) {
                                m2mToAdd.put(oppOrm, (toAdd = new HashSet<>()));
                            }
                            toAdd.add(oe);
                            it.remove();
                        }
                    }
                }
                for (Entry<Orm, Set<T>> m2mEntry : m2mToEdit.entrySet()) {
                    Orm oppOrm = m2mEntry.getKey();
                    Set<T> oppoEns = m2mEntry.getValue();
                    edit(oppOrm, oppoEns, ignoredMap, ignRmMap, null, null, _cascade && cascade != null, asPermanent, tempIdMap);
                }
                if (m2mToAdd != null) {
                    if (tempIdMap == null) {
                        tempIdMap = new HashMap<>();
                    }
                    for (Entry<Orm, Set<T>> m2mEntry : m2mToAdd.entrySet()) {
                        Orm oppOrm = m2mEntry.getKey();
                        Set<T> oppoEns = m2mEntry.getValue();
                        ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                        add(false, oppOrm, oppoEns, null, _cascade && cascade != null, asPermanent, tempIdMap, null, true, ignoredMap, ignRmMap);
                    }
                }
                if (m2mRelationPares != null) { //have relationPares, has key ids and relation values.
                    for (Entry<FieldMapping, Set<Entry<E, T>>> m2mKeyEntry : m2mRelationPares.entrySet()) {
                        FieldMapping m2mFm = m2mKeyEntry.getKey();
                        String rTable = m2mFm.getRelationTable();
                        String key = m2mFm.getKeyColumn();
                        String rKey = m2mFm.getRelationKeyColumn();
                        Set<Integer> kIds = m2mKeyIds.get(m2mFm);
                        Set<Entry<E, T>> entPares = m2mKeyEntry.getValue();
                        Orm oppOrm = OpenHelper.getOrm(m2mFm.getRelatedEntityClass());
                        // Many-to-many: every relation row of these hosts is deleted before the
                        // current pairs go in.
                        if (m2mFm.getMappingType() == ManyToMany.class) {
                            StringBuilder m2mClean = new StringBuilder("delete from ").append(OpenHelper.dbType.quote(rTable))
                                    .append(" where ").append(OpenHelper.dbType.quote(key)).append(" in (");
                            if (!kIds.isEmpty()) {
                                for (Integer kId : kIds) {
                                    m2mClean.append(kId).append(", ");
                                }
                                m2mClean.delete(m2mClean.lastIndexOf(","), m2mClean.length()).append(")");
                                dmlExe(new Stmt(m2mClean));
                            }
                        } else { //OneToOne
                            // One-to-one: rows naming a host on the key side or a partner on the
                            // other side are deleted, so each side keeps one partner.
                            StringBuilder o2oClean = new StringBuilder("delete from ").append(OpenHelper.dbType.quote(rTable)).append(" where ");
                            boolean needClean = false;
                            if (!kIds.isEmpty()) {
                                needClean = true;
                                o2oClean.append(OpenHelper.dbType.quote(key)).append(" in (");
                                for (Integer kId : kIds) {
                                    o2oClean.append(kId).append(", ");
                                }
                                o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(")");
                            }
                            if (!entPares.isEmpty()) {
                                needClean = true;
                                if (!kIds.isEmpty()) {
                                    o2oClean.append(" or ");
                                }
                                o2oClean.append(OpenHelper.dbType.quote(rKey)).append(" in (");
                                for (Entry<E, T> pare : entPares) {
                                    Integer vid = pare.getValue().getId();
                                    vid = vid == null ? tempIdMap.get(pare.getValue()) : vid;
                                    o2oClean.append(vid).append(", ");
                                }
                                o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(")");
                            }
                            if (needClean) {
                                dmlExe(new Stmt(o2oClean));
                            }
                        }

                        // The first row of values holds the two column names, as insertBatch
                        // expects.
                        StringBuilder rsql_i = new StringBuilder("insert into ").append(OpenHelper.dbType.quote(rTable))
                                .append(" (")
                                .append(OpenHelper.dbType.quote(key)).append(", ").append(OpenHelper.dbType.quote(rKey))
                                .append(") ");
                        List<Serializable[]> values = new ArrayList<>();
                        values.add(new Serializable[]{key, rKey});

                        // Partners removed in this run get no relation row.
                        Set<Integer> ignIds = ignRmMap == null ? null : ignRmMap.get(oppOrm);

                        for (Iterator<Entry<E, T>> it = entPares.iterator(); it.hasNext();) {
                            Entry<E, T> pare = it.next();
                            Integer vid = pare.getValue().getId();
                            vid = vid == null ? tempIdMap.get(pare.getValue()) : vid;
                            if (ignIds != null && ignIds.contains(vid)) {
                                it.remove();
                            } else {
                                values.add(new Serializable[]{pare.getKey().getId(), vid});
                            }

                        }
                        if (!entPares.isEmpty()) {
                            // toSql fills the values into the text before dmlExe runs it.
                            dmlExe(new Stmt(OpenHelper.dbType.insertBatch(rsql_i, values.toArray(new Serializable[0][]), OpenHelper.dbType == DbType.MYSQL ? null : orm.getFieldMappings()).toSql()));
                        }
                    }
                }
            }
        }

        /**
         * 将实体按继承链分组后，逐个表批量覆盖存储（含级联对象）
         *
         * @param orm        实体的orm
         * @param entities   待存储的实体集合
         * @param ignoredMap 已处理实体的集合，可能为null
         */
        private static <T extends Entity, E extends Entity> void override(OpenHelper.Orm orm, Set<E> entities,
                                                                          Map.Entry<String, Map<T, Integer>> extraKey, Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap,
                                                                          Map<OpenHelper.Orm, Set<Integer>> tempAdd, Map<OpenHelper.Orm, Set<Entity>> ignoredMap) {

            // Stores entities with the replace statement dbType builds, table by table along their
            // inheritance chains, recursing into relations. The ignore map here holds entity
            // objects per table mapping rather than ids, and it is shared with every recursive
            // call.
            if (entities == null || entities.isEmpty()
                    || (entities.remove(null) && entities.isEmpty())) {
                return;
            }
            if (ignoredMap == null) {
                ignoredMap = new HashMap<>();
                ignoredMap.put(orm, new HashSet<>());
            }

            // =========================== begin =======================================
            // 当有子表的情况下，需要按子表递归存储，每次存完一个子表时，需对ignored 进行重新装配
            // 同时也需要对存储过的进行重新过滤

            List<OpenHelper.Orm> ormChain = new ArrayList<>();
            Map<OpenHelper.Orm, Set<E>> entityMap = new HashMap<>();

            // 将所有当前实体分类，同时记录一个orm链
            entityMapGrouping(ormChain, entityMap, entities);
            for (OpenHelper.Orm _orm : ormChain) {

                Set<E> _entities = entityMap.get(_orm);
                // Drops entities already stored for this table, by object and by id.
                ignoredShrink(_orm, _entities, null, ignoredMap);

                // The call's mapping is passed as extraKeyOrm, so only that table gets the extra
                // key column.
                overrideBatch(_orm, _entities, orm, extraKey, asPermanent, tempIdMap,
                        tempAdd, ignoredMap);
            }
            // ============================ end ========================================
        }

        /**
         * 批量存储实体对象到数据库
         * 将多条记录合为一个批量replace语句以提高执行效率
         *
         * @param orm      实体类的orm
         * @param entities 待存储的entity集合
         */
        private static <T extends Entity, E extends Entity> void overrideBatch(OpenHelper.Orm orm, Set<E> entities,
                                                                               OpenHelper.Orm extraKeyOrm, Map.Entry<String, Map<T, Integer>> extraKey, Set<Entity> asPermanent,
                                                                               Map<Entity, Integer> tempIdMap, Map<OpenHelper.Orm, Set<Integer>> tempOver,
                                                                               Map<OpenHelper.Orm, Set<Entity>> ignoredMap) {

            // Stores one table's rows for a batch: many-to-one targets first, then one
            // replaceBatch statement for these rows, then many-to-many and one-to-one partners
            // with their relation rows, and finally one-to-many children with their key set.
            if (entities == null || entities.isEmpty()
                    || (entities.remove(null) && entities.isEmpty())) {
                return;
            }

            Map<OpenHelper.Orm, Set<T>> m2oToOverNoKey = null;
            Map<OpenHelper.Orm, Set<T>> o2mToOverWithKey = null;
            Map<OpenHelper.Orm, Set<T>> m2mToOverNoKey = null;
            Map<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> m2mRelationIds = null;
            List<String> m2mSqls = null;
            Map<OpenHelper.Orm, Map.Entry<String, Map<T, Integer>>> extraKeys = null;

            Set<Entity> ignored = ignoredMap.get(orm);
            if (ignored == null) {
                ignored = new HashSet<>();
                ignoredMap.put(orm, ignored);
            }
            // Entities are added to ignored only after the batch and its relations are collected,
            // apart from the many-to-one saves below, which hold them there for their own length
            // only. So the ignored checks below still see the state from before this call.
            // Recursive saves in between can still mark other entities.
            Set<Entity> toIgnore = new HashSet<>(ignored);

            // 把当前所有非PERMANENT实体记入asPermanent
            for (E entity : entities) {
                toIgnore.add(entity);
                if (entity.getStatus() != Entity.Status.PERMANENT) {
                    asPermanent.add(entity);
                }
            }

            // 级联对象进行预处理
            for (E entity : entities) {

                // Entities already stored in this run give no targets.
                if (ignored.contains(entity)) {
                    continue;
                }

                try {

                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                        Class<? extends Annotation> mt = fm.getMappingType();

                        // 多对一 ===================================================
                        if (mt == ManyToOne.class) {

                            // Unlike addBatch, targets are not filtered by asPermanent; the ignore
                            // map ends the recursion instead.
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                T oppoEntity = (T) value;
                                OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                                if (m2oToOverNoKey == null) {
                                    m2oToOverNoKey = new HashMap<>();
                                }
                                Set<T> oppoSet = m2oToOverNoKey.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    m2oToOverNoKey.put(oppOrm, oppoSet);
                                }
                                oppoSet.add(oppoEntity);
                            }
                        }
                    }

                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }
            }

            if (m2oToOverNoKey != null) {
                // This batch counts as processed while its targets are saved, so a target that
                // refers back to it, or an entity that refers to itself, ends the recursion.
                ignored.addAll(entities);
                // 多对一 递归处理
                for (Map.Entry<OpenHelper.Orm, Set<T>> toOverEntry : m2oToOverNoKey.entrySet()) {
                    OpenHelper.Orm _orm = toOverEntry.getKey();
                    Set<T> ens = toOverEntry.getValue();
                    ignoredShrink(_orm, ens, null, ignoredMap);
                    override(_orm, ens, null, asPermanent, tempIdMap, tempOver, ignoredMap);
                }
                // Takes the batch back out, so it is marked stored only through toIgnore at the
                // end.
                ignored.removeAll(entities);
            }

            // 做一个副本，以便从中删除已持久化实体
            Set<E> _entities = new HashSet<>(entities);
            // Filtering again after the many-to-one recursion drops entities that the recursion
            // already stored.
            ignoredShrink(orm, _entities, null, ignoredMap);
            if (_entities.isEmpty()) {
                return;
            }
            // Row 0 holds the column names, and one row per entity follows.
            Serializable[][] values = new Serializable[_entities.size() + 1][];

            List<String> colNames = new ArrayList<>();
            colNames.add("id");
            for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                Class<? extends Annotation> mt = fm.getMappingType();

                if (mt == Column.class) {

                    colNames.add(fm.getColumnName());

                } else if (mt == ManyToOne.class) {

                    // Same column order as addBatch: id, then plain columns and key columns in
                    // mapping order, then the extra key column if this table takes it.
                    if (extraKey == null || !extraKey.getKey().equals(fm.getKeyColumn())) {
                        colNames.add(fm.getKeyColumn());
                    }
                }
            }
            if (extraKey != null && orm.equals(extraKeyOrm)) {
                colNames.add(extraKey.getKey());
            }

            values[0] = colNames.toArray(new String[0]);
            boolean needNewId = false;
            boolean needReplace = false;
            int maxId = 0;
            for (E entity : _entities) {
                Integer _id = entity.getId() != null ? entity.getId() : tempIdMap.get(entity);
                if (_id != null) {
                    maxId = _id > maxId ? _id : maxId;
                } else {
                    needNewId = true;
                }
            }
            // Same id rule as addBatch: the larger of the table's max id and the batch's max, plus
            // one.
            int newId = needNewId ? getNewId(orm, maxId) : 0;

            int m2oIdIndex = 0;
            List<T> m2oToSetId = new ArrayList<>();
            List<int[]> m2oIdPos = new ArrayList<>();

            int m2mIdPos = 0;
            List<T> m2mToSetId = new ArrayList<>();

            String tableName = orm.getTableName();
            if (tempOver == null) {
                tempOver = new HashMap<>();
            }
            int row = 1;
            for (E entity : _entities) {
                values[row] = new Serializable[values[0].length];
                int col = 0;
                if (ignored.contains(entity)) {
                    row++;
                    continue;
                }
                if (needNewId && entity.getId() == null) {
                    tempIdMap.put(entity, newId++);
                }
                Integer tempId;
                values[row][col++] = tempId = (entity.getId() == null ? tempIdMap.get(entity) : entity.getId());

                // Set once any row is filled, so the statement runs only when there is something
                // to store.
                needReplace = true;
                Set<Integer> tempOverIds = tempOver.get(orm);
                if (tempOverIds == null) {
                    tempOverIds = new HashSet<>();
                    tempOver.put(orm, tempOverIds);
                }
                // The ids stored per table in this run.
                tempOverIds.add(tempId);
                try {

                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                        Class<? extends Annotation> mt = fm.getMappingType();

                        if (mt == Column.class) {

                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                values[row][col++] = (Serializable) value;
                            } else if (!fm.isNotNull()) {
                                values[row][col++] = null;
                            } else {
                                rollback();
                                throw new DaoException("Field "
                                        + orm.getEntityClass().getSimpleName() + "."
                                        + fm.getFieldName() + " cannot be null!");
                            }

                            // 多对一 =======================================
                        } else if (mt == ManyToOne.class) {

                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                T oppoEntity = (T) value;
                                if (extraKey == null || !extraKey.getKey().equals(fm.getKeyColumn())) {
                                    m2oToSetId.add(oppoEntity);
                                    m2oIdPos.add(new int[]{row, col++});
                                    m2oIdIndex++;
                                }
                                // 多对一 key值为空
                            } else if (!fm.isNotNull()) {
                                // When the key column is the one supplied by extraKey, no cell is
                                // written because the appended extra key column covers it.
                                // Otherwise the cell gets a Java null, as plain columns do.
                                if (extraKey != null && extraKey.getKey().equals(fm.getKeyColumn())) {
                                    // 多对一为空时，不进行操作
                                } else {
                                    values[row][col++] = null;
                                }
                            } else {
                                rollback();
                                throw new DaoException("Field "
                                        + orm.getEntityClass().getSimpleName() + "."
                                        + fm.getFieldName() + " cannot be null!");
                            }
                        }
                    }

                    // The parent id given for this entity by the one-to-many cascade.
                    if (extraKey != null && orm.equals(extraKeyOrm)) {
                        values[row][col++] = extraKey.getValue().get(entity);
                    }

                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }

                row++;
            }

            // Target ids are filled into their cells now that the many-to-one recursion has stored
            // them; for MySQL, no field mappings are passed to replaceBatch.
            if (needReplace) {

                // 多对一处理
                for (int i = 0; i < m2oIdIndex; i++) {
                    int[] pos = m2oIdPos.get(i);
                    T oppoEn = m2oToSetId.get(i);
                    Integer tempId = oppoEn.getId() != null ? oppoEn.getId() : tempIdMap.get(oppoEn);
                    values[pos[0]][pos[1]] = tempId;
                }

                // 真正执行批量保存
                dmlExe(OpenHelper.dbType.replaceBatch(tableName, values
                        , OpenHelper.dbType == DbType.MYSQL ? null : orm.getFieldMappings()));
            }

            // 先存当前实体的期他关联
            for (E entity : _entities) {

                if (ignored.contains(entity)) {
                    continue;
                }

                try {

                    Integer tempId = entity.getId() != null ? entity.getId() : tempIdMap.get(entity);
                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                        Class<? extends Annotation> mt = fm.getMappingType();

                        // 一对多 ======================================================
                        if (mt == OneToMany.class) {

                            OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getFromEntityClass());
                            extraKeyOrm = oppOrm;
                            // An empty key column on the one-to-many mapping means the key is
                            // named on the mapping that points back.
                            String key = fm.getKeyColumn().isEmpty() ? fm.getRelated().getKeyColumn()
                                    : fm.getKeyColumn();
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                // The getter's own set is read directly here; its members are
                                // merged into the per-table set.
                                Set<T> oppoValue = (Set<T>) value;
                                if (o2mToOverWithKey == null) {
                                    o2mToOverWithKey = new HashMap<>();
                                }
                                Set<T> oppoSet = o2mToOverWithKey.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    o2mToOverWithKey.put(oppOrm, oppoSet);
                                }
                                oppoSet.addAll(oppoValue);

                                OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                if (rfm != null) {
                                    Method setter = rfm.getSetter();
                                    for (T oe : oppoValue) {
                                        setter.invoke(oe, entity);
                                    }
                                }

                                if (extraKeys == null) {
                                    extraKeys = new HashMap<>();
                                }
                                Map.Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);

                                // A new entry is added only when the child set is non-empty.
                                if (ek == null) {
                                    Map<T, Integer> ekMap = new HashMap<>();
                                    for (T oe : oppoValue) {
                                        ekMap.put(oe, tempId);
                                    }
                                    if (!ekMap.isEmpty()) {
                                        ek = new AbstractMap.SimpleEntry<>(key, ekMap);
                                        extraKeys.put(oppOrm, ek);
                                    }
                                } else {
                                    Map<T, Integer> ekMap = ek.getValue();
                                    for (T oe : oppoValue) {
                                        ekMap.put(oe, tempId);
                                    }
                                }
                            }

                            // 多对多及一对一 =================================================
                        } else if (mt == ManyToMany.class || mt == OneToOne.class) {

                            OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                Set<T> oppoValue;
                                if (value instanceof Set) {
                                    oppoValue = (Set<T>) value;
                                } else {
                                    oppoValue = new HashSet<>();
                                    oppoValue.add((T) value);
                                }
                                if (m2mToOverNoKey == null) {
                                    m2mToOverNoKey = new HashMap<>();
                                }
                                Set<T> oppoSet = m2mToOverNoKey.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    m2mToOverNoKey.put(oppOrm, oppoSet);
                                }
                                oppoSet.addAll(oppoValue);

                                if (m2mRelationIds == null) {
                                    m2mRelationIds = new HashMap<>();
                                }
                                Set<Map.Entry<Integer, Integer>> rIds = m2mRelationIds.get(fm);
                                if (rIds == null) {
                                    rIds = new HashSet<>();
                                    m2mRelationIds.put(fm, rIds);
                                }
                                if (!oppoValue.isEmpty()) {
                                    for (T oppoEntity : oppoValue) {
                                        // The pair holds this entity's id and the partner's index,
                                        // resolved after the partners are stored.
                                        rIds.add(new AbstractMap.SimpleEntry<>(tempId, m2mIdPos));
                                        m2mToSetId.add(oppoEntity);
                                        m2mIdPos++;
                                    }
                                }
                                if (mt == OneToOne.class) {
                                    OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                    if (rfm != null) {
                                        Method setter = rfm.getSetter();
                                        for (T oe : oppoValue) {
                                            setter.invoke(oe, entity);
                                        }
                                    }
                                }

                            } else if (mt == OneToOne.class && fm.isNotNull()) {
                                rollback();
                                throw new DaoException("Field "
                                        + orm.getEntityClass().getSimpleName() + "."
                                        + fm.getFieldName() + " cannot be null!");
                            }
                        }
                    }

                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }
            }
            // Marks this batch as stored before the partner and child recursion, so links back to
            // it end there.
            ignored.addAll(toIgnore);

            // Partners are stored first, then their relation rows, which replaceBatch builds with
            // the mapping type.
            if (m2mToOverNoKey != null) {
                // 一对一各多对多递归处理
                for (Map.Entry<OpenHelper.Orm, Set<T>> toOverEntry : m2mToOverNoKey.entrySet()) {
                    OpenHelper.Orm _orm = toOverEntry.getKey();
                    Set<T> ens = toOverEntry.getValue();
                    ignoredShrink(_orm, ens, null, ignoredMap);
                    override(_orm, ens, null, asPermanent, tempIdMap, tempOver, ignoredMap);
                }

                // m:m关系保存
                for (Map.Entry<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> rIdEntry
                        : m2mRelationIds.entrySet()) {
                    OpenHelper.Orm.FieldMapping fm = rIdEntry.getKey();
                    Set<Map.Entry<Integer, Integer>> idPares = rIdEntry.getValue();
                    Set<Map.Entry<Integer, Integer>> _realPares = new HashSet<>();
                    for (Map.Entry<Integer, Integer> pareEntry : idPares) {
                        T oppo = m2mToSetId.get(pareEntry.getValue());
                        Integer _key = pareEntry.getKey();
                        Integer _value = oppo.getId() != null ? oppo.getId() : tempIdMap.get(oppo);
                        Map.Entry<Integer, Integer> _realPare = new AbstractMap.SimpleEntry<>(_key, _value);
                        _realPares.add(_realPare);
                    }

                    String[] cols = new String[]{fm.getKeyColumn(), fm.getRelationKeyColumn()};
                    Integer[][] ids = new Integer[_realPares.size()][2];
                    // row is reused as the index into the pair matrix.
                    row = 0;
                    if (!_realPares.isEmpty()) {
                        for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
                            ids[row][0] = pareEntry.getKey();
                            ids[row++][1] = pareEntry.getValue();
                        }
                        if (m2mSqls == null) {
                            m2mSqls = new ArrayList<>();
                        }
                        m2mSqls.add(OpenHelper.dbType.replaceBatch(fm.getRelationTable(), cols, ids,
                                fm.getMappingType()));
                    }
                }
            }

            if (m2mSqls != null) {
                for (String m2mSql : m2mSqls) {
                    dmlExe(new Stmt(m2mSql));
                }
            }

            // Children come last, each with its key column set to its parent's id through ek.
            if (o2mToOverWithKey != null) {
                // 一对多各级联递归处理
                for (Map.Entry<OpenHelper.Orm, Set<T>> toOverEntry : o2mToOverWithKey.entrySet()) {
                    OpenHelper.Orm oppOrm = toOverEntry.getKey();
                    Set<T> ens = toOverEntry.getValue();
                    Map.Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);
                    ignoredShrink(oppOrm, ens, null, ignoredMap);
                    override(oppOrm, ens, ek, asPermanent, tempIdMap, tempOver, ignoredMap);
                }
            }

        }

        // ============================= 工具方程 =========================================

        /**
         * 按表结构将属性分类，同时取得orm链
         * 按getSuperChain方法返回的父类 -》 子类 --》 子子类  ...... 的 链
         * 将实体集合按父类 子类进行分类存入entityMap，
         * 同时记录这些类的链，根据子表对象的entries存在与否来进行存储
         *
         * @param ormChain  存取一个orm链，按继承存取
         * @param entityMap 分别取得相应的entries，key按父类 子类 子子类   ...... 方式存入
         * @param entities  存取主实体
         */
        private static <E extends Entity> void entityMapGrouping(List<OpenHelper.Orm> ormChain,
                                                                 Map<OpenHelper.Orm, Set<E>> entityMap, Set<E> entities) {

            // For example, a subclass entity and a base-class entity give ormChain [base, sub] and
            // entityMap {base: both, sub: the subclass one}. A mapping enters ormChain the first
            // time any entity's chain reaches it, and each chain lists parents before children.
            for (E entity : entities) {
                OpenHelper.Orm realOrm = OpenHelper.getOrm(entity.getClass());
                // 将实体按父类 到子类分类
                List<OpenHelper.Orm> superChain = realOrm.getSuperChain();
                for (OpenHelper.Orm _orm : superChain) {
                    Set<E> ens = entityMap.get(_orm);
                    if (ens == null) {
                        ens = new HashSet<>();
                        entityMap.put(_orm, ens);
                    }
                    ens.add(entity);
                    if (!ormChain.contains(_orm)) {
                        ormChain.add(_orm);
                    }
                }
            }
        }

        /**
         * 根据忽略id集合对实体进行过滤
         *
         * @param orm           当前实体的orm
         * @param entities      实体集合
         * @param ignoredIdMap  已经存储过的实体id集合，可能为null
         * @param ignoredMap    已经处理过的实体集合
         * @param <E>           具体实体类
         */
        private static <E extends Entity> void ignoredShrink(OpenHelper.Orm orm, Set<E> entities,
                                                             Map<OpenHelper.Orm, Set<Integer>> ignoredIdMap, Map<OpenHelper.Orm, Set<Entity>> ignoredMap) {

            // Filters out entities already handled, either by an id map (add and edit paths) or by
            // an entity map (override path); with neither, nothing is removed.
            if (ignoredIdMap == null && ignoredMap == null) {
                return;
            }
            Set<Integer> ignIds;
            if (ignoredIdMap != null) {
                ignIds = ignoredIdMap.get(orm);
            } else {
                ignIds = new HashSet<>();
                Set<Entity> ens = ignoredMap.get(orm);
                if (ens != null) {
                    for (Entity en : ens) {
                        if (en.getId() != null) {
                            ignIds.add(en.getId());
                        }
                    }
                    // A processed entity without an id matches only itself, as Entity.equals has
                    // it, not every other entity without an id.
                    entities.removeAll(ens);
                }
            }

            // In both modes, entities whose id is listed for this table are removed from the set
            // in place.
            if (ignIds != null && !ignIds.isEmpty()) {
                Iterator<E> it = entities.iterator();
                while (it.hasNext()) {
                    E en = it.next();
                    // Matching is by id only, so distinct entities with equal ids count as the
                    // same.
                    if (ignIds.contains(en.getId())) {
                        it.remove();
                    }
                }
            }
        }

        /**
         * 取得表下一个可插入的id
         *
         * @param orm 当前表的orm
         * @param max 已知的最大id
         * @return 一个可用的插入id
         */
        private static int getNewId(OpenHelper.Orm orm, int max) {
            // Reads max(id) of this table; an empty table gives null and so 0.
            int maxId = 0;
            StringBuilder sql = new StringBuilder("select max(").append(OpenHelper.dbType.quote("id")).append(") from ")
                    .append(OpenHelper.dbType.quote(orm.getTableName()));

            ResultList result = reqExe(new Stmt(sql), true);
            if (!result.rows.isEmpty()) {
                ResultList.Row row = result.rows.get(0);
                maxId = row.getInt(0) != null ? row.getInt(0) : 0;
            }
            // For a stored max of 9 and a known max of 12, the result is 13.
            return (maxId > max ? maxId : max) + 1;
        }

        /**
         * 检查是否存在重复ID
         *
         * @param orm       Dao对应的Orm
         * @param entities  需检验的Entity
         * @param tempIdMap 为id为null的Entity临时指定的id
         * @param tempAdd   已记录的重复主键，会并入返回结果
         * @param needOrm   为true时查询orm自身的表，否则查询继承链根的表
         * @return 存在重复主键的Entity id
         */
        private static <T extends Entity> Set<Integer> checkDupIds
        (final OpenHelper.Orm orm, Set<T> entities, Map<Entity, Integer> tempIdMap
                , Map<OpenHelper.Orm, Set<Integer>> tempAdd, boolean needOrm) {
            Set<Integer> dupIds = new HashSet<>();

            if (entities == null || entities.isEmpty()) {
                return dupIds;
            }

            Set<Integer> ids = new HashSet<>();
            for (T e : entities) {
                // An entity without an id is checked by its temporary id, if it has one.
                ids.add(e.getId() == null ? tempIdMap == null ? null : tempIdMap.get(e) : e.getId());
            }
            ids.remove(null);
            if (ids.isEmpty()) {
                return dupIds;
            }

            StringBuilder sql = new StringBuilder();
            // The first element of the ancestor chain is the root table, which holds a row for
            // every class of the hierarchy.
            OpenHelper.Orm superOrm = orm.getSuperChain().get(0);
            if (needOrm) {
                sql.append("select ").append(OpenHelper.dbType.quote("id")).append(" from ")
                        .append(OpenHelper.dbType.quote(orm.getTableName()));
            } else {
                sql.append("select ").append(OpenHelper.dbType.quote("id")).append(" from ")
                        .append(OpenHelper.dbType.quote(superOrm.getTableName()));
            }
            sql.append(" where ").append(OpenHelper.dbType.quote("id")).append(" in (");

            for (Integer id : ids) {
                sql.append(id).append(", ");
            }
            sql.delete(sql.lastIndexOf(","), sql.length()).append(")");

            // show false keeps these lookups out of the log.
            ResultList result = reqExe(new Stmt(sql), false);
            for (ResultList.Row row : result) {
                dupIds.add(row.getInt(0));
            }

            // Ids already inserted in this run for this mapping are added to the result even if
            // not asked about, since callers only test membership. For ids {3, 5} with 3 stored
            // and tempAdd {20}, the result is {3, 20}.
            if (tempAdd != null) {
                Set<Integer> tempAddIds = tempAdd.get(orm);
                if (tempAddIds != null) {
                    dupIds.addAll(tempAddIds);
                }
            }
            return dupIds;
        }

        /**
         * 沿继承链查找字段名对应的FieldMapping，找不到时返回null
         */
        private OpenHelper.Orm.FieldMapping getFieldMapping(String fieldName) {
            // Searches root first, so an ancestor's field wins over a subclass field with the same
            // name; names must match exactly. Callers test "id" on their own before using the
            // result.
            for (OpenHelper.Orm orm : super.orm.getSuperChain()) {
                for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                    if (fm.getFieldName().equals(fieldName)) {
                        return fm;
                    }
                }
            }
            return null;
        }

        /**
         * Copies every mapped field the two classes share, through getter and setter, from the
         * freshly loaded object to the caller's. Relation fields receive the same collection and
         * entity references, not copies. The target is marked permanent.
         */
        private void entityClone(E from, E to) {
            OpenHelper.Orm toOrm = OpenHelper.getOrm(to.getClass());
            OpenHelper.Orm fromOrm = OpenHelper.getOrm(from.getClass());
            List<OpenHelper.Orm.FieldMapping> fromFieldMappings = new ArrayList<>();
            for (OpenHelper.Orm orm : fromOrm.getSuperChain()) {
                fromFieldMappings.addAll(orm.getFieldMappings());
            }

            try {
                for (OpenHelper.Orm orm : toOrm.getSuperChain()) {
                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                        // Mappings are compared as FieldMapping objects, so only mappings the two
                        // chains have in common, such as those of a shared ancestor, are copied.
                        if (fromFieldMappings.contains(fm)) {
                            Object obj = fm.getGetter().invoke(from);
                            fm.getSetter().invoke(to, obj);
                        }
                    }
                }
                to.setStatus(Entity.Status.PERMANENT);
            } catch (ReflectiveOperationException e) {
                rollback();
                throw new DaoException(e.getLocalizedMessage());
            }
        }

        /**
         * 线程安全的实现：每个操作都在同一把锁内执行
         */
        private static class SafeImpl<E extends Entity> extends Impl<E> {
            /**
             * Each public operation here logs and then runs the Impl version while holding the
             * lock below.
             */
            private SafeImpl(Class<E> entityClass) {
                super(entityClass);
            }

            /**
             * A string literal is interned, so every SafeImpl of every entity type locks the same
             * object, and no two operations of any SafeImpl DAO run at once. Plain DAOs and the
             * static raw methods do not take this lock.
             */
            private static final String mutex = "mutex";

            @Override
            public E findById(Integer id) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findById(id);
                }
            }

            @Override
            public List<E> findAll() {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findAll();
                }
            }

            @Override
            public List<E> findByFields(Map<String, Serializable> fieldMap) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findByFields(fieldMap);
                }
            }

            @Override
            public List<E> fuzzyFind(Fuzzy... fuzzies) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fuzzyFind(fuzzies);
                }
            }

            @Override
            public List<E> findByCriteria(Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findByCriteria(cri);
                }
            }

            @Override
            public List<E> findSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findSortedInterval(cri, sort, startIndex, count);
                }
            }

            @Override
            public <T extends Comparable<? super T>> T getAggr(Aggr<T> aggr, Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.getAggr(aggr, cri);
                }
            }

            @Override
            public E fullFind(Integer id) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    // Impl.fullFind calls findById through this object, which is the SafeImpl
                    // override, so the same thread takes the lock again and "In safe mode:" is
                    // logged twice.
                    return super.fullFind(id);
                }
            }

            @Override
            public List<E> fullFind(Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fullFind(cri);
                }
            }

            @Override
            public List<E> fullFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fullFindSortedInterval(cri, sort, startIndex, count);
                }
            }

            @Override
            public E simpleFind(Integer id) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.simpleFind(id);
                }
            }

            @Override
            public List<E> simpleFind(Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.simpleFind(cri);
                }
            }

            @Override
            public List<E> simpleFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.simpleFindSortedInterval(cri, sort, startIndex, count);
                }
            }

            @Override
            public void add(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    // Impl.add(E...) calls the overridden collection add, which takes the lock
                    // again; synchronized blocks are reentrant, so the thread does not block
                    // itself.
                    super.add(entities);
                }
            }

            @Override
            public void add(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.add(entities);
                }
            }

            @Override
            public void remove(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.remove(entities);
                }
            }

            @Override
            public void remove(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.remove(entities);
                }
            }

            @Override
            public void edit(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.edit(entities);
                }
            }

            @Override
            public void edit(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.edit(entities);
                }
            }

            @Override
            public void fullAdd(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullAdd(entities);
                }
            }

            @Override
            public void fullAdd(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullAdd(entities);
                }
            }

            @Override
            public void fullEdit(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullEdit(entities);
                }
            }

            @Override
            public void fullEdit(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullEdit(entities);
                }
            }

            @Override
            public void simpleAdd(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleAdd(entities);
                }
            }

            @Override
            public void simpleAdd(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleAdd(entities);
                }
            }

            @Override
            public void simpleEdit(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleEdit(entities);
                }
            }

            @Override
            public void simpleEdit(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleEdit(entities);
                }
            }

            @Override
            public E attachAndRefresh(E entity) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    // Impl.attachAndRefresh(E) calls the varargs overload, which is also
                    // overridden here, so the same thread enters the lock twice.
                    return super.attachAndRefresh(entity);
                }
            }

            @Override
            public List<E> attachAndRefresh(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.attachAndRefresh(entities);
                }
            }

            @Override
            public List<E> attachAndRefresh(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.attachAndRefresh(entities);
                }
            }

            @Override
            public void attachAndOverride(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.attachAndOverride(entities);
                }
            }

            @Override
            public void attachAndOverride(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.attachAndOverride(entities);
                }
            }
        }
    }
}
