package org.evtemex.research;

import java.util.ArrayList;

import org.evtemex.tupleflow.Processor;

/**
 * Test end of a chain: keeps what a step hands on, and whether it was closed.
 */
public class Collector<T> extends ArrayList<T> implements Processor<T> {
  public boolean closed = false;

  public void process(T object) {
    add(object);
  }

  public void close() {
    closed = true;
  }
}
