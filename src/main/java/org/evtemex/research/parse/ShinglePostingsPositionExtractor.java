/*
 * Emits one posting per shingle of a ShingleDocument, using the shingle's bytes as the word and
 * its index in the shingle list as the position. Any other document type raises an IOException.
 */
package org.evtemex.research.parse;

import java.io.IOException;

import org.evtemex.core.parse.Document;
import org.evtemex.core.types.DocumentWordPosition;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.Utility;
import org.evtemex.tupleflow.execution.Verified;

@Verified
@InputClass(className = "org.evtemex.core.parse.Document")
@OutputClass(className = "org.evtemex.core.types.DocumentWordPosition")
public class ShinglePostingsPositionExtractor extends StandardStep<Document, DocumentWordPosition> {

  @Override
public void process(Document object) throws IOException {

    if (object instanceof ShingleDocument) {
      ShingleDocument sobject = (ShingleDocument) object;

      for (int i = 0; i < sobject.shingles.size(); i++) {
        String term = sobject.shingles.get(i);
        // Null shingles are skipped without renumbering, so later postings keep their list index
        // and the positions leave a gap.
        if (term == null) {
          continue;
        }
        processor.process(new DocumentWordPosition(object.identifier, Utility.makeBytes(term), i));
      }
    } else {
      throw new IOException("Document not instance of ShingleDocument!");
    }
  }
}
