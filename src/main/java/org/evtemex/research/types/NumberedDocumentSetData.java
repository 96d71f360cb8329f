package org.evtemex.research.types;

/**
 * A DocumentSetData with the document's number.
 */
public class NumberedDocumentSetData {
  public String identifier;
  public String url;
  public int textLength;
  public int setLength;
  public int number;

  public NumberedDocumentSetData() {
  }
}
