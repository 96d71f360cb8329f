// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

public class IncompatibleProcessorException extends Exception {
  public IncompatibleProcessorException(String message) {
    super(message);
  }
}
