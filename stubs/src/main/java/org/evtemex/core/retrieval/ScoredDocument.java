// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval;

/**
 * A document number and its score, ordered by score so that a priority queue's head is the lowest.
 */
public class ScoredDocument implements Comparable<ScoredDocument> {
  public int document;
  public double score;

  public ScoredDocument(int document, double score) {
    this.document = document;
    this.score = score;
  }

  public int compareTo(ScoredDocument other) {
    return Double.compare(score, other.score);
  }
}
