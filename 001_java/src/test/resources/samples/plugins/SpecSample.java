package samples.plugins;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Sample for flow specification rules that the default specification has no line for. */
public class SpecSample {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        List<String> src = new ArrayList<>();
        src.add(in.readLine());

        // a rule that copies one argument into another, whose view then sees the data
        List<String> dst = new ArrayList<>();
        Iterator<String> it = dst.iterator();
        Collections.copy(dst, src);
        System.out.println(it.next());

        // a rule that copies a collection into an argument, whose view then sees the data
        String[] arr = new String[1];
        List<String> asList = Arrays.asList(arr);
        src.toArray(arr);
        System.err.println(asList.get(0));

        // rules with a relation key
        Map<String, String> byKey = new HashMap<>();
        byKey.put("k", src.get(0));
        FileWriter keyed = new FileWriter("keyed.txt");
        keyed.write(byKey.get("k"));
        keyed.close();
    }
}
