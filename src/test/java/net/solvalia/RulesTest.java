/*
 * Checks the rules that the jobs depend on: refusals of wrong entity states and of fields that do
 * not allow an operation, negative interval bounds, empty inputs, each criteria atom, and nested
 * criteria. It also covers finds through a superclass, both sides of many-to-many and one-to-one
 * relations, and a safe Dao used by two threads. It shares the test database and its per-test
 * clearing with JobsTest and reuses that class's helpers, so the fixtures have the same ages 20,
 * 30, 40 and 50.
 */
package net.solvalia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import net.solvalia.Model.*;

/** The rules, branches and error paths that the jobs rest on; runs before JobsTest. */
@Order(1)
class RulesTest {

    @BeforeAll
    static void open() throws Exception {
        TestDb.open();
    }

    @BeforeEach
    void clear() {
        TestDb.clear();
    }

    @Test
    void writesRefuseEntitiesInTheWrongStateAndRollBack() {
        Dao<Person> dao = Dao.make(Person.class);
        Person stored = JobsTest.addPersons("Stored").get(0);
        // A stored entity cannot be added again.
        assertThrows(DaoException.class, () -> dao.add(stored));
        // Editing a transient entity throws, and the log shows the transaction was rolled back.
        assertTrue(TestDb.logOf(() -> assertThrows(DaoException.class, () -> dao.edit(new Person("Transient", 1, 1)))).contains("Rolled back!"));
        assertThrows(DaoException.class, () -> dao.remove(new Person("Transient", 1, 1)));
        Person sameId = new Person("Same id", 1, 1);
        sameId.setId(stored.getId());
        // A new entity with an id already in the table is refused.
        assertThrows(DaoException.class, () -> dao.add(sameId));
        Dao.rawDml("delete from `person`");
        // After its row is deleted behind the Dao's back, editing the stored entity is refused.
        assertThrows(DaoException.class, () -> dao.edit(stored));
    }

    @Test
    void intervalsRefuseNegativeStartsAndCounts() {
        JobsTest.addPersons("Ann", "Bob");
        Dao<Person> dao = Dao.make(Person.class);
        assertThrows(DaoException.class, () -> dao.findSortedInterval(null, null, -1, 1));
        assertThrows(DaoException.class, () -> dao.findSortedInterval(null, null, 0, -1));
        // A count of zero gives an empty list, not an error.
        assertTrue(dao.findSortedInterval(null, null, 0, 0).isEmpty());
        // Two persons sorted by name, skipping one, leave one.
        assertEquals(1, dao.findSortedInterval(null, new Sort().asc("name"), 1, Sort.MAX).size());
    }

    @Test
    void criteriaSortsAggregatesAndFuzziesRefuseFieldsThatDoNotAllowThem() {
        Dao<Emp> emps = Dao.make(Emp.class);
        // Each call uses a field that does not allow the operation: an ordering on a reference, an
        // unknown field, a sort on a reference, sum or datetime max on text, a fuzzy on an int and
        // an int max on a double. Each throws DaoException.
        assertThrows(DaoException.class, () -> emps.findByCriteria(Cri.gt("dept", 1)));
        assertThrows(DaoException.class, () -> emps.findByCriteria(Cri.eq("nothing", 1)));
        assertThrows(DaoException.class, () -> emps.findSortedInterval(null, new Sort().asc("dept"), 0, 1));
        assertThrows(DaoException.class, () -> emps.getAggr(Aggr.sum("name", false), null));
        assertThrows(DaoException.class, () -> emps.getAggr(Aggr.maxDatetime("name"), null));
        assertThrows(DaoException.class, () -> Dao.make(Person.class).fuzzyFind(Fuzzy.of("age", "1", Fuzzy.MATCH_START)));
        assertThrows(DaoException.class, () -> Dao.make(Person.class).getAggr(Aggr.maxInt("score"), null));
    }

    @Test
    void noFieldsOrFuzziesFindEveryEntity() {
        JobsTest.addPersons("Ann", "Bob");
        Dao<Person> dao = Dao.make(Person.class);
        // An empty field map, no fuzzies, a null fuzzy and null criteria each put no condition on
        // the find.
        assertEquals(JobsTest.set("Ann", "Bob"), JobsTest.names(dao.findByFields(Collections.<String, Serializable>emptyMap())));
        assertEquals(JobsTest.set("Ann", "Bob"), JobsTest.names(dao.fuzzyFind()));
        assertEquals(JobsTest.set("Ann", "Bob"), JobsTest.names(dao.fuzzyFind((Fuzzy) null)));
        assertEquals(JobsTest.set("Ann", "Bob"), JobsTest.names(dao.findByCriteria(null)));
    }

