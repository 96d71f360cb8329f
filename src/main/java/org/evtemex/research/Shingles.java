/*
 * Parses command-line words and --KEY[=VALUE] options, then either builds a shingle set index from
 * a corpus folder or runs a query against one. The build path tokenizes each document and hands it
 * to a ShingleTokenizer, whose processor sends every document down two chains. One chain numbers
 * documents and writes documentNames and documentSetLengths. The other buffers shingle postings,
 * sorts them, passes them through a document filter and then a number filter, and writes the
 * postings file. The two chains share the numbers map, so postings are looked up only after the
 * numbering chain has run. The search path builds an operator node over text nodes, rewrites it
 * with walk and prints ranked results.
 */
package org.evtemex.research;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.evtemex.core.parse.Document;
import org.evtemex.core.parse.DocumentIndexReader;
import org.evtemex.core.parse.TagTokenizer;
import org.evtemex.core.retrieval.ScoredDocument;
import org.evtemex.core.retrieval.query.Node;
import org.evtemex.core.retrieval.query.Traversal;
import org.evtemex.core.types.DocumentWordPosition;
import org.evtemex.core.types.NumberWordPosition;
import org.evtemex.core.types.NumberedDocumentData;
import org.evtemex.research.parse.DocumentSetDataExtractor;
import org.evtemex.research.parse.DocumentSetDataNumberer;
import org.evtemex.research.parse.DocumentWordPositionFreqFilter;
import org.evtemex.research.parse.NumberWordPositionFreqFilter;
import org.evtemex.research.parse.ShinglePostingsPositionExtractor;
import org.evtemex.research.parse.ShingleTokenizer;
import org.evtemex.research.retrieval.structured.StructuredSetRetrieval;
import org.evtemex.research.retrieval.traversal.DocShingleTraversal;
import org.evtemex.research.retrieval.traversal.ShingleTraversal;
import org.evtemex.research.scoring.BinaryScorer;
import org.evtemex.research.types.NumberedDocumentSetData;
import org.evtemex.research.util.NumberedDocumentSetDataToNumberedDocumentData;
import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.Processor;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.Utility;

/**
 * Starts the research part, doing the host's part of joining, sorting, numbering and writing:
 *
 *   build CORPUS INDEX --N=n --threshold=t
 *
 * builds a shingle set index (documentNames, documentSetLengths, postings) in the folder INDEX
 * from the documents of the folder CORPUS, one file a document;
 *
 *   search INDEX [--corpus=CORPUS] [--n=n] [--requested=k] [--binary=SCORER CLASS]
 *          (docshingle DOCID | shingle TERM...)
 *
 * prints the documents of the index that share shingles with the query, best first: rank,
 * document name and score.
 */
public class Shingles {

  /**
   * Words without "--" are positional. Each option becomes a parameter: "--requested=5" sets
   * requested to "5", and a bare "--compress" sets compress to "".
   */
  public static void main(String[] args) throws Exception {
    Parameters parameters = new Parameters();
    ArrayList<String> words = new ArrayList<String>();
    for (String arg : args) {
      if (arg.startsWith("--")) {
        // eq is the index of the first '=', or the length when there is none, so substring(2, eq)
        // is the key without its leading "--".
        int eq = arg.indexOf('=') < 0 ? arg.length() : arg.indexOf('=');
        parameters.set(arg.substring(2, eq), eq < arg.length() ? arg.substring(eq + 1) : "");
      } else {
        words.add(arg);
      }
    }
    // build takes exactly "build", CORPUS and INDEX. search takes "search", INDEX, the operator
    // word and any number of terms, so "search INDEX shingle" alone passes an operator with no
    // terms.
    if (words.size() == 3 && words.get(0).equals("build")) {
      build(words.get(1), words.get(2), parameters);
    } else if (words.size() >= 3 && words.get(0).equals("search")) {
      search(words.get(1), words.subList(2, words.size()), parameters).forEach(System.out::println);
    } else {
      System.err.println("usage: build CORPUS INDEX --N=n --threshold=t");
      System.err.println("       search INDEX [--corpus=CORPUS] [--n=n] [--requested=k] [--binary=SCORER]"
          + " (docshingle DOCID | shingle TERM...)");
      // Exit status 2 marks bad usage; build exits with 1 when step parameters fail verification.
      System.exit(2);
    }
  }

