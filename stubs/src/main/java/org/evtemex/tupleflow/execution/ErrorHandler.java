// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow.execution;

/**
 * Takes the errors that a step's verify finds in its parameters.
 */
public interface ErrorHandler {
  void addError(String message);
}
