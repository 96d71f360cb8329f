// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval.query;

import java.util.ArrayList;

import org.evtemex.tupleflow.Parameters;

/**
 * One operator of a query tree, with its parameters, its children and its position in its parent.
 */
public class Node {
  String operator;
  Parameters parameters;
  ArrayList<Node> internalNodes;
  int position;

  public Node(String operator, Parameters parameters, ArrayList<Node> internalNodes, int position) {
    this.operator = operator;
    this.parameters = parameters;
    this.internalNodes = internalNodes;
    this.position = position;
  }

  public Node(String operator, ArrayList<Node> internalNodes, int position) {
    this(operator, new Parameters(), internalNodes, position);
  }

  public String getOperator() {
    return operator;
  }

  public Parameters getParameters() {
    return parameters;
  }

  public ArrayList<Node> getInternalNodes() {
    return internalNodes;
  }

  public int getPosition() {
    return position;
  }

  public String getDefaultParameter() {
    return parameters.get("default");
  }
}