  /**
   * Runs the query: the operator node over one text node a word, rewritten by the traversals.
   * Gives one line a result: rank, document name, score.
   */
  public static List<String> search(String index, List<String> query, Parameters parameters) throws Exception {
    // The default scorer is set before StructuredSetRetrieval and the traversals receive the same
    // parameters object.
    if (!parameters.containsKey("binary")) {
      parameters.set("binary", BinaryScorer.class.getName());
    }
    StructuredSetRetrieval retrieval = new StructuredSetRetrieval(index, parameters);
    ArrayList<Node> children = new ArrayList<Node>();
    // query.get(0) is the operator; each later word becomes a text node whose "default" parameter
    // is the word. children.size() before the add numbers them in order, so ["shingle", "a", "b"]
    // gives a at 0 and b at 1.
    for (String word : query.subList(1, query.size())) {
      Parameters text = new Parameters();
      text.set("default", word);
      children.add(new Node("text", text, new ArrayList<Node>(), children.size()));
    }
    // ShingleTraversal rewrites every query. Only docshingle gets a second pass with
    // DocShingleTraversal, and that pass runs over the tree the first pass returned.
    Node tree = walk(new Node(query.get(0), children, 0), new ShingleTraversal(parameters, retrieval));
    if (query.get(0).equals("docshingle")) {
      tree = walk(tree, new DocShingleTraversal(parameters, retrieval));
    }
    // requested defaults to "10"; a non-numeric value makes parseInt throw NumberFormatException.
    ScoredDocument[] results = retrieval.runQuery(tree, Integer.parseInt(parameters.get("requested", "10")));
    ArrayList<String> lines = new ArrayList<String>();
    for (ScoredDocument result : results) {
      // The rank is lines.size() + 1, so ranks start at 1 and follow the order runQuery returned.
      lines.add((lines.size() + 1) + "\t" + retrieval.index.getDocumentName(result.document) + "\t" + result.score);
    }
    return lines;
  }

  /**
   * Walks a query tree as the host does: beforeNode, the children, then afterNode, whose node
   * takes the place of the one walked.
   */
  static Node walk(Node node, Traversal traversal) throws Exception {
    // beforeNode sees a node before any of its children. Each child's rewritten node is set back
    // into the list getInternalNodes returned, then afterNode gets the parent and its result
    // replaces node in the caller.
    traversal.beforeNode(node);
    ArrayList<Node> children = node.getInternalNodes();
    for (int i = 0; i < children.size(); i++) {
      children.set(i, walk(children.get(i), traversal));
    }
    return traversal.afterNode(node);
  }

