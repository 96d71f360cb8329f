// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.io.IOException;

/**
 * Reads the objects of a sorted run back, one a call; null at the end.
 */
public interface TypeReader<T> {
  T read() throws IOException;
}
