/*
 * Pushes postings straight into the two frequency filters, with a Collector set as each filter's
 * processor, then closes the filter and checks which postings survive in what order. The threshold
 * helper leaves the key out for null, so verify's missing-parameter message can be checked
 * alongside the non-integer one.
 */
package org.evtemex.research.parse;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evtemex.core.types.DocumentWordPosition;
import org.evtemex.core.types.NumberWordPosition;
import org.evtemex.research.Collector;
import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.Utility;
import org.junit.Test;

public class FreqFiltersTest {

  static TupleFlowParameters threshold(String value) {
    Parameters parameters = new Parameters();
    if (value != null) {
      parameters.set("threshold", value);
    }
    return new TupleFlowParameters(parameters);
  }

  static String word(byte[] word) {
    return new String(word, StandardCharsets.UTF_8);
  }

  // A word is kept when found in at least threshold documents other than its first one.
  @Test
  public void documentFilterKeepsWordsFoundInOtherDocuments() throws IOException {
    DocumentWordPositionFreqFilter filter = new DocumentWordPositionFreqFilter(threshold("1"));
    Collector<DocumentWordPosition> out = new Collector<DocumentWordPosition>();
    filter.processor = out;
    // Each pair is {word, document}, grouped by word.
    String[][] postings = { { "a", "x" }, { "a", "y" }, { "b", "x" }, { "b", "x" }, { "c", "x" }, { "c", "z" } };
    for (String[] posting : postings) {
      // The word a is kept because it appears in x and in y, one document beyond its first, which
      // meets threshold 1. The word b appears only in x twice, so it is dropped. The word c
      // appears in x and z, so it is kept.
      filter.process(new DocumentWordPosition(posting[1], Utility.makeBytes(posting[0]), 0));
    }
    // Close is called before the output is read and must reach the collector, as out.closed shows.
    filter.close();
    List<String> kept = new ArrayList<String>();
    out.forEach(dwp -> kept.add(word(dwp.word) + dwp.document));
    assertEquals(Arrays.asList("ax", "ay", "cx", "cz"), kept);
    assertEquals(true, out.closed);
  }

  // A word is kept when it has more than threshold postings.
  @Test
  public void numberFilterKeepsWordsWithMorePostingsThanThreshold() throws IOException {
    NumberWordPositionFreqFilter filter = new NumberWordPositionFreqFilter(threshold("2"));
    Collector<NumberWordPosition> out = new Collector<NumberWordPosition>();
    filter.processor = out;
    // Document numbers are the array indexes. The word a has 3 postings (more than 2, kept), b has
    // 2 (dropped), c has 3 (kept), giving a0 a1 a2 c5 c6 c7.
    String[] words = { "a", "a", "a", "b", "b", "c", "c", "c" };
    for (int i = 0; i < words.length; i++) {
      filter.process(new NumberWordPosition(i, Utility.makeBytes(words[i]), 0));
    }
    filter.close();
    List<String> kept = new ArrayList<String>();
    out.forEach(nwp -> kept.add(word(nwp.word) + nwp.document));
    assertEquals(Arrays.asList("a0", "a1", "a2", "c5", "c6", "c7"), kept);
    assertEquals(true, out.closed);
  }

  @Test
  public void verifyNeedsAnIntegerThreshold() {
    // Both verify calls add to the same list, so each bad value yields its message twice, one from
    // each filter.
    for (String value : new String[] { null, "two" }) {
      List<String> errors = new ArrayList<String>();
      DocumentWordPositionFreqFilter.verify(threshold(value), errors::add);
      NumberWordPositionFreqFilter.verify(threshold(value), errors::add);
      String error = value == null ? "Needs a threshold parameter." : "Needs an integer value in threshold parameter.";
      assertEquals(Arrays.asList(error, error), errors);
    }
    List<String> errors = new ArrayList<String>();
    DocumentWordPositionFreqFilter.verify(threshold("2"), errors::add);
    NumberWordPositionFreqFilter.verify(threshold("2"), errors::add);
    // An integer threshold yields no errors at all.
    assertEquals(Arrays.asList(), errors);
  }
}
