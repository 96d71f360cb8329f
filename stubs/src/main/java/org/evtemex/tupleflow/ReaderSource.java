// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.io.IOException;

/**
 * A reader that can also push all it reads into a processor.
 */
public interface ReaderSource<T> extends TypeReader<T> {
  void setProcessor(Step processor) throws IncompatibleProcessorException;

  void run() throws IOException;
}
