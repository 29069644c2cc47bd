/*
 * Declares the entity classes that both test classes store, one for each shape of mapping the
 * library supports. Person holds one field for each kind of column: text, int, double, boolean,
 * date, enum, custom type and big text. The remaining classes pair up as one-to-many with
 * many-to-one, many-to-many, one-to-one and subclass with superclass. Two classes refer to their
 * own class, and Shelf, Box and Item form a one-way chain. Every collection field starts as an
 * empty set, so tests can add to it before anything is stored.
 */
package net.solvalia;

import java.util.HashSet;
import java.util.Set;

import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;
import net.solvalia.mapping.Table;

/** Entity classes of the tests, as a user of the library writes them. */
public class Model {

    @SuppressWarnings("rawtypes")
    static final Class[] ALL = {Person.class, Dept.class, Emp.class, Student.class, Course.class,
            Husband.class, Wife.class, Animal.class, Dog.class, Node.class, Peer.class, Shelf.class, Box.class, Item.class};

    /**
     * Stored by name, as the raw insert's HIGH value shows.
     */
    public enum Level { LOW, HIGH }

    /** A custom field type: a point stored as "x;y". */
    public static class Point extends CustomFieldType<Point> {
        /**
         * Both coordinates default to 0 when the no-argument constructor is used.
         */
        private int x, y;
        public Point() {}
        public Point(int x, int y) { this.x = x; this.y = y; }
        public int getX() { return x; }
        public int getY() { return y; }
        /**
         * Joins the coordinates with a semicolon: (12, -3) gives 12;-3.
         */
        public String toText() { return x + ";" + y; }
        /**
         * Splits on the semicolon and parses both parts, so a minus sign is kept; text without a
         * semicolon makes the xy[1] access throw.
         */
        public Point toFieldValue(String text) {
            String[] xy = text.split(";");
            return new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        }
    }

    @Table
    public static class Person extends Entity {
        /**
         * The only notNull column here, so every other Person field may be left unset.
         */
        @Column(notNull = true) private String name;
        @Column private int age;
        @Column private double score;
        @Column private boolean vip;
        @Column private SimpleDate born;
        @Column private Level level;
        @Column private Point home;
        /**
         * Big text column; the criteria tests show it can be matched by exact value and by null.
         */
        @Column(bigText = true) private String note;
        public Person() {}
        public Person(String name, int age, double score) { this.name = name; this.age = age; this.score = score; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public double getScore() { return score; }
        public void setScore(double score) { this.score = score; }
        public boolean isVip() { return vip; }
        public void setVip(boolean vip) { this.vip = vip; }
        public SimpleDate getBorn() { return born; }
        public void setBorn(SimpleDate born) { this.born = born; }
        public Level getLevel() { return level; }
        public void setLevel(Level level) { this.level = level; }
        public Point getHome() { return home; }
        public void setHome(Point home) { this.home = home; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
    }

    @Table
    public static class Dept extends Entity {
        @Column private String name;
        /**
         * Paired with Emp's dept field; the emp table carries the key and the dept table adds no
         * column for this side.
         */
        @OneToMany private Set<Emp> emps = new HashSet<Emp>();
        public Dept() {}
        public Dept(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Set<Emp> getEmps() { return emps; }
        public void setEmps(Set<Emp> emps) { this.emps = emps; }
    }

    @Table
    public static class Emp extends Entity {
        @Column private String name;
        @ManyToOne private Dept dept;
        public Emp() {}
        /**
         * Adds itself to the dept's current set, so both sides agree before storing; a null dept
         * is allowed and skipped.
         */
        public Emp(String name, Dept dept) { this.name = name; this.dept = dept; if (dept != null) dept.getEmps().add(this); }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Dept getDept() { return dept; }
        public void setDept(Dept dept) { this.dept = dept; }
    }

    @Table
    public static class Student extends Entity {
        @Column private String name;
        /**
         * Paired with Course's students; the two sides share one join table.
         */
        @ManyToMany private Set<Course> courses = new HashSet<Course>();
        public Student() {}
        public Student(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Set<Course> getCourses() { return courses; }
        public void setCourses(Set<Course> courses) { this.courses = courses; }
    }

    @Table
    public static class Course extends Entity {
        @Column private String title;
        @ManyToMany private Set<Student> students = new HashSet<Student>();
        public Course() {}
        public Course(String title) { this.title = title; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public Set<Student> getStudents() { return students; }
        public void setStudents(Set<Student> students) { this.students = students; }
    }

    @Table
    public static class Husband extends Entity {
        @Column private String name;
        /**
         * Paired with Wife's husband; the table check expects a join table for this pair.
         */
        @OneToOne private Wife wife;
        public Husband() {}
        public Husband(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Wife getWife() { return wife; }
        public void setWife(Wife wife) { this.wife = wife; }
    }

    @Table
    public static class Wife extends Entity {
        @Column private String name;
        @OneToOne private Husband husband;
        public Wife() {}
        public Wife(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Husband getHusband() { return husband; }
        public void setHusband(Husband husband) { this.husband = husband; }
    }

    @Table
    public static class Animal extends Entity {
        @Column private String name;
        public Animal() {}
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * Has its own table with a foreign key to the animal table, and finds through the Animal Dao
     * return Dog objects.
     */
    @Table
    public static class Dog extends Animal {
        @Column private String breed;
        public Dog() {}
        /**
         * Name is private to Animal, so it is set through the inherited setter.
         */
        public Dog(String name, String breed) { setName(name); this.breed = breed; }
        public String getBreed() { return breed; }
        public void setBreed(String breed) { this.breed = breed; }
    }

    /** Refers to its own class, many to one. */
    @Table
    public static class Node extends Entity {
        @Column private String name;
        /**
         * May be null, another node, or the node itself.
         */
        @ManyToOne private Node parent;
        public Node() {}
        public Node(String name, Node parent) { this.name = name; this.parent = parent; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Node getParent() { return parent; }
        public void setParent(Node parent) { this.parent = parent; }
    }

    /** Refers to its own class, many to many, with the two key columns named. */
    @Table
    public static class Peer extends Entity {
        @Column private String name;
        /**
         * These become the two column names of the join table, which the table check expects as
         * peer_id and link_id.
         */
        @ManyToMany(keyName = "peer_id", referencedKeyName = "link_id") private Set<Peer> links = new HashSet<Peer>();
        public Peer() {}
        public Peer(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Set<Peer> getLinks() { return links; }
        public void setLinks(Set<Peer> links) { this.links = links; }
    }

    /** Shelf, Box and Item: one-to-many without a way back, so removing one removes its children. */
    @Table
    public static class Shelf extends Entity {
        /**
         * Has no column of its own besides the id it inherits.
         */
        @OneToMany private Set<Box> boxes = new HashSet<Box>();
        public Set<Box> getBoxes() { return boxes; }
        public void setBoxes(Set<Box> boxes) { this.boxes = boxes; }
    }

    @Table
    public static class Box extends Entity {
        @OneToMany private Set<Item> items = new HashSet<Item>();
        public Set<Item> getItems() { return items; }
        public void setItems(Set<Item> items) { this.items = items; }
    }

    @Table
    public static class Item extends Entity {
        /**
         * Holds no reference back to its Box.
         */
        @Column private String name;
        public Item() {}
        public Item(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
