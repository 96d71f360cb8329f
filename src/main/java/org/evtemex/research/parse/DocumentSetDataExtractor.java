/*
 * Converts each shingled document into one DocumentSetData record holding its identifier, url,
 * term count and number of distinct shingles, then passes the record to the next step. Any other
 * document type stops processing with an IOException.
 */
package org.evtemex.research.parse;

import java.io.IOException;
import java.util.HashSet;

import org.evtemex.core.parse.Document;
import org.evtemex.research.types.DocumentSetData;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.execution.Verified;

@InputClass(className = "org.evtemex.core.parse.Document")
@OutputClass(className = "org.evtemex.research.types.DocumentSetData")
@Verified
public class DocumentSetDataExtractor extends StandardStep<Document, DocumentSetData> {

  @Override
public void process(Document object) throws IOException {
    if (object instanceof ShingleDocument) {
      ShingleDocument document = (ShingleDocument) object;
      DocumentSetData dsd = new DocumentSetData();
      dsd.identifier = document.identifier;
      // Documents without url metadata get an empty url rather than a null one.
      dsd.url = "";
      if (document.metadata.containsKey("url")) {
        dsd.url = document.metadata.get("url");
      }
      dsd.textLength = document.terms.size();
      // Duplicates collapse in the set, so shingles a-b, b-c, a-b give a set length of 2, while
      // the text length counts every term.
      HashSet<String> shingletokens = new HashSet<String>();
      for (String shingle : document.shingles) {
        shingletokens.add(shingle);
      }
      dsd.setLength = shingletokens.size();
      processor.process(dsd);
    } else {
      throw new IOException("Document not an instance of ShingleDocument!");
    }
  }
}
