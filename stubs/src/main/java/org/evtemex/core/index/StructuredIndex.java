// Stand-in for the search engine framework that hosts this project (not served by any registry).
package org.evtemex.core.index;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.evtemex.core.retrieval.structured.CountIterator;

/**
 * An index folder: "documentNames" (line i names document i) and "postings" (one
 * term, document number and count a line, sorted by term, then document).
 */
public class StructuredIndex {
  List<String> documentNames;
  HashMap<String, ArrayList<int[]>> postings = new HashMap<String, ArrayList<int[]>>();

  public StructuredIndex(String folder) throws IOException {
    documentNames = Files.readAllLines(Paths.get(folder, "documentNames"));
    for (String line : Files.readAllLines(Paths.get(folder, "postings"))) {
      String[] fields = line.split("\t");
      postings.computeIfAbsent(fields[0], term -> new ArrayList<int[]>())
          .add(new int[] { Integer.parseInt(fields[1]), Integer.parseInt(fields[2]) });
    }
  }

  public String getDocumentName(int document) {
    return documentNames.get(document);
  }

  /**
   * The postings of a term; none when the index lacks it.
   */
  public CountIterator getTermCounts(String term) {
    return new CountIterator(postings.getOrDefault(term, new ArrayList<int[]>()));
  }
}
