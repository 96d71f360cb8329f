// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.types;

import org.evtemex.tupleflow.Step;

/**
 * One posting: a word at a position of a document named by its number.
 */
public class NumberWordPosition {
  public int document;
  public byte[] word;
  public int position;

  public NumberWordPosition(int document, byte[] word, int position) {
    this.document = document;
    this.word = word;
    this.position = position;
  }

  public interface Source extends Step {
  }
}
