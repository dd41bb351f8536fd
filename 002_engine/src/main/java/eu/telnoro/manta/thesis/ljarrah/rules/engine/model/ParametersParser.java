/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model;

public class ParametersParser {
}
