// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

/**
 * Writes objects that arrive in its order as one sorted run.
 */
public abstract class OrderedWriter<T> implements Processor<T> {
}
