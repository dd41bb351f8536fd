/*
 * Feeds string literals to sink methods whose bodies are empty, each value along one kind of
 * route: a field write and read, an alias, a setter and getter, an array slot, a parameter,
 * virtual and inherited dispatch, an interface call, conditional joins, a loop and a linked list.
 * After the strings, numbers() passes integer arithmetic results to three more sinks.
 */
package sample.flow;

/** Data-flow sample: each sink method receives values that reach it along one kind of path. */
public class Flow {

    interface Source {
        String get();
    }

    static class Fixed implements Source {
        public String get() {
            return "itf";
        }
    }

    static class Base {
        String name() {
            return "base";
        }

        String describe() {
            return name();
        }
    }

    static class Sub extends Base {
        @Override
        String name() {
            return "sub";
        }
    }

    static class Node {
        Node next;
        String val;
    }

    static long limit;

    String held;

    void hold(String s) {
        held = s;
    }

    String read() {
        return held;
    }

    /**
     * Only the second argument is returned, so "param" reaches sinkParam and "other" does not.
     */
    static String pick(String a, String b) {
        return b;
    }

    /**
     * Reads index 1, the slot main fills with "array"; index 0 stays null.
     */
    static String second(String[] a) {
        return a[1];
    }

    static int[] known() {
        return new int[] {42, 40, 10, 2};
    }

    static double ratio() {
        return 2.5;
    }

    public static void main(String[] args) {
        Flow f = new Flow();
        f.hold("field");
        sinkField(f.held);
        // g and f refer to the same object, so g.held is the "field" that hold stored through f.
        Flow g = f;
        sinkAlias(g.held);
        Flow h = new Flow();
        // The value is written straight to the field and read back through read(), the reverse of
        // how f was used.
        h.held = "into";
        sinkInto(h.read());

        String[] arr = new String[2];
        arr[1] = "array";
        sinkArray(second(arr));

        sinkParam(pick("other", "param"));

        // With no arguments b is a Sub, so name() dispatches to the override and yields "sub";
        // with any argument it is a Base and yields "base".
        Base b = args.length > 0 ? new Base() : new Sub();
        sinkVirtual(b.name());
        // describe is declared only in Base, but its name() call resolves to Sub's override on
        // this object, giving "sub".
        sinkInherited(new Sub().describe());

        Source src = new Fixed();
        sinkItf(src.get());

        // With zero or one argument the value is "right"; with two or more it is "left".
        sinkJoin(args.length > 1 ? "left" : "right");
        String v;
        if (args.length == 2) {
            v = "yes";
        } else {
            v = "no";
        }
        sinkIf(v);

        String u = "before";
        // The body runs once per argument; with no arguments u keeps "before".
        for (int i = 0; i < args.length; i++) {
            u = "inLoop";
        }
        sinkLoop(u);

        Node head = new Node();
        head.next = new Node();
        head.next.val = "node";
        String last = "none";
        // The walk visits head and then head.next, so last ends as the second node's "node";
        // head's val is null and is overwritten.
        for (Node n = head; n != null; n = n.next) {
            last = n.val;
        }
        sinkList(last);

        numbers();
    }

    /**
     * y = 7 * 6 - 2 = 40, and (40 >> 2) % 4 = 10 % 4 = 2 reaches sinkMod; the results of known,
     * ratio and Math.max are discarded.
     */
    static void numbers() {
        known();
        ratio();
        limit = 5000000000L;
        int x = 7;
        int y = x * 6 - 2;
        sinkNum(y);
        sinkMod((y >> 2) % 4);
        int zero = 0;
        sinkDiv(x / zero);
        Math.max(y, 1000);
    }

    static void sinkField(String s) { }
    static void sinkArray(String s) { }
    static void sinkAlias(String s) { }
    static void sinkInto(String s) { }
    static void sinkParam(String s) { }
    static void sinkVirtual(String s) { }
    static void sinkInherited(String s) { }
    static void sinkItf(String s) { }
    static void sinkJoin(String s) { }
    static void sinkIf(String s) { }
    static void sinkLoop(String s) { }
    static void sinkList(String s) { }
    static void sinkNum(int n) { }
    static void sinkMod(int n) { }
    static void sinkDiv(int n) { }
}
