// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.parse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A corpus: a folder with one plain-text file a document, its file name the identifier.
 */
public class DocumentIndexReader {
  File corpus;

  public DocumentIndexReader(String corpus) {
    this.corpus = new File(corpus);
  }

  public Document getDocument(String identifier) throws IOException {
    byte[] text = Files.readAllBytes(new File(corpus, identifier).toPath());
    return new Document(identifier, new String(text, StandardCharsets.UTF_8));
  }
}
