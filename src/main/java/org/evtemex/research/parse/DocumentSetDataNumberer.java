/*
 * Copies each DocumentSetData into a NumberedDocumentSetData and stamps it with a counter that
 * starts at 0 and rises by one per record, so numbers follow arrival order within one instance of
 * the step.
 */
package org.evtemex.research.parse;

import java.io.IOException;

import org.evtemex.research.types.DocumentSetData;
import org.evtemex.research.types.NumberedDocumentSetData;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.execution.Verified;

@Verified
@InputClass(className = "org.evtemex.research.types.DocumentSetData")
@OutputClass(className = "org.evtemex.research.types.NumberedDocumentSetData")
public class DocumentSetDataNumberer extends StandardStep<DocumentSetData, NumberedDocumentSetData> {

  int number = 0;

  @Override
  public void process(DocumentSetData object) throws IOException {
    NumberedDocumentSetData numberedDocumentData = new NumberedDocumentSetData();
    numberedDocumentData.identifier = object.identifier;
    numberedDocumentData.url = object.url;
    numberedDocumentData.textLength = object.textLength;
    numberedDocumentData.setLength = object.setLength;
    // The current value is assigned before the increment, so the first three records get 0, 1 and
    // 2.
    numberedDocumentData.number = number;
    number++;
    processor.process(numberedDocumentData);
  }
}
