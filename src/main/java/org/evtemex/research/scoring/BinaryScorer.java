/*
 * Turns a term count into a presence score, with counts supplied by the iterator given to the
 * constructor.
 */
package org.evtemex.research.scoring;

import java.io.IOException;

import org.evtemex.core.retrieval.structured.CountIterator;
import org.evtemex.core.retrieval.structured.ScoringFunctionIterator;
import org.evtemex.tupleflow.Parameters;

/**
 * Returns 1 if the count is > 0, 0 otherwise.
 * 
 */
public class BinaryScorer extends ScoringFunctionIterator {

    public BinaryScorer(Parameters parameters, CountIterator iterator) throws IOException {
        super(iterator);
    }

    @Override
    public double scoreCount(int count, int length) {
        // Length is ignored, so a count of 1 and a count of 50 both score 1.
        if (count > 0) return 1;
        return 0;
    }
}
