/*
 * Lists three directions: outgoing, incoming, and both at once.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model;

public enum Direction {
    OUTGOING,
    INCOMING,
    BOTH;
}
