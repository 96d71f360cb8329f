/*
 * Checks AnchorText's orders. For each spec, random runs are sorted, written with the order's
 * writer and read back unchanged. The runs are then merged twice, once by pulling with read and
 * once by pushing with run into a processor. Each merge must come out sorted and hold exactly the
 * records of all runs. A separate test checks that a spec with no order gives null.
 */
package ciir.umass.edu.tupleflow.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.evtemex.tupleflow.ArrayInput;
import org.evtemex.tupleflow.ArrayOutput;
import org.evtemex.tupleflow.Order;
import org.evtemex.tupleflow.OrderedWriter;
import org.evtemex.tupleflow.ReaderSource;
import org.evtemex.tupleflow.TypeReader;
import org.junit.Test;

public class AnchorTextTest {
  /**
   * Each entry is a list of field keys passed to getOrder as varargs.
   */
  static final String[][] SPECS = { { "+anchor" }, { "+anchor", "-freq" }, { "+anchor", "+linkTo" },
      { "+linkTo" }, { "+linkTo", "+anchor" }, { "+linkTo", "+linkFrom", "+anchor" } };

  /**
   * Small value ranges (20 anchors, 20 targets, counts 0 to 4, three sources) make many records
   * share keys, so ties are exercised.
   */
  static List<AnchorText> records(Random random, int count) {
    List<AnchorText> records = new ArrayList<AnchorText>();
    for (int i = 0; i < count; i++) {
      records.add(new AnchorText("a" + random.nextInt(20), "t" + random.nextInt(20),
          random.nextInt(5), "f" + random.nextInt(3)));
    }
    return records;
  }

  /**
   * Sorts the caller's list in place before writing, so a list built from it afterwards matches
   * the order the run is read back in.
   */
  static byte[] writeRun(Order<AnchorText> order, List<AnchorText> records) throws Exception {
    records.sort(order.lessThan());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OrderedWriter<AnchorText> writer = order.orderedWriter(new ArrayOutput(new DataOutputStream(bytes)));
    for (AnchorText record : records) {
      writer.process(record);
    }
    writer.close();
    return bytes.toByteArray();
  }

  static TypeReader<AnchorText> reader(Order<AnchorText> order, byte[] run) {
    return order.orderedReader(new ArrayInput(new DataInputStream(new ByteArrayInputStream(run))));
  }

  static List<String> readAll(TypeReader<AnchorText> reader) throws Exception {
    List<String> result = new ArrayList<String>();
    // read returns null at the end of the run.
    for (AnchorText at = reader.read(); at != null; at = reader.read()) {
      result.add(at.toString());
    }
    return result;
  }

  static void assertSorted(Comparator<AnchorText> lessThan, List<AnchorText> records) {
    for (int i = 1; i < records.size(); i++) {
      // A result of 0 lets equal neighbours pass; only a later record that sorts before an earlier
      // one fails.
      assertTrue(lessThan.compare(records.get(i - 1), records.get(i)) <= 0);
    }
  }

  // For each order, runs (one larger than a buffer) are written, read back and merged.
  @Test
  public void eachOrderWritesReadsBackAndMergesRuns() throws Exception {
    // A fixed seed makes every run of the test use the same records.
    Random random = new Random(7);
    for (String[] spec : SPECS) {
      Order<AnchorText> order = new AnchorText().getOrder(spec);
      List<List<AnchorText>> runs = new ArrayList<List<AnchorText>>();
      List<TypeReader<AnchorText>> readers = new ArrayList<TypeReader<AnchorText>>();
      List<TypeReader<AnchorText>> pushed = new ArrayList<TypeReader<AnchorText>>();
      List<String> all = new ArrayList<String>();
      // The empty run checks that a reader with no records merges cleanly.
      for (int size : new int[] { 12000, 300, 0, 5 }) {
        List<AnchorText> run = records(random, size);
        byte[] bytes = writeRun(order, run);
        List<String> expected = new ArrayList<String>();
        run.forEach(at -> expected.add(at.toString()));
        all.addAll(expected);
        assertEquals(String.join(" ", spec), expected, readAll(reader(order, bytes)));
        // The two merges get separate readers on the same bytes, so neither starts from a reader
        // already read to its end.
        readers.add(reader(order, bytes));
        pushed.add(reader(order, bytes));
      }
      ReaderSource<AnchorText> merged = order.orderedCombiner(readers, true);
      Records pulled = new Records();
      for (AnchorText at = merged.read(); at != null; at = merged.read()) {
        pulled.add(at);
      }
      Records run = new Records();
      ReaderSource<AnchorText> combiner = order.orderedCombiner(pushed, true);
      combiner.setProcessor(run);
      combiner.run();
      for (Records result : new Records[] { pulled, run }) {
        assertSorted(order.lessThan(), result);
        List<String> got = new ArrayList<String>();
        result.forEach(at -> got.add(at.toString()));
        // Sorting both string lists compares them as multisets, ignoring the order among records
        // the order counts as equal; order is checked by assertSorted.
        got.sort(null);
        all.sort(null);
        assertEquals(String.join(" ", spec), all, got);
      }
      // Shows that run() closed the processor it pushed to.
      assertTrue(run.closed);
    }
  }

  @Test
  public void unknownSpecHasNoOrder() {
    // "+anchor", "+freq" is not one of the offered specs, so getOrder gives null.
    assertNull(new AnchorText().getOrder("+anchor", "+freq"));
  }
}
