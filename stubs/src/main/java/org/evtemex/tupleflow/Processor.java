// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.io.IOException;

/**
 * Takes the objects of one type, one at a time, until closed.
 */
public interface Processor<T> extends Step {
  void process(T object) throws IOException;

  void close() throws IOException;
}
