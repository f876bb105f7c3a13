import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Opens a database by URL, creates a table, inserts two rows through a PreparedStatement and
 * prints them from a query.
 */
public class Example {
    public static void main(String[] aArgs) throws Exception {
        // The in-memory database lives only as long as this connection, so every run starts with
        // no tables.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            // An INTEGER PRIMARY KEY column takes the rowid, so the two inserts below get ids 1
            // and 2.
            statement.executeUpdate("CREATE TABLE fruit (id INTEGER PRIMARY KEY, name TEXT, price REAL)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO fruit (name, price) VALUES (?, ?)")) {
                insert.setString(1, "apple");
                insert.setDouble(2, 0.5);
                insert.executeUpdate();
                insert.setString(1, "pear");
                insert.setDouble(2, 0.75);
                insert.executeUpdate();
            }
            try (ResultSet rows = statement.executeQuery("SELECT id, name, price FROM fruit ORDER BY id")) {
                while (rows.next()) {
                    System.out.println(rows.getInt("id") + " " + rows.getString("name") + " " + rows.getDouble("price"));
                }
            }
        }
    }
}
