// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

/**
 * Marks any stage of a flow: a processor, a source or a reader.
 */
public interface Step {
}
