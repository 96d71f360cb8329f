/*
 * Builds a three-document shingle index under a temporary folder and checks the files it writes,
 * how StructuredSetIndex reads them back, and the ranked lines Shingles.search returns for shingle
 * and docshingle queries. Each test calls buildIndex afresh, so every test gets its own corpus and
 * index under the rule's folder. Search lines have three tab-separated fields: rank, document name
 * and score.
 */
package org.evtemex.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evtemex.research.index.StructuredSetIndex;
import org.evtemex.tupleflow.Parameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShinglesTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Builds an index with N=3 and threshold 1 over three documents, two sharing a run of words. */
  File buildIndex() throws IOException {
    // The files are written as b, a, c, but the expected names are a, b, c, so document numbers
    // follow name order (a=0, b=1, c=2), not write order.
    File corpus = folder.newFolder("corpus");
    Files.writeString(new File(corpus, "b").toPath(), "The quick brown fox jumps over the dog.");
    // Markup is dropped, which leaves the seven words "then a quick brown fox jumps away" and five
    // 3-word shingles. Two of them, quick-brown-fox and brown-fox-jumps, also occur in b.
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

  // The start joins the steps into the set index: only shingles of two or more documents are posted.
  @Test
  public void buildWritesTheSetIndex() throws IOException {
    File index = buildIndex();
    assertEquals(Arrays.asList("a", "b", "c"), lines(index, "documentNames"));
    // Set lengths count distinct shingles. a has 7 words, giving 5; b has 8 words, giving 6; c has
    // 5 words, giving 3.
    assertEquals(Arrays.asList("5", "6", "3"), lines(index, "documentSetLengths"));
    // Each line holds shingle, document number and count. The two shingles shared by a and b are
    // the only ones posted, each once in documents 0 and 1.
    assertEquals(Arrays.asList("brown-fox-jumps\t0\t1", "brown-fox-jumps\t1\t1",
        "quick-brown-fox\t0\t1", "quick-brown-fox\t1\t1"), lines(index, "postings"));
  }

  @Test
  public void setIndexReadsNamesAndSetLengths() throws IOException {
    StructuredSetIndex index = new StructuredSetIndex(buildIndex().getPath());
    assertEquals("b", index.getDocumentName(1));
    // Document 1 is b, whose eight words give six shingles.
    assertEquals(6, index.getSetLength(1));
  }

  List<String> search(File index, String... arguments) throws Exception {
    Parameters parameters = new Parameters();
    List<String> query = new ArrayList<String>();
    for (String argument : arguments) {
      if (argument.startsWith("--")) {
        // The limit of 2 keeps any further "=" in the value. An argument with no "=" has no
        // pair[1] and throws.
        String[] pair = argument.substring(2).split("=", 2);
        parameters.set(pair[0], pair[1]);
      } else {
        query.add(argument);
      }
    }
    return Shingles.search(index.getPath(), query, parameters);
  }

  // The query document is left out; a score is the shared distinct shingles divided by
  // the query document's set length (2 of a's 5).
  @Test
  public void docshingleRanksDocumentsThatReuseTheQueryDocument() throws Exception {
    File index = buildIndex();
    String corpus = "--corpus=" + new File(folder.getRoot(), "corpus");
    // a shares 2 of its 5 shingles with b, giving 2/5 = 0.4. Queried from b, the same 2 shingles
    // are divided by b's 6.
    assertEquals(Arrays.asList("1\tb\t0.4"), search(index, corpus, "--n=3", "docshingle", "a"));
    assertEquals(Arrays.asList("1\ta\t" + 2 / 6.0), search(index, corpus, "--n=3", "docshingle", "b"));
  }

  // Normalized binary scoring through the start: each shared shingle scores 1 / b's set length
  // (6), then / a's (5).
  @Test
  public void binaryNamesTheScorer() throws Exception {
    File index = buildIndex();
    // Each of the 2 shared shingles scores 1/6, summing to 2/6, and that sum is then divided by 5.
    assertEquals(Arrays.asList("1\tb\t" + 2 / 6.0 / 5), search(index, "--corpus=" + new File(folder.getRoot(), "corpus"),
        "--n=3", "--binary=org.evtemex.research.scoring.NormalizedBinaryScorer", "docshingle", "a"));
  }

  // The shingles of the query words; requested bounds the results.
  @Test
  public void shingleFindsTheDocumentsHoldingTheWords() throws Exception {
    File index = buildIndex();
    List<String> found = new ArrayList<String>();
    for (String line : search(index, "--n=3", "shingle", "quick", "brown", "fox", "jumps")) {
      // The rank is cut off and the list sorted, because a and b tie and their order isn't fixed.
      // The query yields quick-brown-fox and brown-fox-jumps, each counted once in a and in b, so
      // both score 2.0.
      found.add(line.substring(line.indexOf('\t') + 1));
    }
    found.sort(null);
    assertEquals(Arrays.asList("a\t2.0", "b\t2.0"), found);
    // Two documents match, but requested=1 keeps one line.
    assertEquals(1, search(index, "--n=3", "--requested=1", "shingle", "quick", "brown", "fox").size());
  }

  @Test
  public void docshingleNeedsACorpus() throws Exception {
    try {
      // Without --corpus, the docshingle query fails with an IOException.
      search(buildIndex(), "--n=3", "docshingle", "a");
      fail();
    } catch (IOException ex) {
      assertEquals("DocShingleTraversal needs a <corpus> parameter", ex.getMessage());
    }
  }
}
