/*
 * A document carrying a shingle list and a shingle length; the copying constructor shares the
 * source document's identifier, metadata, text, terms and tags by reference.
 */
package org.evtemex.research.parse;

import java.util.List;

import org.evtemex.core.parse.Document;

public class ShingleDocument extends Document {

  public int shingleLength;
  public List<String> shingles;

  public ShingleDocument() {
    super();
  }

  public ShingleDocument(String identifier, String text) {
    super(identifier, text);
  }

  public ShingleDocument(Document doc) {
    this.identifier = doc.identifier;
    this.metadata = doc.metadata;
    this.text = doc.text;
    this.terms = doc.terms;
    this.tags = doc.tags;
  }

}
