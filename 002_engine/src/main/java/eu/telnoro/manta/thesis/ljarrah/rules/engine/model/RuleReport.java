/*
 * Holds one immutable text report, set at construction and read back through its getter.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model;

/**
 * Class representing report from rule.
 */
public class RuleReport {

    private final String content;

    public RuleReport(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
