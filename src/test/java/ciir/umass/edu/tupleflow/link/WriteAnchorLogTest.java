/*
 * Feeds WriteAnchorLog five pairs with epf set to 2 and checks the numbered files and index.txt it
 * writes in a temporary folder.
 */
package ciir.umass.edu.tupleflow.link;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteAnchorLogTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void rollsOverEveryEpfLinesAndCountsInIndex() throws Exception {
    Parameters xml = new Parameters();
    xml.set("fprefix", "log");
    xml.set("path", folder.getRoot().getPath());
    xml.set("epf", "2");
    WriteAnchorLog writer = new WriteAnchorLog(new TupleFlowParameters(xml));
    writer.process(new AnchorText("a", "http://x/", 1, ""));
    writer.process(new AnchorText("a", "http://x/", 2, ""));
    writer.process(new AnchorText("b", "http://x/", 1, ""));
    writer.process(new AnchorText("c", "http://y/", 4, ""));
    writer.process(new AnchorText("d", "http://z/", 1, ""));
    writer.close();
    assertEquals(Arrays.asList("http://x/\ta\t3", "http://x/\tb\t1"), lines("log0"));
    assertEquals(Arrays.asList("http://y/\tc\t4", "http://z/\td\t1"), lines("log1"));
    // The index counts three targets (x, y, z) and pairs 1+2+1+4+1 = 9.
    assertEquals(Arrays.asList("Unique Link Count = 3", "Link/Anchor Pairs = 9"), lines("index.txt"));
  }

  java.util.List<String> lines(String name) throws Exception {
    return Files.readAllLines(new File(folder.getRoot(), name).toPath());
  }
}
