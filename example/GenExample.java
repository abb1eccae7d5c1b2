/*
 * Calls Gen against a database: it prints the table list and one table's data, writes the list.vue
 * view to standard output, then writes a zip for the same table.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import net.belvotra.mgp.Gen;

/**
 * Example caller of Gen. Arguments, each optional: JDBC URL, user, password, table, zip path.
 */
public class GenExample {

    public static void main(String[] args) throws Exception {
        String url = arg(args, 0, "jdbc:mariadb://localhost:3306/mgp");
        String table = arg(args, 3, "member_score");
        // The connection closes when the block ends, after the zip stream has closed.
        try (Connection connection = DriverManager.getConnection(url, arg(args, 1, "mgp"), arg(args, 2, "mgp"))) {
            Gen gen = new Gen(connection);
            System.out.println(gen.list());
            System.out.println(gen.data(table));
            gen.generator(System.out, table, "list.vue");
            // FileOutputStream does not create example/out, so that folder must already exist when
            // the default path is used.
            try (OutputStream zip = new FileOutputStream(arg(args, 4, "example/out/" + table + ".zip"))) {
                gen.zip(zip, table, new String[]{"list.vue"});
            }
        }
    }

    /**
     * Falls back to the default when the argument at that index was not passed.
     */
    private static String arg(String[] args, int index, String defaultValue) {
        return args.length > index ? args[index] : defaultValue;
    }
}
