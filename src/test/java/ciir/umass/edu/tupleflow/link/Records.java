package ciir.umass.edu.tupleflow.link;

import java.util.ArrayList;

import org.evtemex.tupleflow.Processor;

/**
 * Test end of a chain: keeps the records a step hands on, and whether it was closed.
 */
class Records extends ArrayList<AnchorText> implements Processor<AnchorText> {
  boolean closed = false;

  public void process(AnchorText record) {
    add(record);
  }

  public void close() {
    closed = true;
  }
}
