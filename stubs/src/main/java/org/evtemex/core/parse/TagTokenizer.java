// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.parse;

import java.util.ArrayList;

/**
 * Splits a document's text into lower-cased words; markup in angle brackets is left out.
 */
public class TagTokenizer {
  public void tokenize(Document document) {
    document.terms = new ArrayList<String>();
    document.tags = new ArrayList<String>();
    String text = document.text.replaceAll("<[^>]*>", " ").toLowerCase();
    for (String word : text.split("[^\\p{L}\\p{N}]+")) {
      if (word.length() > 0) {
        document.terms.add(word);
      }
    }
  }
}