  public static void build(String corpus, String index, Parameters parameters) throws IOException {
    // One parameters object serves both filters and the shingler. Both filters' errors are
    // gathered before anything is written, so bad parameters exit with status 1 before the index
    // folder is made.
    TupleFlowParameters stepParameters = new TupleFlowParameters(parameters);
    ArrayList<String> errors = new ArrayList<String>();
    DocumentWordPositionFreqFilter.verify(stepParameters, errors::add);
    NumberWordPositionFreqFilter.verify(stepParameters, errors::add);
    if (!errors.isEmpty()) {
      errors.forEach(System.err::println);
      System.exit(1);
    }
    new File(index).mkdirs();

    // Document names and set lengths, one line a document number.
    PrintWriter names = new PrintWriter(new File(index, "documentNames"), "UTF-8");
    PrintWriter setLengths = new PrintWriter(new File(index, "documentSetLengths"), "UTF-8");
    // Maps each document identifier to its number. The converter's processor fills it, and
    // documentFilter's processor reads it.
    HashMap<String, Integer> numbers = new HashMap<String, Integer>();
    NumberedDocumentSetDataToNumberedDocumentData converter = new NumberedDocumentSetDataToNumberedDocumentData();
    converter.processor = new Processor<NumberedDocumentData>() {
      public void process(NumberedDocumentData data) {
        names.println(data.identifier);
        numbers.put(data.identifier, data.number);
      }

      public void close() {
        names.close();
      }
    };
    DocumentSetDataNumberer numberer = new DocumentSetDataNumberer();
    numberer.processor = new Processor<NumberedDocumentSetData>() {
      // The set length line is written before the record goes on to converter, so
      // documentSetLengths and documentNames get their lines in the same document order.
      public void process(NumberedDocumentSetData data) throws IOException {
        setLengths.println(data.setLength);
        converter.process(data);
      }

      public void close() throws IOException {
        setLengths.close();
        converter.close();
      }
    };
    DocumentSetDataExtractor extractor = new DocumentSetDataExtractor();
    extractor.processor = numberer;

    // Postings: counted a term and document number.
    NumberWordPositionFreqFilter numberFilter = new NumberWordPositionFreqFilter(stepParameters);
    numberFilter.processor = new Processor<NumberWordPosition>() {
      // Nested TreeMaps keep the postings file sorted by word, then by ascending document number,
      // and the count is the number of postings for that pair. For example, postings
      // (w,3),(w,3),(w,1) give the lines "w 1 1" and "w 3 2".
      TreeMap<String, TreeMap<Integer, Integer>> counts = new TreeMap<String, TreeMap<Integer, Integer>>();

      public void process(NumberWordPosition posting) {
        // The shingle's bytes are decoded as UTF-8 to form the map key.
        counts.computeIfAbsent(new String(posting.word, StandardCharsets.UTF_8), word -> new TreeMap<Integer, Integer>())
            .merge(posting.document, 1, Integer::sum);
      }

      public void close() throws IOException {
        // The postings file is written only here, once every posting has been counted.
        try (PrintWriter out = new PrintWriter(new File(index, "postings"), "UTF-8")) {
          counts.forEach((word, documents) -> documents.forEach((document, count) ->
              out.println(word + "\t" + document + "\t" + count)));
        }
      }
    };
    DocumentWordPositionFreqFilter documentFilter = new DocumentWordPositionFreqFilter(stepParameters);
    documentFilter.processor = new Processor<DocumentWordPosition>() {
      public void process(DocumentWordPosition posting) throws IOException {
        // The identifier is swapped for its number from numbers; the word and position are kept.
        numberFilter.process(new NumberWordPosition(numbers.get(posting.document), posting.word, posting.position));
      }

      public void close() throws IOException {
        numberFilter.close();
      }
    };
    ShinglePostingsPositionExtractor postingsExtractor = new ShinglePostingsPositionExtractor();
    postingsExtractor.processor = new Processor<DocumentWordPosition>() {
      // Postings are held until close because they must be sorted before the filter sees any of
      // them.
      ArrayList<DocumentWordPosition> postings = new ArrayList<DocumentWordPosition>();

      public void process(DocumentWordPosition posting) {
        postings.add(posting);
      }

      // Sorted by word, document, position, as the filter takes them.
      public void close() throws IOException {
        // Words are compared as bytes with Utility.compare, ties by document identifier, then by
        // position.
        postings.sort(Comparator.<DocumentWordPosition, byte[]>comparing(posting -> posting.word, Utility::compare)
            .thenComparing(posting -> posting.document).thenComparingInt(posting -> posting.position));
        for (DocumentWordPosition posting : postings) {
          documentFilter.process(posting);
        }
        // Closing documentFilter after the last posting closes numberFilter in turn, which writes
        // postings.
        documentFilter.close();
      }
    };

    ShingleTokenizer shingler = new ShingleTokenizer(stepParameters);
    shingler.processor = new Processor<Document>() {
      // Each document goes to both chains, the numbering chain first.
      public void process(Document document) throws IOException {
        extractor.process(document);
        postingsExtractor.process(document);
      }

      // Postings reach documentFilter only inside postingsExtractor.close. Because that runs after
      // extractor.close, the numbering chain has had all its process and close calls before
      // numbers is read.
      public void close() throws IOException {
        extractor.close();
        postingsExtractor.close();
      }
    };
    DocumentIndexReader reader = new DocumentIndexReader(corpus);
    TagTokenizer tokenizer = new TagTokenizer();
    // File names in the corpus folder serve as document identifiers, sorted so documents are read
    // in name order on every run.
    String[] identifiers = new File(corpus).list();
    Arrays.sort(identifiers);
    for (String identifier : identifiers) {
      Document document = reader.getDocument(identifier);
      // tokenize's return value is not kept; the same document object goes on to the shingler.
      tokenizer.tokenize(document);
      shingler.process(document);
    }
    // All three index files are complete only after this close.
    shingler.close();
  }
}
