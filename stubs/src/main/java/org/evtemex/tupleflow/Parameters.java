// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.util.HashMap;

/**
 * Named string values, such as those of a step or a query node.
 */
public class Parameters {
  HashMap<String, String> values = new HashMap<String, String>();

  public String get(String key) {
    return values.get(key);
  }

  public String get(String key, String defaultValue) {
    return values.getOrDefault(key, defaultValue);
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  /**
   * Adds a value; a key that already has one keeps it, as get returns the first value given.
   */
  public void add(String key, String value) {
    values.putIfAbsent(key, value);
  }

  public void set(String key, String value) {
    values.put(key, value);
  }

  @Override
  public Parameters clone() {
    Parameters copy = new Parameters();
    copy.values.putAll(values);
    return copy;
  }
}
