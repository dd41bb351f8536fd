package samples.plugins;

/** Sample for a caller's own framework plugin: load() stands for a framework's data access call. */
public class FrameworkSample {
    static String load(String entity) {
        return entity;
    }

    public static void main(String[] args) {
        System.out.println(load("Person"));
    }
}
