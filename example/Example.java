/*
 * Maps an author class and a book class that refer to each other, one author to many books, and
 * stores and reloads them through the library. main connects with settings taken from system
 * properties or the environment, and registers both classes with init before any Dao is made. It
 * then builds one author with two books, wiring both sides of the relation, and saves the whole
 * graph with a single fullAdd. It reads the author back by name and id, prints every book, and
 * disconnects last.
 */
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.solvalia.Cri;
import net.solvalia.Dao;
import net.solvalia.DbType;
import net.solvalia.Entity;
import net.solvalia.OpenHelper;
import net.solvalia.SimpleDate;
import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.Table;

/**
 * Example: maps two entity classes, adds an author with two books and finds them back.
 * Run with: mvn -q compile exec:exec (MariaDB started by scripts/mariadb.sh).
 * Settings: DB_HOST, DB_USER, DB_PASS (system properties or environment), default to this machine.
 */
public class Example {

    /**
     * Mapped author; the books set starts empty rather than null, so main can read its size and
     * add to it straight away.
     */
    @Table
    public static class Author extends Entity {
        @Column(notNull = true)
        private String name;
        /**
         * The one-to-many side, paired with the many-to-one author field of Book.
         */
        @OneToMany
        private Set<Book> books = new HashSet<Book>();

        public Author() {}

        public Author(String name) {
            this.name = name;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Set<Book> getBooks() { return books; }
        public void setBooks(Set<Book> books) { this.books = books; }
    }

    @Table
    public static class Book extends Entity {
        @Column(notNull = true)
        private String title;
        /**
         * Has no notNull, so a book may be stored without a publication date.
         */
        @Column
        private SimpleDate published;
        @ManyToOne
        private Author author;

        public Book() {}

        public Book(String title, SimpleDate published) {
            this.title = title;
            this.published = published;
        }

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public SimpleDate getPublished() { return published; }
        public void setPublished(SimpleDate published) { this.published = published; }
        public Author getAuthor() { return author; }
        public void setAuthor(Author author) { this.author = author; }
    }

    /**
     * A system property wins over an environment variable of the same name; if neither is set, the
     * fallback is used, so the example runs against the local machine by default.
     */
    private static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        // Must come before init and before any Dao call, since those use this connection.
        OpenHelper.connect(DbType.MYSQL, setting("DB_HOST", "127.0.0.1"), setting("DB_USER", "root"), setting("DB_PASS", "backend"));
        // Registers the two mapped classes under the given name; Dao.make is only called after
        // this.
        OpenHelper.init("example", Author.class, Book.class);

        Author author = new Author("Ursula");
        for (String title : new String[]{"The Dispossessed", "The Lathe of Heaven"}) {
            // The size is read before this book is added, so the first book gets 1971-03-01 and
            // the second gets 1971 + 1*3 = 1974-03-01.
            Book book = new Book(title, new SimpleDate(1971 + author.getBooks().size() * 3, 3, 1));
            // Both sides of the relation are set, so the author's set and each book's author field
            // agree before the save.
            book.setAuthor(author);
            author.getBooks().add(book);
        }
        // fullAdd follows the author's references, so the books are stored with it and get ids as
        // well.
        Dao.make(Author.class).fullAdd(author);
        System.out.println("Added author " + author.getId() + " with books " + author.getBooks());

        // Both criteria must hold, so only the row just added matches, even if earlier runs left
        // other authors with the same name.
        List<Author> authors = Dao.make(Author.class).fullFind(Cri.eq("name", "Ursula").and(Cri.eq("id", author.getId())));
        for (Author a : authors) {
            System.out.println("Found " + a + " " + a.getName() + ":");
            for (Book b : a.getBooks())
                System.out.println("  " + b + " " + b.getTitle() + ", published " + b.getPublished().formatDate());
        }
        // Closes the connection opened at the start; no Dao call may follow.
        OpenHelper.disconnect();
    }
}
