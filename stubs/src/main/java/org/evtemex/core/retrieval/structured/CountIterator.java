// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.retrieval.structured;

import java.util.List;

/**
 * A term's postings: the documents that hold it, in increasing number, and its count in each.
 */
public class CountIterator {
  List<int[]> postings;
  int index = 0;

  /**
   * @param postings one {document, count} pair a document
   */
  public CountIterator(List<int[]> postings) {
    this.postings = postings;
  }

  public boolean isDone() {
    return index >= postings.size();
  }

  public int document() {
    return postings.get(index)[0];
  }

  public int count() {
    return postings.get(index)[1];
  }

  public void nextDocument() {
    index++;
  }
}
