// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

/**
 * A record type that knows its sort orders by their specs, such as "+linkTo", "+anchor".
 */
public interface Type<T> {
  Order<T> getOrder(String... spec);
}
