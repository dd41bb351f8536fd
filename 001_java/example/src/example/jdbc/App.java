package example.jdbc;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sample program for the data-flow analysis: it is only analysed, never run against a database.
 * A name read from standard input selects rows of a table; the columns read from the result
 * are printed to standard output and written to a report file.
 */
public class App {

    private static final String DEFAULT_URL = "jdbc:h2:mem:people";

    public static void main(String[] args) throws IOException, SQLException {
        String url = args.length > 0 ? args[0] : DEFAULT_URL;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String name = in.readLine();

        Connection conn = DriverManager.getConnection(url);

        Statement stmt = conn.createStatement();
        ResultSet countRs = stmt.executeQuery("SELECT COUNT(*) FROM PERSON");
        if (countRs.next()) {
            System.out.println("persons: " + countRs.getInt(1));
        }

        PreparedStatement ps = conn.prepareStatement("SELECT NAME, AGE FROM PERSON WHERE NAME = ?");
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();

        FileWriter report = new FileWriter("report.txt");
        while (rs.next()) {
            StringBuilder line = new StringBuilder();
            line.append(rs.getString("NAME"));
            line.append(" is ");
            line.append(rs.getInt("AGE"));
            String text = line.toString();
            System.out.println(text);
            report.write(text + "\n");
        }
        report.close();
        conn.close();
    }
}
