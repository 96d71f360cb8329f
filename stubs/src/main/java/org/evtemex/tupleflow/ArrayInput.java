// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads back what an ArrayOutput wrote; the end of input is an EOFException.
 */
public class ArrayInput {
  DataInput input;

  public ArrayInput(DataInput input) {
    this.input = input;
  }

  public String readString() throws IOException {
    return input.readUTF();
  }

  public int readInt() throws IOException {
    return input.readInt();
  }

  public long readLong() throws IOException {
    return input.readLong();
  }
}
