/*
 * Builds small query trees whose children are text nodes, then checks how ShingleTraversal and
 * DocShingleTraversal rewrite them in afterNode. The result is a combine of binary nodes, each
 * over one term node. The texts helper asserts that shape and flattens it to "operator:term"
 * strings.
 */
package org.evtemex.research.retrieval.traversal;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evtemex.core.retrieval.query.Node;
import org.evtemex.tupleflow.Parameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraversalsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static Node query(String operator, Parameters parameters, String... words) {
    ArrayList<Node> children = new ArrayList<Node>();
    for (String word : words) {
      Parameters text = new Parameters();
      text.set("default", word);
      // Each child's position is its index among its siblings, because children.size() is read
      // before the add.
      children.add(new Node("text", text, new ArrayList<Node>(), children.size()));
    }
    return new Node(operator, parameters, children, 0);
  }

  /** The default texts of the nodes under each binary child of a combine. */
  static List<String> texts(Node combine) {
    assertEquals("combine", combine.getOperator());
    List<String> texts = new ArrayList<String>();
    for (Node binary : combine.getInternalNodes()) {
      assertEquals("binary", binary.getOperator());
      // Only the first child of each binary node is read.
      texts.add(binary.getInternalNodes().get(0).getOperator() + ":" + binary.getInternalNodes().get(0).getDefaultParameter());
    }
    return texts;
  }

  @Test
  public void shingleBecomesACombineOfWindows() throws Exception {
    Parameters defaults = new Parameters();
    defaults.set("n", "2");
    // The defaults set n=2; a query node's own n=3 overrides them, as the second query shows.
    ShingleTraversal traversal = new ShingleTraversal(defaults, null);
    assertEquals(Arrays.asList("counts:a-b", "counts:b-c"), texts(traversal.afterNode(query("shingle", new Parameters(), "a", "b", "c"))));
    Parameters n3 = new Parameters();
    n3.set("n", "3");
    assertEquals(Arrays.asList("counts:a-b-c"), texts(traversal.afterNode(query("shingle", n3, "a", "b", "c"))));
    // Two words with n=3 give no shingle and an empty combine.
    assertEquals(Arrays.asList(), texts(traversal.afterNode(query("shingle", n3, "a", "b"))));
  }

  // One binary text node a distinct shingle of the corpus document, with its docid.
  @Test
  public void docshingleBecomesACombineOfTheDocumentsShingles() throws Exception {
    // The query word d1 names this corpus file. Its text "A b a b" gives a-b, b-a, a-b with n=2,
    // of which two are distinct.
    Files.writeString(new File(folder.getRoot(), "d1").toPath(), "A b a b");
    Parameters parameters = new Parameters();
    parameters.set("corpus", folder.getRoot().getPath());
    parameters.set("n", "2");
    Node combine = new DocShingleTraversal(parameters, null).afterNode(query("docshingle", new Parameters(), "d1"));
    List<String> texts = texts(combine);
    texts.sort(null);
    // Sorted because the order of the distinct shingles isn't fixed.
    assertEquals(Arrays.asList("text:a-b", "text:b-a"), texts);
    assertEquals("d1", combine.getParameters().get("docid"));
  }
}
