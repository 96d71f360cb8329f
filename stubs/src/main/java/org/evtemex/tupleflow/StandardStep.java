// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.io.IOException;

/**
 * A step that takes objects of type T and hands what it makes to the next step, its processor.
 */
public abstract class StandardStep<T, U> implements Processor<T> {
  public Processor<U> processor;

  public abstract void process(T object) throws IOException;

  public void close() throws IOException {
    processor.close();
  }
}
