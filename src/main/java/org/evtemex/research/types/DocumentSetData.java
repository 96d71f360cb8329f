package org.evtemex.research.types;

/**
 * A document's identifier, url, text length (in terms) and set length (distinct shingles).
 */
public class DocumentSetData {
  public String identifier;
  public String url;
  public int textLength;
  public int setLength;

  public DocumentSetData() {
  }
}
