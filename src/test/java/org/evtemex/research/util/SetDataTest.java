/*
 * Chains DocumentSetDataExtractor, DocumentSetDataNumberer and the numbered converter by pointing
 * each step's processor at the next, then checks the framework document data that comes out. A
 * second test converts unnumbered set data with DocumentSetDataToDocumentData.
 */
package org.evtemex.research.util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.evtemex.core.parse.Document;
import org.evtemex.core.parse.TagTokenizer;
import org.evtemex.core.types.DocumentData;
import org.evtemex.core.types.NumberedDocumentData;
import org.evtemex.research.Collector;
import org.evtemex.research.parse.DocumentSetDataExtractor;
import org.evtemex.research.parse.DocumentSetDataNumberer;
import org.evtemex.research.parse.ShingleTokenizer;
import org.evtemex.research.types.DocumentSetData;
import org.junit.Test;

public class SetDataTest {

  static Document shingled(String identifier, String text) {
    Document document = new Document(identifier, text);
    new TagTokenizer().tokenize(document);
    // shingle returns the shingled document directly, with no processor involved.
    return new ShingleTokenizer(2).shingle(document);
  }

  // Set data of each document, numbered in order, then the framework's document data.
  @Test
  public void setDataIsNumberedAndConverted() throws IOException {
    DocumentSetDataExtractor extractor = new DocumentSetDataExtractor();
    DocumentSetDataNumberer numberer = new DocumentSetDataNumberer();
    NumberedDocumentSetDataToNumberedDocumentData converter = new NumberedDocumentSetDataToNumberedDocumentData();
    Collector<NumberedDocumentData> out = new Collector<NumberedDocumentData>();
    // The steps are wired before any process call, and out holds both records after the two calls
    // with no close.
    extractor.processor = numberer;
    numberer.processor = converter;
    converter.processor = out;
    Document first = shingled("d1", "a b a b");
    first.metadata.put("url", "http://a/");
    extractor.process(first);
    extractor.process(shingled("d2", "c d e"));
    assertEquals(2, out.size());
    // The url comes from metadata. textLength is the term count (4 words), not the set length of
    // 2. Numbers run 0, 1 in processing order. d2 has no url, so the empty string leaves two
    // spaces.
    assertEquals("d1 http://a/ 4 0", text(out.get(0)));
    assertEquals("d2  3 1", text(out.get(1)));
  }

  static String text(NumberedDocumentData data) {
    return data.identifier + " " + data.url + " " + data.textLength + " " + data.number;
  }

  @Test
  public void setDataBecomesDocumentData() throws IOException {
    DocumentSetDataExtractor extractor = new DocumentSetDataExtractor();
    Collector<DocumentSetData> sets = new Collector<DocumentSetData>();
    extractor.processor = sets;
    extractor.process(shingled("d1", "a b a b"));
    // "a b a b" gives the distinct shingles a-b and b-a, so the set length is 2.
    assertEquals(2, sets.get(0).setLength);
    DocumentSetDataToDocumentData converter = new DocumentSetDataToDocumentData();
    Collector<DocumentData> out = new Collector<DocumentData>();
    converter.processor = out;
    converter.process(sets.get(0));
    assertEquals("d1", out.get(0).identifier);
    // A document without url metadata converts to an empty url, not null.
    assertEquals("", out.get(0).url);
    assertEquals(4, out.get(0).textLength);
  }
}
