// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow.execution;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step whose input and output classes were checked against its neighbours.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Verified {
}
