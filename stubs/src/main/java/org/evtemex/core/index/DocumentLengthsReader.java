// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * A lengths file: one length a line, line i for document i.
 */
public class DocumentLengthsReader {
  List<String> lengths;

  public DocumentLengthsReader(String filename) throws IOException {
    lengths = Files.readAllLines(Paths.get(filename));
  }

  public int getLength(int document) {
    return Integer.parseInt(lengths.get(document));
  }
}
