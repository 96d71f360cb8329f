// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Comparisons, hashes and sizes of the field types that records hold.
 */
public class Utility {
  public static int compare(String one, String two) {
    return one.compareTo(two);
  }

  public static int compare(long one, long two) {
    return Long.compare(one, two);
  }

  public static int compare(byte[] one, byte[] two) {
    return Arrays.compareUnsigned(one, two);
  }

  public static int hash(String value) {
    return value.hashCode();
  }

  public static int hash(long value) {
    return Long.hashCode(value);
  }

  public static int sizeof(String value) {
    return 2 * value.length();
  }

  public static int sizeof(long value) {
    return Long.BYTES;
  }

  public static byte[] makeBytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }
}