    @Test
    void criteriaAtomsSelectTheirRows() {
        List<Person> persons = JobsTest.addPersons("Ann", "Bob", "Cid", "Dan");
        persons.get(0).setNote("long text");
        Dao<Person> dao = Dao.make(Person.class);
        dao.edit(persons.get(0));
        assertEquals(JobsTest.set("Ann"), JobsTest.names(dao.findByCriteria(Cri.eq("note", "long text"))));
        // Comparing with null selects the rows whose note is unset, and ne with null selects the
        // one that is set.
        assertEquals(JobsTest.set("Bob", "Cid", "Dan"), JobsTest.names(dao.findByCriteria(Cri.eq("note", null))));
        assertEquals(JobsTest.set("Ann"), JobsTest.names(dao.findByCriteria(Cri.ne("note", null))));
        assertEquals(JobsTest.set("Ann", "Bob"), JobsTest.names(dao.findByCriteria(Cri.le("age", 30))));
        // Not between 25 and 45 keeps ages 20 and 50.
        assertEquals(JobsTest.set("Ann", "Dan"), JobsTest.names(dao.findByCriteria(Cri.nb("age", 25, 45))));
        assertEquals(JobsTest.set("Bob", "Dan"), JobsTest.names(dao.findByCriteria(Cri.in("name", "Bob", "Dan", "Eve"))));
        assertEquals(JobsTest.set("Ann", "Cid"), JobsTest.names(dao.findByCriteria(Cri.ni("name", "Bob", "Dan"))));
        // The two-argument Fuzzy passes the pattern with its own wildcard.
        assertEquals(JobsTest.set("Cid"), JobsTest.names(dao.findByCriteria(Cri.lk(Fuzzy.of("name", "C%")))));
        // Raw SQL goes into the condition as written: age * 2 > 90 means age > 45, which only 50
        // passes.
        assertEquals(JobsTest.set("Dan"), JobsTest.names(dao.findByCriteria(Cri.raw("`age` * 2 > 90"))));
        assertEquals(JobsTest.set("Bob"), JobsTest.names(dao.findByCriteria(Cri.eq("id", persons.get(1).getId()))));
    }

    @Test
    void criteriaLinksNestAndEmptySetsAreConstant() {
        JobsTest.addPersons("Ann", "Bob", "Cid", "Dan");
        Dao<Person> dao = Dao.make(Person.class);
        // The inner and is built first, so this reads Ann or age in (30, 50), giving Ann and Cid
        // aged 40.
        assertEquals(JobsTest.set("Ann", "Cid"), JobsTest.names(dao.findByCriteria(Cri.eq("name", "Ann").or(Cri.gt("age", 30).and(Cri.lt("age", 50))))));
        // Calls group left to right: (Ann or age > 30) and age > 20, where Ann at 20 fails; the
        // double not cancels out, leaving Cid and Dan.
        assertEquals(JobsTest.set("Cid", "Dan"), JobsTest.names(dao.findByCriteria(Cri.eq("name", "Ann").or(Cri.gt("age", 30)).and(Cri.gt("age", 20)).not().not())));
        assertEquals(JobsTest.set("Bob", "Cid", "Dan"), JobsTest.names(dao.findByCriteria(Cri.eq("name", "Ann").not())));
        // An empty in set selects nothing and an empty not-in set selects all four, and the empty
        // set also acts as false inside an or.
        assertTrue(dao.findByCriteria(Cri.in("name", new HashSet<String>())).isEmpty());
        assertEquals(4, dao.findByCriteria(Cri.ni("name", new HashSet<String>())).size());
        assertEquals(JobsTest.set("Bob"), JobsTest.names(dao.findByCriteria(Cri.in("name", new HashSet<String>()).or(Cri.eq("name", "Bob")))));
    }

