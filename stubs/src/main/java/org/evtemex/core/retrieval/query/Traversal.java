// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval.query;

/**
 * Rewrites a query tree: beforeNode on the way down, afterNode (which returns the node that takes
 * this one's place) on the way up.
 */
public interface Traversal {
  void beforeNode(Node node) throws Exception;

  Node afterNode(Node original) throws Exception;
}
