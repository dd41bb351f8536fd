package samples.plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;

/** Stream plugin sample: file to file through wrappers, an in-memory reader to System.err. */
public class StreamSample {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader("in.csv"));
        PrintWriter out = new PrintWriter(new FileWriter(new File("out", "copy.csv")));
        out.println(in.readLine());
        StringReader cfg = new StringReader("mode=fast");
        System.err.println(cfg.read());
        out.close();
        in.close();
    }
}