    @Test
    void aRegisteredSuperclassFindsItsSubclassEntities() {
        Dog dog = new Dog("Rex", "Collie");
        Dao.make(Dog.class).add(dog);
        Animal animal = new Animal();
        animal.setName("Generic");
        Dao.make(Animal.class).add(animal);

        // The superclass Dao finds both the plain animal and the dog.
        List<Animal> animals = Dao.make(Animal.class).findAll();
        assertEquals(2, animals.size());
        Animal found = Dao.make(Animal.class).findById(dog.getId());
        assertEquals(Dog.class, found.getClass());
        assertEquals("Collie", ((Dog) found).getBreed());
        assertEquals(1, Dao.make(Dog.class).findByCriteria(Cri.eq("name", "Rex")).size());
        // The subclass Dao counts only dogs.
        assertEquals(1, (int) Dao.make(Dog.class).getAggr(Aggr.count(), null));
        Dao.make(Dog.class).remove(dog);
        assertEquals(JobsTest.set("Generic"), JobsTest.set(Dao.make(Animal.class).findAll().get(0).getName()));
        // Removing the dog also deletes its row in the superclass table.
        assertFalse(Dao.rawSelect("select * from `animal` where `id`=" + dog.getId()).iterator().hasNext());
    }

    @Test
    void manyToManyWorksFromBothSides() {
        Student ann = new Student("Ann"), bob = new Student("Bob");
        Course math = new Course("Math"), art = new Course("Art");
        ann.getCourses().addAll(Arrays.asList(math, art));
        bob.getCourses().add(math);
        // Only students are passed in; fullAdd stores the courses through their sets.
        Dao.make(Student.class).fullAdd(ann, bob);

        Course found = Dao.make(Course.class).findById(math.getId());
        Set<String> students = new HashSet<String>();
        for (Student s : found.getStudents())
            students.add(s.getName());
        assertEquals(JobsTest.set("Ann", "Bob"), students);

        ann.setCourses(new HashSet<Course>(Arrays.asList(art)));
        // Editing a student with a smaller set removes its join row, so math keeps one student.
        Dao.make(Student.class).edit(ann);
        assertEquals(1, Dao.make(Course.class).findById(math.getId()).getStudents().size());
        Dao.make(Course.class).remove(Dao.make(Course.class).findById(math.getId()));
        // Removing a course also clears it from the students' side.
        assertEquals(0, Dao.make(Student.class).findById(bob.getId()).getCourses().size());

        // a class related to itself
        Peer one = new Peer("One"), two = new Peer("Two");
        one.getLinks().add(two);
        // The linked peer is stored through the self-referencing set.
        Dao.make(Peer.class).fullAdd(one);
        assertEquals("Two", Dao.make(Peer.class).findById(one.getId()).getLinks().iterator().next().getName());
    }

    @Test
    void oneToOneWorksFromBothSides() {
        Husband tom = new Husband("Tom");
        Wife amy = new Wife("Amy");
        tom.setWife(amy);
        // The wife is stored through the husband's reference and gets an id.
        Dao.make(Husband.class).fullAdd(tom);
        assertNotNull(amy.getId());

        Wife found = Dao.make(Wife.class).fullFind(amy.getId());
        assertEquals("Tom", found.getHusband().getName());
        // fullFind from the wife's side reaches the husband and comes back to the same wife
        // object.
        assertSame(found, found.getHusband().getWife());

        tom.setWife(null);
        // Clearing one side and editing it also clears the other side when it is read again.
        Dao.make(Husband.class).edit(tom);
        assertNull(Dao.make(Wife.class).findById(amy.getId()).getHusband());
    }

    @Test
    void safeDaosServeTwoThreads() throws InterruptedException {
        final Dao<Person> dao = Dao.makeSafe(Person.class);
        // Collects failures from the worker threads, because an exception thrown in one of them
        // would not fail the test; the list is synchronized since both threads write to it.
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final String prefix = "T" + t + "-";
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 20; i++) {
                        dao.add(new Person(prefix + i, i, i));
                        // Each thread searches only its own name prefix while the other thread is
                        // adding rows.
                        dao.findByCriteria(Cri.lk(Fuzzy.of("name", prefix, Fuzzy.MATCH_START)));
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        assertEquals(Collections.emptyList(), errors);
        // Each thread adds 20 rows, so 40 distinct ids show that no add was lost.
        assertEquals(40, (int) dao.getAggr(Aggr.count("id", true), null));
    }
}
