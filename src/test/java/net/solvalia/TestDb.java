package net.solvalia;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One connect and one init per JVM, shared by all tests, on a fresh database "backend_test" of the
 * MariaDB that scripts/mariadb.sh starts (settings DB_HOST, DB_USER, DB_PASS as in the example).
 * Standard error is also kept in {@link #log}, for the SQL that the library logs.
 */
final class TestDb {
    static final String NAME = "backend_test";
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static final String HOST = setting("DB_HOST", "127.0.0.1"), USER = setting("DB_USER", "root"), PASS = setting("DB_PASS", "backend");
    private static boolean open;

    static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    static synchronized void open() throws Exception {
        if (open)
            return;
        open = true;
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (log) { log.write(b); }
            }
        }, true));
        try (Connection c = server();
                Statement st = c.createStatement()) {
            List<String> names = new ArrayList<String>();
            ResultSet rs = st.executeQuery("select SCHEMA_NAME from information_schema.SCHEMATA where SCHEMA_NAME like 'backend\\_test%'");
            while (rs.next())
                names.add(rs.getString(1));
            for (String name : names)
                st.execute("drop database `" + name + "`");
        }
        OpenHelper.connect(DbType.MYSQL, HOST, USER, PASS);
        OpenHelper.init(NAME, Model.ALL);
    }

    /** A connection of its own to the server, beside the library's. */
    static Connection server() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":3306/", USER, PASS);
    }

    /** Empties every table, children and relation rows first. */
    static void clear() {
        Dao.rawDml("update `node` set `parent_id`=null");
        for (String table : new String[]{"r_course_student", "r_husband_wife", "emp", "dept", "student", "course",
                "husband", "wife", "dog", "animal", "person", "node", "r_peer_peer", "peer", "item", "box", "shelf"})
            Dao.rawDml("delete from `" + table + "`");
    }

    /** What the library logged while the task ran. */
    static String logOf(Runnable task) {
        int from = log.size();
        task.run();
        synchronized (log) {
            return log.toString().substring(from);
        }
    }
}
