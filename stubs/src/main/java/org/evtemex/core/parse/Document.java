// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A document: its identifier, metadata and text, and the terms and tags a tokenizer finds in it.
 */
public class Document {
  public String identifier;
  public Map<String, String> metadata = new HashMap<String, String>();
  public String text;
  public List<String> terms;
  public List<String> tags;

  public Document() {
  }

  public Document(String identifier, String text) {
    this.identifier = identifier;
    this.text = text;
  }
}
