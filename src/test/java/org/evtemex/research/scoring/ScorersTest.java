/*
 * Checks that binary scorers only look at whether the count is zero. BinaryScorer gives 0 or 1,
 * and NormalizedBinaryScorer divides that 1 by the length: count 3, length 4 gives 0.25.
 * scoreCount is called directly, so the constructors take nulls.
 */
package org.evtemex.research.scoring;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScorersTest {
  @Test
  public void binaryScorersScoreAnyCountAlike() throws Exception {
    BinaryScorer binary = new BinaryScorer(null, null);
    NormalizedBinaryScorer normalized = new NormalizedBinaryScorer(null, null);
    assertEquals(0, binary.scoreCount(0, 4), 0);
    assertEquals(1, binary.scoreCount(3, 4), 0);
    assertEquals(0, normalized.scoreCount(0, 4), 0);
    assertEquals(0.25, normalized.scoreCount(3, 4), 0);
  }
}
