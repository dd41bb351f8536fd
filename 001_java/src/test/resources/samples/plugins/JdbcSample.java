package samples.plugins;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/** JDBC plugin sample: a user name, an update fed by a result column, SQL text built from parts. */
public class JdbcSample {
    public static void main(String[] args) throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:shop", "scott", "tiger");
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT ID FROM ORDERS");
        PreparedStatement ps = conn.prepareStatement("UPDATE ORDERS SET STATE = ? WHERE ID = ?");
        int first = 0;
        while (rs.next()) {
            ps.setString(1, "DONE");
            ps.setLong(2, rs.getLong(first + 1));
            ps.executeUpdate();
        }
        String table = "CART";
        st.executeUpdate("DELETE FROM " + table);
        conn.close();
    }
}
