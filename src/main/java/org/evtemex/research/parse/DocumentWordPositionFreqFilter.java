/*
 * Filters postings sorted by word, document and position, keeping a word's postings only when
 * enough of them fall outside the first document seen for that word. Postings for the current word
 * gather in buffer, and a change of word or close flushes it, emitting the whole group or
 * discarding it. The threshold comes from the parameters and defaults to 2.
 */
package org.evtemex.research.parse;

import java.io.IOException;
import java.util.ArrayList;

import org.evtemex.core.types.DocumentWordPosition;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.Utility;
import org.evtemex.tupleflow.execution.ErrorHandler;

@InputClass(className = "org.evtemex.core.types.DocumentWordPosition",
            order={"+word", "+document", "+position"})
@OutputClass(className = "org.evtemex.core.types.DocumentWordPosition",
             order={"+word", "+document", "+position"})
public class DocumentWordPositionFreqFilter
       extends StandardStep<DocumentWordPosition, DocumentWordPosition>
       implements DocumentWordPosition.Source {

  public int threshold;
  public ArrayList<DocumentWordPosition> buffer;

  public DocumentWordPositionFreqFilter() {
    threshold = 2;
    buffer = new ArrayList();
  }
  public DocumentWordPositionFreqFilter(TupleFlowParameters parameters) {
    threshold = Integer.parseInt(parameters.getXML().get("threshold", "2"));
    buffer = new ArrayList();
  }
  // Counts postings whose document differs from the buffer's first posting, since last is set once
  // and never moved, and returns true as soon as that count reaches threshold. With threshold 2,
  // documents d1, d1, d2, d3 give counts 0, 0, 1, 2 and pass, while d1, d2 reach only 1 and fail.
  public boolean check_threshold() {
    int num_docs = 0;
    DocumentWordPosition last = null;
    for (DocumentWordPosition dwp : buffer) {
      if (last == null) {
        last = dwp;
      }
      if (!dwp.document.equals(last.document)) {
        num_docs++;
      }
      if (num_docs >= threshold) {
        return true;
      }
    }
    return false;
  }
  public void flush_buffer() throws IOException {
    if (check_threshold()) {
      for (DocumentWordPosition dwp : buffer) {
        processor.process(dwp);
      }
    }
    // The buffer is cleared whether or not the group passed, so the next word starts empty.
    buffer.clear();
  }

  @Override
  public void process(DocumentWordPosition dwp) throws IOException {
    if (buffer.size() == 0) {
      buffer.add(dwp);
    } else if (Utility.compare(buffer.get(0).word, dwp.word) == 0) {
      buffer.add(dwp);
    } else {
      flush_buffer();
      buffer.add(dwp);
    }
  }

  @Override
  public void close() throws IOException {
    // The last word's group is only flushed here, so this must happen before the downstream
    // processor closes.
    flush_buffer();
    processor.close();
  }

  // Rejects configurations that lack threshold or give a non-integer value, even though the
  // parameter constructor would fall back to 2.
  public static void verify(TupleFlowParameters parameters,
                            ErrorHandler handler) {
    if (parameters.getXML().containsKey("threshold")) {
      try {
        Integer.parseInt(parameters.getXML().get("threshold"));
      } catch (Exception e) {
        handler.addError("Needs an integer value in threshold parameter.");
      }
    } else {
      handler.addError("Needs a threshold parameter.");
    }
  }
}
