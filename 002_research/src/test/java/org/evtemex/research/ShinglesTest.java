package org.evtemex.research;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.evtemex.tupleflow.Parameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShinglesTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Builds an index with N=3 and threshold 1 over three documents, two sharing a run of words. */
  File buildIndex() throws IOException {
    File corpus = folder.newFolder("corpus");
    Files.writeString(new File(corpus, "b").toPath(), "The quick brown fox jumps over the dog.");
    Files.writeString(new File(corpus, "a").toPath(), "<p>Then a quick brown fox jumps away.</p>");
    Files.writeString(new File(corpus, "c").toPath(), "Nothing shared with the others.");
    File index = new File(folder.getRoot(), "index");
    Parameters parameters = new Parameters();
    parameters.set("N", "3");
    parameters.set("threshold", "1");
    Shingles.build(corpus.getPath(), index.getPath(), parameters);
    return index;
  }

  List<String> lines(File index, String name) throws IOException {
    return Files.readAllLines(new File(index, name).toPath());
  }

  // The start joins R1-R5 into the set index: only shingles of two or more documents are posted.
  @Test
  public void buildWritesTheSetIndex() throws IOException {
    File index = buildIndex();
    assertEquals(Arrays.asList("a", "b", "c"), lines(index, "documentNames"));
    assertEquals(Arrays.asList("5", "6", "3"), lines(index, "documentSetLengths"));
    assertEquals(Arrays.asList("brown-fox-jumps\t0\t1", "brown-fox-jumps\t1\t1",
        "quick-brown-fox\t0\t1", "quick-brown-fox\t1\t1"), lines(index, "postings"));
  }
}
