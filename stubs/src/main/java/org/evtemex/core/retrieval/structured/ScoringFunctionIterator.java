// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval.structured;

/**
 * Scores the documents of a term's postings with scoreCount; a document without the term counts 0.
 */
public abstract class ScoringFunctionIterator implements ScoreIterator {
  CountIterator iterator;

  public ScoringFunctionIterator(CountIterator iterator) {
    this.iterator = iterator;
  }

  public abstract double scoreCount(int count, int length);

  public boolean isDone() {
    return iterator.isDone();
  }

  public int nextCandidate() {
    return iterator.document();
  }

  public double score(int document, int length) {
    int count = 0;
    if (!iterator.isDone() && iterator.document() == document) {
      count = iterator.count();
    }
    return scoreCount(count, length);
  }

  public void movePast(int document) {
    while (!iterator.isDone() && iterator.document() <= document) {
      iterator.nextDocument();
    }
  }
}
