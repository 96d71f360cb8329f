// Stand-in for the dataflow framework that hosts this project (not served by any registry).
package org.evtemex.tupleflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The record class a step takes, and the order it needs it in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InputClass {
  String className();

  String[] order() default {};
}
