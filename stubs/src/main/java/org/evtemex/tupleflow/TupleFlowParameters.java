// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

/**
 * What the host hands a step when it builds it: the step's own parameters.
 */
public class TupleFlowParameters {
  Parameters parameters;

  public TupleFlowParameters(Parameters parameters) {
    this.parameters = parameters;
  }

  public Parameters getXML() {
    return parameters;
  }
}
