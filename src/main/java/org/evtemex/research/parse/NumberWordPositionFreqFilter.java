/*
 * Filters postings sorted by word, document and position, passing on a word's postings only when
 * the word has more than threshold of them in total. Postings of one word gather in buffer until a
 * different word arrives or close is called, and either event flushes the group.
 */
package org.evtemex.research.parse;

import java.io.IOException;
import java.util.ArrayList;

import org.evtemex.core.types.NumberWordPosition;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.Utility;
import org.evtemex.tupleflow.execution.ErrorHandler;

@InputClass(className = "org.evtemex.core.types.NumberWordPosition",
            order={"+word", "+document", "+position"})
@OutputClass(className = "org.evtemex.core.types.NumberWordPosition",
             order={"+word", "+document", "+position"})
public class NumberWordPositionFreqFilter
       extends StandardStep<NumberWordPosition, NumberWordPosition>
       implements NumberWordPosition.Source {

  public int threshold;
  public ArrayList<NumberWordPosition> buffer;

  public NumberWordPositionFreqFilter() {
    threshold = 2;
    buffer = new ArrayList();
  }
  public NumberWordPositionFreqFilter(TupleFlowParameters parameters) {
    // There is no default here, unlike the no-argument constructor, so this relies on verify
    // having confirmed that threshold is present and an integer.
    threshold = Integer.parseInt(parameters.getXML().get("threshold"));
    buffer = new ArrayList();
  }
  public void flush_buffer() throws IOException {
    // The test counts postings, not documents, and is strict: with threshold 2 a word with three
    // postings is emitted and one with two is dropped.
    if (buffer.size() > threshold) {
      for (NumberWordPosition nwp : buffer) {
        processor.process(nwp);
      }
    }
    buffer.clear();
  }

  @Override
  public void process(NumberWordPosition nwp) throws IOException {
    if (buffer.size() == 0) {
      buffer.add(nwp);
    } else if (Utility.compare(buffer.get(0).word, nwp.word) == 0) {
      buffer.add(nwp);
    } else {
      flush_buffer();
      buffer.add(nwp);
    }
  }

  @Override
  public void close() throws IOException {
    // Flushes the final word's group before closing downstream.
    flush_buffer();
    processor.close();
  }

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
