/*
 * Tokenizes a document with TagTokenizer, shingles it with ShingleTokenizer, and checks the
 * shingles. It then feeds a shingled document to ShinglePostingsPositionExtractor and checks the
 * postings. Tokenizing comes first so the shingler works on the lower-cased terms, without
 * punctuation, that the expectations use.
 */
package org.evtemex.research.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.evtemex.core.parse.Document;
import org.evtemex.core.parse.TagTokenizer;
import org.evtemex.core.types.DocumentWordPosition;
import org.evtemex.research.Collector;
import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.junit.Test;

public class ShingleStepsTest {

  static ShingleDocument shingle(String text, String n) throws IOException {
    Document document = new Document("d", text);
    new TagTokenizer().tokenize(document);
    Parameters parameters = new Parameters();
    parameters.set("N", n);
    ShingleTokenizer shingler = new ShingleTokenizer(new TupleFlowParameters(parameters));
    Collector<Document> out = new Collector<Document>();
    shingler.processor = out;
    shingler.process(document);
    // The single output for the single input is cast to ShingleDocument so its shingles list can
    // be read.
    return (ShingleDocument) out.get(0);
  }

  @Test
  public void shinglesNConsecutiveTerms() throws IOException {
    // "A b, c d" gives the terms a b c d; with N=3 that makes two shingles joined by "-".
    assertEquals(Arrays.asList("a-b-c", "b-c-d"), shingle("A b, c d", "3").shingles);
  }

  @Test
  public void nBelowTwoGivesTheTermsAndTooFewTermsGiveNone() throws IOException {
    // N=1 yields the terms themselves; two terms with N=3 yield no shingle.
    assertEquals(Arrays.asList("a", "b"), shingle("a b", "1").shingles);
    assertEquals(Arrays.asList(), shingle("a b", "3").shingles);
  }

  @Test
  public void postingsHoldEachShingleAtItsIndex() throws IOException {
    ShinglePostingsPositionExtractor extractor = new ShinglePostingsPositionExtractor();
    Collector<DocumentWordPosition> out = new Collector<DocumentWordPosition>();
    extractor.processor = out;
    // "a b a b" with N=2 gives a-b, b-a, a-b. Repeats are posted too, making three postings, and
    // the third sits at index 2.
    extractor.process(shingle("a b a b", "2"));
    assertEquals(3, out.size());
    assertEquals("d", out.get(2).document);
    assertEquals("a-b", new String(out.get(2).word, StandardCharsets.UTF_8));
    assertEquals(2, out.get(2).position);
  }

  @Test
  public void extractorsRefuseADocumentThatIsNotShingled() {
    // Both extractors, handed a plain Document, throw an IOException whose message names
    // ShingleDocument.
    for (StandardStep<Document, ?> step : Arrays.<StandardStep<Document, ?>>asList(
        new ShinglePostingsPositionExtractor(), new DocumentSetDataExtractor())) {
      try {
        step.process(new Document("d", "a b"));
        fail();
      } catch (IOException ex) {
        assertTrue(ex.getMessage().contains("ShingleDocument"));
      }
    }
  }
}
