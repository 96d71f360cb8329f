/*
 * Converts NumberedDocumentSetData records to NumberedDocumentData, copying identifier, url,
 * textLength and number, and hands each result to the next processor in the pipeline.
 */
package org.evtemex.research.util;

import java.io.IOException;

import org.evtemex.core.types.NumberedDocumentData;
import org.evtemex.research.types.NumberedDocumentSetData;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.execution.Verified;

@Verified
@InputClass(className = "org.evtemex.research.types.NumberedDocumentSetData", order = "+number")
@OutputClass(className = "org.evtemex.core.types.NumberedDocumentData", order = "+number")
public class NumberedDocumentSetDataToNumberedDocumentData extends StandardStep<NumberedDocumentSetData, NumberedDocumentData> {

    public void process(NumberedDocumentSetData object) throws IOException {
        NumberedDocumentData docData = new NumberedDocumentData();
        docData.identifier = object.identifier;
        docData.url = object.url;
        docData.textLength = object.textLength;
        // Copying number unchanged and emitting one output per input in arrival order keeps the
        // stream sorted by number, as the +number order on both annotations declares.
        docData.number = object.number;
        processor.process(docData);
    }
}
