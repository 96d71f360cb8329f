/*
 * Scores term presence scaled down by document length, using counts from the iterator given to the
 * constructor.
 */
package org.evtemex.research.scoring;

import java.io.IOException;

import org.evtemex.core.retrieval.structured.CountIterator;
import org.evtemex.core.retrieval.structured.ScoringFunctionIterator;
import org.evtemex.tupleflow.Parameters;

/**
 * returns 1/length if count > 0, 0 otherwise.
 * 
 */
public class NormalizedBinaryScorer extends ScoringFunctionIterator {

    public NormalizedBinaryScorer(Parameters parameters, CountIterator iterator) throws IOException {
        super(iterator);
    }

    @Override
    public double scoreCount(int count, int length) {
        // For example, count 3 with length 200 scores 1/200 = 0.005; the literal 1. forces double
        // division.
        if (count > 0) return 1./length;
        return 0;
    }
}
