/*
 * Extends the structured index with a per-document set length, read from a documentSetLengths file
 * inside the index directory and looked up by document number.
 */
package org.evtemex.research.index;

import java.io.File;
import java.io.IOException;

import org.evtemex.core.index.DocumentLengthsReader;
import org.evtemex.core.index.StructuredIndex;

public class StructuredSetIndex extends StructuredIndex {
  DocumentLengthsReader documentSetLengths;

  public StructuredSetIndex(String filename) throws IOException {
    super(filename);
    documentSetLengths = new DocumentLengthsReader(filename + File.separator + "documentSetLengths");
  }

  public int getSetLength(int document) {
    return documentSetLengths.getLength(document);
  }
}
