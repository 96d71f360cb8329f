/*
 * Drives ReadAnchorText directly. Each test writes links.txt, sets the step's parameters,
 * processes that one file name and compares the records handed to a Records list. The tests cover
 * line filters, the external option, stop lists, compress on a non-gzip file, and a missing file.
 */
package ciir.umass.edu.tupleflow.link;

import static org.junit.Assert.assertEquals;

import ciir.umass.edu.tupleflow.base.FileName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadAnchorTextTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  File write(String name, String... lines) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), Arrays.asList(lines));
    return file;
  }

  /** Reads the lines with the given parameters (KEY or KEY=VALUE) and gives "linkTo anchor freq linkFrom". */
  List<String> read(String[] lines, String... parameters) throws IOException {
    Parameters xml = new Parameters();
    for (String parameter : parameters) {
      // A limit of 2 keeps any further '=' in the value; a bare key gets "".
      String[] pair = parameter.split("=", 2);
      xml.set(pair[0], pair.length > 1 ? pair[1] : "");
    }
    ReadAnchorText reader = new ReadAnchorText(new TupleFlowParameters(xml));
    Records records = new Records();
    reader.processor = records;
    // close is never called, so only records handed on during process are checked.
    reader.process(new FileName(write("links.txt", lines).getPath()));
    List<String> result = new ArrayList<String>();
    for (AnchorText at : records) {
      result.add(at.linkTo + " " + at.anchor + " " + at.freq + " " + at.linkFrom);
    }
    return result;
  }

  @Test
  public void dropsLinesThatFailAFilter() throws IOException {
    // Of nine lines only "Kept" (lower-cased) and "after" pass. The others have a source with no
    // scheme, a target ending in ^, ! or ", a one-letter anchor, a non-numeric count, or five
    // fields.
    assertEquals(Arrays.asList("http://b.com/ kept 1 http://a.com/", "http://b.com/ after 2 http://a.com/"), read(new String[] {
        "http://a.com/\thttp://b.com/\tKept\t1",
        "a.com/no-scheme\thttp://b.com/\tno host\t1",
        "http://a.com/\thttp://b.com/^\tcaret\t1",
        "http://a.com/\thttp://b.com/!\tbang\t1",
        "http://a.com/\thttp://b.com/\"\tquote\t1",
        "http://a.com/\thttp://b.com/\tq\t1",
        "http://a.com/\thttp://b.com/\tbad count\ttwo",
        "http://a.com/\thttp://b.com/\ttoo\tmany\tfields",
        "http://a.com/\thttp://b.com/\tafter\t2" }));
  }

  @Test
  public void externalKeepsLinksBetweenHosts() throws IOException {
    // With external, a link from a.com to A.com is dropped, so host comparison here ignores case.
    assertEquals(Arrays.asList("http://b.com/ out 1 http://a.com/1"), read(new String[] {
        "http://a.com/1\thttp://A.com/2\tin\t1",
        "http://a.com/1\thttp://b.com/\tout\t1" }, "external"));
  }

  @Test
  public void stopListsDropAnchors() throws IOException {
    // "please click here" is dropped by contain.txt despite the case difference, and "Home" by
    // whole.txt. "home page" survives because it is not a whole entry.
    write("contain.txt", "## comment", "Click");
    write("whole.txt", "home");
    assertEquals(Arrays.asList("http://b.com/ home page 1 http://a.com/"), read(new String[] {
        "http://a.com/\thttp://b.com/\tplease click here\t1",
        "http://a.com/\thttp://b.com/\tHome\t1",
        "http://a.com/\thttp://b.com/\thome page\t1" },
        "stop-contain=" + folder.getRoot() + "/contain.txt", "stop-whole=" + folder.getRoot() + "/whole.txt"));
  }

  @Test
  public void compressSkipsAFileThatIsNotGzip() throws IOException {
    // With compress, a plain file gives no records rather than an error.
    assertEquals(Arrays.asList(), read(new String[] { "http://a.com/\thttp://b.com/\tkept\t1" },
        "compress", "tmp=" + folder.newFolder("tmp")));
  }

  @Test(expected = FileNotFoundException.class)
  public void missingFileIsAnError() throws IOException {
    ReadAnchorText reader = new ReadAnchorText(new TupleFlowParameters(new Parameters()));
    reader.processor = new Records();
    // A missing input file makes process throw FileNotFoundException.
    reader.process(new FileName(new File(folder.getRoot(), "missing.txt").getPath()));
  }
}
