// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.util.Collection;
import java.util.Comparator;

/**
 * A sort order of a type, with the writer and readers of its sorted runs.
 */
public interface Order<T> {
  Comparator<T> lessThan();

  OrderedWriter<T> orderedWriter(ArrayOutput output);

  TypeReader<T> orderedReader(ArrayInput input);

  ReaderSource<T> orderedCombiner(Collection<TypeReader<T>> inputs, boolean closeOnExit);
}
