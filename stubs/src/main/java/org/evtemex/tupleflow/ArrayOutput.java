// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes strings, ints and longs to a data stream.
 */
public class ArrayOutput {
  DataOutput output;

  public ArrayOutput(DataOutput output) {
    this.output = output;
  }

  public void writeString(String value) throws IOException {
    output.writeUTF(value);
  }

  public void writeInt(int value) throws IOException {
    output.writeInt(value);
  }

  public void writeLong(long value) throws IOException {
    output.writeLong(value);
  }
}
