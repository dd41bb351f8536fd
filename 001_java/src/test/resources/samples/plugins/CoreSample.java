/*
 * Reads a count line from standard input and passes its text through a list and a map keyed by the
 * first argument to System.out. A second input line goes into a new list, a lookup in an empty map
 * goes to System.err, and a fixed text is written to run.log.
 */
package samples.plugins;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Core Java plugin sample: stdin data through numbers, strings and collections to System.out. */
public class CoreSample {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int count = Integer.parseInt(in.readLine());
        List<String> items = new ArrayList<>();
        items.add(String.valueOf(count));
        Map<String, String> byKey = new HashMap<>();
        // args[0] must exist; toUpperCase leaves a string of digits unchanged.
        byKey.put(args[0], items.get(0).toUpperCase());
        System.out.println(byKey.get(args[0]));
        Map<String, String> seen = new HashMap<>();
        Collection<String> values = seen.values();
        values = new ArrayList<>();
        values.add(in.readLine());
        System.err.println(seen.get("x"));
        FileWriter log = new FileWriter("run.log".strip());
        log.write("started");
        log.close();
    }
}
