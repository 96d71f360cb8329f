// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval.structured;

import java.util.ArrayList;
import java.util.PriorityQueue;

import org.evtemex.core.index.StructuredIndex;
import org.evtemex.core.retrieval.ScoredDocument;
import org.evtemex.core.retrieval.query.Node;
import org.evtemex.tupleflow.Parameters;

/**
 * Builds iterators for a query tree over an index. The parameters name the class that scores
 * each plug-in operator, such as "binary".
 */
public abstract class StructuredRetrieval {
  public final StructuredIndex index;
  Parameters parameters;

  public StructuredRetrieval(StructuredIndex index, Parameters parameters) {
    this.index = index;
    this.parameters = parameters;
  }

  /**
   * combine: the sum of its children's scores; text and counts: the postings of the node's term;
   * any other operator: the class the parameters name for it, over its one child.
   */
  public Object createIterator(Node node) throws Exception {
    String operator = node.getOperator();
    if (operator.equals("combine")) {
      ArrayList<ScoreIterator> children = new ArrayList<ScoreIterator>();
      for (Node child : node.getInternalNodes()) {
        children.add((ScoreIterator) createIterator(child));
      }
      return new CombineIterator(children);
    }
    if (operator.equals("text") || operator.equals("counts")) {
      return index.getTermCounts(node.getDefaultParameter());
    }
    String className = parameters.get(operator);
    if (className == null) {
      throw new Exception("No scorer class for operator: " + operator);
    }
    Object child = createIterator(node.getInternalNodes().get(0));
    return Class.forName(className).getConstructor(Parameters.class, CountIterator.class)
        .newInstance(node.getParameters(), child);
  }

  /**
   * Empties the queue into an array, best score first.
   */
  public ScoredDocument[] getArrayResults(PriorityQueue<ScoredDocument> queue) {
    ScoredDocument[] results = new ScoredDocument[queue.size()];
    for (int i = results.length - 1; i >= 0; i--) {
      results[i] = queue.poll();
    }
    return results;
  }

  public abstract ScoredDocument[] runQuery(Node queryTree, int requested) throws Exception;

  /**
   * Walks the union of its children's documents and scores each with the sum of their scores.
   */
  static class CombineIterator implements ScoreIterator {
    ArrayList<ScoreIterator> children;

    CombineIterator(ArrayList<ScoreIterator> children) {
      this.children = children;
    }

    public boolean isDone() {
      for (ScoreIterator child : children) {
        if (!child.isDone()) {
          return false;
        }
      }
      return true;
    }

    public int nextCandidate() {
      int candidate = Integer.MAX_VALUE;
      for (ScoreIterator child : children) {
        if (!child.isDone()) {
          candidate = Math.min(candidate, child.nextCandidate());
        }
      }
      return candidate;
    }

    public double score(int document, int length) {
      double score = 0;
      for (ScoreIterator child : children) {
        score += child.score(document, length);
      }
      return score;
    }

    public void movePast(int document) {
      for (ScoreIterator child : children) {
        child.movePast(document);
      }
    }
  }
}
