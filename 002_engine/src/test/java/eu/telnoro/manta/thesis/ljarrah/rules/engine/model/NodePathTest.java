/*
 * Checks that NodePath drops one leading or trailing slash and splits on the rest, keeps a
 * slash-free path whole, and rejects both the root and the empty string.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model;

import org.junit.jupiter.api.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class NodePathTest {

    @Test
    public void testValidNodePath() {
        NodePath p1 = new NodePath("/cognos/src/java");

        assertThat(p1, notNullValue());
        assertThat(p1.getNamesOfNodes(), contains("cognos", "src", "java"));

        NodePath p2 = new NodePath("teradata/db/personTable/surname/");

        assertThat(p2, notNullValue());
        assertThat(p2.getNamesOfNodes(), contains("teradata", "db", "personTable", "surname"));

        NodePath p3 = new NodePath("some path without any delimiter");

        assertThat(p3, notNullValue());
        assertThat(p3.getNamesOfNodes(), contains("some path without any delimiter"));
    }

    @Test
    public void testNodePathRoot() {
        // The exception comes from the constructor, so getNamesOfNodes is never reached; "/"
        // passes the blank check and fails in createNamesOfNodes.
        assertThrows(IllegalArgumentException.class, () -> {
            NodePath p1 = new NodePath("/");
            p1.getNamesOfNodes();
        });

        assertThrows(IllegalArgumentException.class, () -> {
            // The empty string fails Validate.notBlank first, which also throws
            // IllegalArgumentException.
            NodePath p1 = new NodePath("");
            p1.getNamesOfNodes();
        });
    }
}
