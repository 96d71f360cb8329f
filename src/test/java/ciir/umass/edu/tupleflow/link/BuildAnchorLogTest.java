/*
 * Runs BuildAnchorLog.main end to end on small link files in a temporary folder and checks the log
 * and index files it writes. Step parameters go in as --read., --reduce. and --write. options. The
 * tests cover gzip input, reducing pairs across files, a compressed numbered series, empty input,
 * and a missing output file name.
 */
package ciir.umass.edu.tupleflow.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildAnchorLogTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  File write(String name, String... lines) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), Arrays.asList(lines));
    return file;
  }

  /**
   * Writes a gzip copy beside the plain file, named with ".gz" added.
   */
  File gzip(File plain) throws IOException {
    File file = new File(plain.getPath() + ".gz");
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
      out.write(Files.readAllBytes(plain.toPath()));
    }
    return file;
  }

  List<String> lines(File file) throws IOException {
    return Files.readAllLines(file.toPath());
  }

  // Gzipped link files are unpacked and filtered; a file that is not gzip is skipped.
  @Test
  public void readsAndFiltersGzippedLinkFiles() throws Exception {
    // Fields are source, target, anchor and count. Only the first line reaches the log: the second
    // has a source with no host, and the one-letter anchor x is dropped.
    File links = gzip(write("links.txt",
        "http://a.com/1\thttp://b.com/\tNews\t2",
        "nohost\thttp://b.com/\tnews\t5",
        "http://a.com/1\thttp://b.com/\tx\t9"));
    // Plain text under a .gz name, so this file adds nothing to the log.
    File notGzip = write("plain.txt.gz", "http://a.com/1\thttp://c.com/\tmore\t1");
    File log = new File(folder.getRoot(), "log.txt");
    BuildAnchorLog.main(new String[] { "--read.compress", "--read.tmp=" + folder.newFolder("tmp"),
        "--reduce.filename=" + new File(folder.getRoot(), "reduce.txt"), "--write.filename=" + log,
        links.getPath(), notGzip.getPath() });
    // A log line is target, lower-cased anchor and count.
    assertEquals(Arrays.asList("http://b.com/\tnews\t2"), lines(log));
  }

  // Equal (target, lower-cased anchor) pairs of several files are summed, sorted by target
  // then anchor; the reduce step's index.txt counts targets and all link counts.
  @Test
  public void reducesEqualPairsOfAllFiles() throws Exception {
    File one = write("one.txt",
        "http://a.com/1\thttp://z.com/\tZed Site\t2",
        "http://a.com/2\thttp://b.com/\tHome\t1");
    File two = write("two.txt",
        "http://c.com/1\thttp://z.com/\tzed site\t3",
        "http://c.com/1\thttp://b.com/\tabout us\t4");
    File series = new File(folder.getRoot(), "reduce");
    File log = new File(folder.getRoot(), "log.txt");
    BuildAnchorLog.main(new String[] { "--reduce.fprefix=r", "--reduce.path=" + series,
        "--write.filename=" + log, one.getPath(), two.getPath() });
    // "Zed Site" 2 and "zed site" 3 sum to 5. The two anchors for b.com sort "about us" before
    // "home".
    assertEquals(Arrays.asList("http://b.com/\tabout us\t4", "http://b.com/\thome\t1",
        "http://z.com/\tzed site\t5"), lines(log));
    // Two distinct targets, b.com and z.com; pairs sum to 2+1+3+4 = 10.
    assertEquals(Arrays.asList("Unique Link Count = 2", "Link/Anchor Pairs = 10"),
        lines(new File(series, "index.txt")));
  }

  // A numbered series of gzip files, epf lines each, with index.txt.
  @Test
  public void writesCompressedSeries() throws Exception {
    File links = write("links.txt",
        "http://a.com/1\thttp://b.com/\tone\t1",
        "http://a.com/1\thttp://b.com/\ttwo\t2",
        "http://a.com/1\thttp://c.com/\tthree\t3");
    File series = new File(folder.getRoot(), "series");
    // With epf=2, the three pairs fill anchors0.gz with two lines and anchors1.gz with one. The
    // index counts 1+2+3 = 6.
    BuildAnchorLog.main(new String[] { "--reduce.filename=" + new File(folder.getRoot(), "r.txt"),
        "--write.fprefix=anchors", "--write.path=" + series, "--write.epf=2", "--write.compress",
        links.getPath() });
    assertEquals("http://b.com/\tone\t1\nhttp://b.com/\ttwo\t2\n", gunzip(new File(series, "anchors0.gz")));
    assertEquals("http://c.com/\tthree\t3\n", gunzip(new File(series, "anchors1.gz")));
    assertEquals(Arrays.asList("Unique Link Count = 2", "Link/Anchor Pairs = 6"),
        lines(new File(series, "index.txt")));
  }

  // No records: neither step hands on or writes a pair on close, and both index.txt count no link.
  @Test
  public void emptyInputGivesNoPairs() throws Exception {
    // A reducer closed without any process call hands nothing on.
    Parameters xml = new Parameters();
    xml.set("filename", new File(folder.getRoot(), "r.txt").getPath());
    ReduceLinkToAnchor reducer = new ReduceLinkToAnchor(new TupleFlowParameters(xml));
    Records records = new Records();
    reducer.processor = records;
    reducer.close();
    assertEquals(0, records.size());
    File reduce = new File(folder.getRoot(), "reduce");
    File series = new File(folder.getRoot(), "series");
    BuildAnchorLog.main(new String[] { "--reduce.fprefix=r", "--reduce.path=" + reduce,
        "--write.fprefix=a", "--write.path=" + series, write("empty.txt").getPath() });
    // a0 must exist even though empty, or lines would throw.
    assertEquals(Arrays.asList(), lines(new File(series, "a0")));
    for (File dir : new File[] { reduce, series })
      assertEquals(Arrays.asList("Unique Link Count = 0", "Link/Anchor Pairs = 0"),
          lines(new File(dir, "index.txt")));
  }

  String gunzip(File file) throws IOException {
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
      // Decoded as US-ASCII; every written line ends with "\n".
      return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
    }
  }

  @Test
  public void stopsWithoutAnOutputFile() throws Exception {
    File links = write("links.txt", "http://a.com/1\thttp://b.com/\tone\t1");
    try {
      // The write step has fprefix but no path or filename. fail() is reached only if main returns
      // normally.
      BuildAnchorLog.main(new String[] { "--reduce.filename=" + new File(folder.getRoot(), "r.txt"),
          "--write.fprefix=anchors", links.getPath() });
      fail();
    } catch (IOException ex) {
      assertEquals("Missing filename!", ex.getMessage());
    }
  }
}
