// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.types;

public class NumberedDocumentData {
  public String identifier;
  public String url;
  public int textLength;
  public int number;
}
