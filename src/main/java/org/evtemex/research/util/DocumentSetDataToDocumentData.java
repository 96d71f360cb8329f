/*
 * Converts DocumentSetData records to DocumentData in a tupleflow pipeline, copying only
 * identifier, url and textLength, then passing each result to the next processor.
 */
package org.evtemex.research.util;

import java.io.IOException;

import org.evtemex.core.types.DocumentData;
import org.evtemex.research.types.DocumentSetData;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.execution.Verified;

@Verified
@InputClass(className = "org.evtemex.research.types.DocumentSetData")
@OutputClass(className = "org.evtemex.core.types.DocumentData")
public class DocumentSetDataToDocumentData extends StandardStep<DocumentSetData, DocumentData> {

    public void process(DocumentSetData object) throws IOException {
        // A new output object is built for every input, so no record state carries over, and
        // exactly one record goes downstream per input.
        DocumentData docData = new DocumentData();
        docData.identifier = object.identifier;
        docData.url = object.url;
        docData.textLength = object.textLength;
        processor.process(docData);
    }
}
