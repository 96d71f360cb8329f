// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval.structured;

/**
 * Walks the documents that may score, in increasing number, and scores them.
 */
public interface ScoreIterator {
  boolean isDone();

  int nextCandidate();

  double score(int document, int length);

  void movePast(int document);
}
