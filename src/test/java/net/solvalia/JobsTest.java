/*
 * Exercises each library job through the Dao and OpenHelper calls a user would make, against the
 * shared test database that TestDb opens. Every test starts from tables emptied by TestDb.clear
 * and checks results in one of two ways. Some reload entities through a Dao, and others read
 * catalog or table rows through rawSelect. The helpers turn result rows and entity lists into
 * sets, so the checks ignore row order. addPersons gives its fixtures predictable ages and scores,
 * and RulesTest reuses it. The disconnect test is ordered last because it closes the connection
 * that every other test shares.
 */
package net.solvalia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestMethodOrder;

import net.solvalia.Model.*;

/** One test a job, as a user of the library calls it; runs after RulesTest, and disconnects last. */
@Order(2)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

    /**
     * Opens the test database once for the class; every test here uses that connection.
     */
    @BeforeAll
    static void open() throws Exception {
        TestDb.open();
    }

    /**
     * Empties the tables before each test, so counts such as a findAll size of one are not
     * affected by earlier tests.
     */
    @BeforeEach
    void clear() {
        TestDb.clear();
    }

    /**
     * Collects the text of one column from each row into a set, so duplicates and order are
     * dropped.
     */
    static Set<String> column(ResultList rows, int index) {
        Set<String> values = new HashSet<String>();
        for (ResultList.Row row : rows)
            values.add(row.getString(index));
        return values;
    }

    static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    static Set<String> names(List<Person> persons) {
        Set<String> names = new HashSet<String>();
        for (Person p : persons)
            names.add(p.getName());
        return names;
    }

    /**
     * The i-th person gets age 20 + 10i and score 1.5(i + 1); for four names that is ages 20, 30,
     * 40, 50 and scores 1.5, 3.0, 4.5, 6.0. All are stored in one add call, and the returned list
     * holds the same objects, which the callers then read ids from.
     */
    static List<Person> addPersons(String... names) {
        List<Person> persons = new ArrayList<Person>();
        for (int i = 0; i < names.length; i++)
            persons.add(new Person(names[i], 20 + i * 10, 1.5 * (i + 1)));
        Dao.make(Person.class).add(persons);
        return persons;
    }

    @Test
    void initCreatesTheDatabaseAndTheTablesOfEveryMapping() {
        // Expects one table for each mapped class in Model plus three join tables; the query reads
        // the whole test schema, so a new mapped class or relation needs its table name added
        // here.
        assertEquals(set("person", "dept", "emp", "student", "course", "husband", "wife",
                "animal", "dog", "r_course_student", "r_husband_wife", "node", "peer", "r_peer_peer", "shelf", "box", "item"),
                column(Dao.rawSelect("select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA='backend_test'"), 0));
        // classes that refer to themselves: a many-to-many keeps its two named key columns
        assertEquals(set("peer_id", "link_id"),
                column(Dao.rawSelect("select COLUMN_NAME from information_schema.COLUMNS where TABLE_SCHEMA='backend_test' and TABLE_NAME='r_peer_peer'"), 0));
        // The emp table has a dept_id key column for its many-to-one reference, while Dept's
        // one-to-many side adds no column here.
        assertEquals(set("id", "name", "dept_id"),
                column(Dao.rawSelect("select COLUMN_NAME from information_schema.COLUMNS where TABLE_SCHEMA='backend_test' and TABLE_NAME='emp'"), 0));
        // The subclass table holds a foreign key to its superclass table.
        assertEquals(set("animal"),
                column(Dao.rawSelect("select REFERENCED_TABLE_NAME from information_schema.KEY_COLUMN_USAGE where TABLE_SCHEMA='backend_test' and TABLE_NAME='dog' and REFERENCED_TABLE_NAME is not null"), 0));
    }

    @Test
    void backupAndRebuildMovesTheRowsIntoABackupDatabase() {
        addPersons("Kept");
        // Takes every mapped class, as init does, and is expected to leave empty tables behind.
        OpenHelper.backupAndRebuild(Model.ALL);
        assertTrue(Dao.make(Person.class).findAll().isEmpty());
        // Underscores are escaped because _ matches any one character in LIKE; the Java string's
        // double backslash reaches SQL as a single backslash.
        Set<String> backups = column(Dao.rawSelect("select SCHEMA_NAME from information_schema.SCHEMATA where SCHEMA_NAME like 'backend\\_test\\_backup\\_%'"), 0);
        // Expects exactly one matching backup schema, the one made just above.
        assertEquals(1, backups.size());
        assertEquals(set("Kept"),
                column(Dao.rawSelect("select `name` from `" + backups.iterator().next() + "`.`person`"), 0));
        // Rows added after the rebuild land in the new tables, and only they are found there.
        addPersons("New");
        assertEquals(set("New"), names(Dao.make(Person.class).findAll()));
    }

    /**
     * Checks three logging modes: placeholders in the SQL, values written inline, and no logging
     * at all.
     */
    @Test
    void showSqlLogsPlaceholdersOrValuesOrNothing() {
        Dao<Person> dao = Dao.make(Person.class);
        try {
            OpenHelper.openShowSql();
            assertTrue(TestDb.logOf(() -> dao.findByCriteria(Cri.eq("name", "Shown"))).contains("where `name`=?"));
            OpenHelper.openFullSql();
            assertTrue(TestDb.logOf(() -> dao.findByCriteria(Cri.eq("name", "Shown"))).contains("where `name`='Shown'"));
            OpenHelper.closeShowSql();
            assertFalse(TestDb.logOf(() -> dao.findByCriteria(Cri.eq("name", "Shown"))).contains("DML"));
        } finally {
            // Restores placeholder logging even when an assertion fails, so later tests run with
            // the same log mode.
            OpenHelper.openShowSql();
        }
    }

    /**
     * Ordered last because it closes the connection that the other tests share; after it, any Dao
     * call throws DaoException.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void disconnectClosesTheConnection() throws SQLException {
        OpenHelper.disconnect();
        assertTrue(OpenHelper.getConnection().isClosed());
        assertThrows(DaoException.class, () -> Dao.rawSelect("select 1"));
    }

    public static class Unmapped extends Entity {}

    /**
     * Dao.make and Dao.makeSafe each keep one Dao per class, and the two modes never share an
     * instance.
     */
    @Test
    void makeGivesOneDaoPerClassAndModeAndRefusesUnmappedClasses() {
        assertSame(Dao.make(Person.class), Dao.make(Person.class));
        assertSame(Dao.makeSafe(Person.class), Dao.makeSafe(Person.class));
        assertNotSame(Dao.make(Person.class), Dao.makeSafe(Person.class));
        assertThrows(DaoException.class, () -> Dao.make(Unmapped.class));
    }

    /**
     * Compares the three add modes. simpleAdd stores only the entity, so the dept keeps a null id
     * and reloads as null. add stores one level of references. fullAdd also reaches the second emp
     * through the dept's set, because the Emp constructor put it there.
     */
    @Test
    void addGivesIdsAndAddsReferencesByCascadeMode() {
        Dao<Emp> emps = Dao.make(Emp.class);
        Emp simple = new Emp("Simple", new Dept("Left out"));
        emps.simpleAdd(simple);
        assertEquals(Entity.Status.PERMANENT, simple.getStatus());
        assertNull(simple.getDept().getId());
        assertNull(emps.findById(simple.getId()).getDept());

        Emp normal = new Emp("Normal", new Dept("One level"));
        emps.add(normal);
        assertEquals("One level", emps.findById(normal.getId()).getDept().getName());

        Dept dept = new Dept("Full");
        Emp first = new Emp("First", dept), second = new Emp("Second", dept);
        emps.fullAdd(first);
        assertNotNull(second.getId());
        assertEquals(new HashSet<Integer>(Arrays.asList(first.getId(), second.getId())),
                idsOf(Dao.make(Dept.class).findById(dept.getId()).getEmps()));
        // The in-memory dept still holds both emps after the cascade.
        assertEquals(2, dept.getEmps().size());

        // two new entities that refer to each other
        Node a = new Node("A", null), b = new Node("B", a);
        // Closes a cycle between two new nodes; fullAdd must store both and link a's parent to b.
        a.setParent(b);
        Dao.make(Node.class).fullAdd(a);
        assertEquals(b.getId(), Dao.make(Node.class).findById(a.getId()).getParent().getId());
    }

    static Set<Integer> idsOf(Set<? extends Entity> entities) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Entity e : entities)
            ids.add(e.getId());
        return ids;
    }

    /**
     * Compares the three find modes. simpleFind loads no reference, findById loads one level so
     * the dept's emps stay empty, and fullFind loads the graph so that the emp reached back
     * through the dept is the very object returned.
     */
    @Test
    void findByIdAndAllLoadReferencesByCascadeMode() {
        Dept dept = new Dept("Sales");
        Emp emp = new Emp("Ann", dept);
        Dao.make(Dept.class).fullAdd(dept);
        Dao<Emp> emps = Dao.make(Emp.class);

        assertNull(emps.simpleFind(emp.getId()).getDept());
        Emp normal = emps.findById(emp.getId());
        assertEquals("Sales", normal.getDept().getName());
        assertTrue(normal.getDept().getEmps().isEmpty());
        Emp full = emps.fullFind(emp.getId());
        assertSame(full, full.getDept().getEmps().iterator().next());
        // An id with no row gives null, not an exception.
        assertNull(emps.findById(emp.getId() + 100));
        assertEquals(1, emps.findAll().size());
        // a failed full find leaves the next find normal
        assertThrows(DaoException.class, () -> emps.fullFind(Cri.gt("dept", 1)));
        assertTrue(emps.findById(emp.getId()).getDept().getEmps().isEmpty());
    }

    @Test
    void findByFieldsMatchesEveryField() {
        // The three persons get ages 20, 30 and 40, so only the second one named Ann matches both
        // name and age.
        addPersons("Ann", "Bob", "Ann");
        Map<String, Serializable> fields = new HashMap<String, Serializable>();
        fields.put("name", "Ann");
        fields.put("age", 40);
        List<Person> found = Dao.make(Person.class).findByFields(fields);
        assertEquals(1, found.size());
        assertEquals(40, found.get(0).getAge());
    }

    @Test
    void fuzzyFindMatchesStartEndOrAnywhere() {
        addPersons("Anna", "Hannah", "Joanna");
        Dao<Person> dao = Dao.make(Person.class);
        // Each mode matches only one name here: the start pattern matches just Anna, the end
        // pattern just Hannah, and the anywhere pattern just Joanna.
        assertEquals(set("Anna"), names(dao.fuzzyFind(Fuzzy.of("name", "An", Fuzzy.MATCH_START))));
        assertEquals(set("Hannah"), names(dao.fuzzyFind(Fuzzy.of("name", "ah", Fuzzy.MATCH_END))));
        assertEquals(set("Joanna"), names(dao.fuzzyFind(Fuzzy.of("name", "oan", Fuzzy.MATCH_ANYWHERE), null)));
    }

    @Test
    void findByCriteriaCombinesAtoms() {
        // With ages 20, 30, 40, 50 and scores 1.5, 3.0, 4.5, 6.0, age >= 30 without Cid gives Bob
        // and Dan, score < 2.0 gives only Ann, and age between 35 and 60 gives Cid and Dan; each
        // find mode applies the criteria.
        addPersons("Ann", "Bob", "Cid", "Dan");
        Dao<Person> dao = Dao.make(Person.class);
        assertEquals(set("Bob", "Dan"),
                names(dao.findByCriteria(Cri.ge("age", 30).and(Cri.ne("name", "Cid")))));
        assertEquals(set("Ann"), names(dao.simpleFind(Cri.lt("score", 2.0))));
        assertEquals(set("Cid", "Dan"), names(dao.fullFind(Cri.bt("age", 35, 60))));
    }

    @Test
    void findSortedIntervalOrdersAndLimits() {
        addPersons("Ann", "Bob", "Cid", "Dan");
        Dao<Person> dao = Dao.make(Person.class);
        // Sorted by age descending the order is Dan, Cid, Bob, Ann; the start of 1 is zero-based,
        // so skipping one and taking two gives Cid, Bob.
        List<Person> middle = dao.findSortedInterval(null, new Sort().desc("age"), 1, 2);
        assertEquals(Arrays.asList("Cid", "Bob"), Arrays.asList(middle.get(0).getName(), middle.get(1).getName()));
        // Ids grow in insertion order, so ascending id order gives the remaining three in the
        // order they were added.
        List<Person> all = dao.simpleFindSortedInterval(Cri.ne("name", "Ann"), new Sort().asc("id"), 0, Sort.MAX);
        assertEquals(Arrays.asList("Bob", "Cid", "Dan"), Arrays.asList(all.get(0).getName(), all.get(1).getName(), all.get(2).getName()));
        assertEquals(1, dao.fullFindSortedInterval(null, null, 3, Integer.MIN_VALUE).size());
    }

    @Test
    void getAggrComputesOverTheRowsTheCriteriaSelect() {
        List<Person> persons = addPersons("Ann", "Bob", "Cid");
        // The first person keeps a null birth date, and edit writes the two dates that are set.
        persons.get(1).setBorn(new SimpleDate(1990, 5, 6, 7, 8, 9));
        persons.get(2).setBorn(new SimpleDate(1980, 1, 2));
        Dao<Person> dao = Dao.make(Person.class);
        dao.edit(persons);
        assertEquals(3, (int) dao.getAggr(Aggr.count(), null));
        // Ages 20, 30 and 40, and only 30 and 40 pass age > 20, giving 70.
        assertEquals(70.0, dao.getAggr(Aggr.sum("age", false), Cri.gt("age", 20)), 1e-9);
        // Without Cid the names are Ann and Bob, and Bob is the larger string.
        assertEquals("Bob", dao.getAggr(Aggr.maxString("name"), Cri.ne("name", "Cid")));
        // The null birth date does not win, and the later of the two set dates is returned with
        // its time.
        assertEquals(new SimpleDate(1990, 5, 6, 7, 8, 9), dao.getAggr(Aggr.maxDatetime("born"), null));
        // Scores 1.5 and 3.0 pass score < 4.0, so the ages are 20 and 30 and the minimum is 20.
        assertEquals(20, (int) dao.getAggr(Aggr.minInt("age"), Cri.lt("score", 4.0)));
    }

    @Test
    void editWritesFieldsAndReferences() {
        Dept dept = new Dept("Old");
        Emp stays = new Emp("Stays", dept), leaves = new Emp("Leaves", dept);
        Dao<Dept> depts = Dao.make(Dept.class);
        depts.fullAdd(dept);

        dept.setName("New");
        // Replacing the set before the new emp is built matters: the Emp constructor adds itself
        // to the dept's current set, which then holds Stays and Joins but not Leaves.
        dept.setEmps(new HashSet<Emp>(Arrays.asList(stays)));
        Emp joins = new Emp("Joins", dept);
        stays.setName("Stayed");
        // fullEdit writes the new name, adds the new emp, writes the changed emp and clears the
        // dept key of the emp that left the set.
        depts.fullEdit(dept);
        assertNotNull(joins.getId());
        Dept found = depts.findById(dept.getId());
        assertEquals("New", found.getName());
        assertEquals(new HashSet<Integer>(Arrays.asList(stays.getId(), joins.getId())), idsOf(found.getEmps()));
        assertEquals("Stayed", Dao.make(Emp.class).findById(stays.getId()).getName());
        assertNull(Dao.make(Emp.class).findById(leaves.getId()).getDept());

        dept.setName("Simple");
        // simpleEdit writes only the dept's own fields.
        depts.simpleEdit(dept);
        assertEquals("Simple", depts.simpleFind(dept.getId()).getName());

        // stored entities linked to each other
        Dao<Node> nodes = Dao.make(Node.class);
        Node a = new Node("A", null), b = new Node("B", null);
        nodes.add(a, b);
        a.setParent(b);
        b.setParent(a);
        // Editing only a reaches b through its parent reference, so both rows get their new parent
        // key.
        nodes.fullEdit(a);
        assertEquals(b.getId(), nodes.findById(a.getId()).getParent().getId());
        assertEquals(a.getId(), nodes.findById(b.getId()).getParent().getId());
    }

    @Test
    void removeDeletesRowsAndDetaches() {
        Dept dept = new Dept("Gone");
        Emp emp = new Emp("Orphan", dept);
        Dao.make(Dept.class).fullAdd(dept);
        // The emp is not removed with the dept; its dept reference is cleared instead, and the
        // dept becomes DETACHED.
        Dao.make(Dept.class).remove(dept);
        assertEquals(Entity.Status.DETACHED, dept.getStatus());
        assertNull(Dao.make(Dept.class).findById(dept.getId()));
        assertNull(Dao.make(Emp.class).findById(emp.getId()).getDept());

        // children without a way back are removed with their parent, down to an empty box
        Dao<Shelf> shelves = Dao.make(Shelf.class);
        Shelf full = new Shelf(), empty = new Shelf();
        Box box = new Box();
        full.getBoxes().add(box);
        box.getItems().add(new Item("Kept in box"));
        shelves.fullAdd(full, empty);
        // Removing a shelf that holds no boxes works too.
        shelves.remove(empty);
        // Removing the full shelf removes its box and the box's item, since neither refers back to
        // its parent.
        shelves.remove(full);
        assertTrue(shelves.findAll().isEmpty());
        assertTrue(Dao.make(Item.class).findAll().isEmpty());
    }

    @Test
    void attachAndRefreshReloadsKnownIdsAndAddsUnknownOnes() {
        // The stored person is the first one from addPersons, so its row holds age 20.
        Person stored = addPersons("Stored").get(0);
        Person stale = new Person("Stale", 99, 0);
        stale.setId(stored.getId());
        Person unknown = new Person("Unknown", 1, 1);
        unknown.setId(stored.getId() + 10);
        // The stale copy shares a stored id, so it is reloaded and its name and age are
        // overwritten by the row. The other id has no row, so that entity is added with its own
        // fields, and both come back attached.
        List<Person> attached = Dao.make(Person.class).attachAndRefresh(stale, unknown);
        assertEquals(2, attached.size());
        assertEquals("Stored", stale.getName());
        assertEquals(20, stale.getAge());
        assertEquals(Entity.Status.PERMANENT, stale.getStatus());
        assertEquals("Unknown", Dao.make(Person.class).findById(unknown.getId()).getName());
    }

    @Test
    void attachAndOverrideWritesOverRowsOrAddsThem() {
        Person stored = addPersons("Stored").get(0);
        Person over = new Person("Over", 77, 7);
        over.setId(stored.getId());
        Person added = new Person("Added", 1, 1);
        // The first entity has a stored id, so its fields overwrite the row; the second has no id,
        // so it is inserted.
        Dao.make(Person.class).attachAndOverride(over, added);
        assertEquals(Entity.Status.PERMANENT, over.getStatus());
        assertEquals(77, Dao.make(Person.class).findById(stored.getId()).getAge());
        assertEquals("Added", Dao.make(Person.class).findById(added.getId()).getName());

        // new entities with references: to another new one, with none, and to itself
        Dao<Node> nodes = Dao.make(Node.class);
        Node parent = new Node("Parent", null), child = new Node("Child", parent), loop = new Node("Loop", null);
        loop.setParent(loop);
        // Only the child and the loop are passed in; the new parent is still stored through the
        // child's reference, and a node that is its own parent is stored with its own id.
        nodes.attachAndOverride(child, loop);
        assertEquals("Parent", nodes.findById(child.getId()).getParent().getName());
        assertEquals(loop.getId(), nodes.findById(loop.getId()).getParent().getId());
    }

    @Test
    void rawSqlRunsSelectsAndDmlWithTypedGetters() throws SQLException {
        // Inserts a row with an explicit id and text for the enum and the custom point, so the
        // typed getters below read values written outside the mapping.
        Dao.rawDml("insert into `person` (`id`, `name`, `age`, `score`, `vip`, `born`, `level`, `home`) values (5, 'Raw', 41, 2.5, 1, '2001-02-03 04:05:06', 'HIGH', '3;4')");
        ResultList rows = Dao.rawSelect("select * from `person` where `id`=5");
        ResultList.Row row = rows.iterator().next();
        assertEquals(5, (int) row.getInt("id"));
        assertEquals(41L, (long) row.getLong("age"));
        assertEquals(2.5, row.getDouble("score"), 1e-9);
        assertEquals("Raw", row.getString("name"));
        assertTrue(row.getBoolean("vip"));
        assertEquals(new SimpleDate(2001, 2, 3, 4, 5, 6), row.getDateTime("born"));
        assertEquals(Level.HIGH, row.getEnum(Level.class, "level"));
        // The text 3;4 is turned back into a Point by its toFieldValue, so y is 4.
        assertEquals(4, row.getCustomTypeValue(Point.class, "home").getY());
        // No value was inserted for note, so it reads back as null.
        assertNull(row.getString("note"));
        // rawSelect refuses a statement that is not a select, and rawDml refuses one that is not
        // DML; both throw DaoException.
        assertThrows(DaoException.class, () -> Dao.rawSelect("delete from `person`"));
        assertThrows(DaoException.class, () -> Dao.rawDml("drop table `person`"));
        // committed: a connection of its own sees the row, and the rejected statements' rollback kept it
        try (Connection other = TestDb.server();
                ResultSet rs = other.createStatement().executeQuery("select `name` from `" + TestDb.NAME + "`.`person` where `id`=5")) {
            assertTrue(rs.next());
            assertEquals("Raw", rs.getString(1));
        }
    }

    @Test
    void simpleDateParsesBuildsFormatsAndIsStored() {
        // 2020 is a leap year, so 29 February is a valid date.
        SimpleDate parsed = new SimpleDate("2020-02-29 23:59:58");
        assertEquals(2020, parsed.getYear());
        assertEquals(2, parsed.getMonth());
        assertEquals(29, parsed.getDate());
        assertEquals(new SimpleDate(2020, 2, 29, 23, 59, 58), parsed);
        assertEquals("2020-02-29", parsed.formatDate());
        assertEquals("23:59:58", parsed.formatTime());
        assertEquals("29/02/2020", new SimpleDate("2020-02-29").format("dd/MM/yyyy"));
        assertThrows(DateTimeException.class, () -> new SimpleDate("not a date"));
        // members it inherits from Timestamp keep to its fields
        assertEquals(LocalDateTime.of(2020, 12, 31, 23, 59, 58), new SimpleDate(2020, 12, 31, 23, 59, 58).toLocalDateTime());
        SimpleDate moved = new SimpleDate(2000, 1, 1);
        // setTime moves the whole date, and the year fields follow it.
        moved.setTime(parsed.getTime());
        assertEquals(2020, moved.getYear());
        // Five milliseconds later, within the same second, still compares equal.
        assertTrue(parsed.equals(new SimpleDate(new Date(parsed.getTime() + 5))));
        SimpleDate copy = (SimpleDate) parsed.clone();
        // The clone is independent, so changing its year leaves the original as it was.
        copy.setYear(2021);
        assertEquals(2020, parsed.getYear());
        // another zone: equal to itself and to the same instant, with the same hash
        SimpleDate tokyo = new SimpleDate(TimeZone.getTimeZone("GMT+9")), same = new SimpleDate((Date) tokyo);
        // Equality is checked both ways and against itself, through the Object overload.
        assertTrue(tokyo.equals((Object) tokyo) && tokyo.equals((Object) same) && same.equals((Object) tokyo));
        assertEquals(same.hashCode(), tokyo.hashCode());

        Person p = new Person("Dated", 1, 1);
        p.setBorn(parsed);
        Dao.make(Person.class).add(p);
        assertEquals(parsed, Dao.make(Person.class).findById(p.getId()).getBorn());
        // A criteria value of SimpleDate matches the stored date and time exactly.
        assertEquals(1, Dao.make(Person.class).findByCriteria(Cri.eq("born", new SimpleDate(2020, 2, 29, 23, 59, 58))).size());
    }

    @Test
    void customFieldTypesAndEnumsAreStoredAsText() {
        Person p = new Person("Custom", 1, 1);
        p.setHome(new Point(12, -3));
        p.setLevel(Level.LOW);
        Dao.make(Person.class).add(p);
        // The point is stored through toText, so (12, -3) becomes the text 12;-3.
        assertEquals("12;-3", Dao.rawSelect("select `home` from `person`").iterator().next().getString(0));
        Person found = Dao.make(Person.class).findById(p.getId());
        assertEquals(new Point(12, -3), found.getHome());
        assertEquals(Level.LOW, found.getLevel());
        // A criteria value of the custom type is compared through its text form.
        assertEquals(1, Dao.make(Person.class).findByCriteria(Cri.eq("home", new Point(12, -3))).size());
    }
}
