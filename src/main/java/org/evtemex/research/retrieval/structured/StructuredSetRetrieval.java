/*
 * Runs a query against a set-length index, scoring each candidate document with its set length and
 * keeping the best requested results in a priority queue. The scores are then divided by the query
 * document's set length. The document named by the query's docid parameter is left out of the
 * results and only supplies that length.
 */
package org.evtemex.research.retrieval.structured;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.PriorityQueue;

import org.evtemex.core.index.StructuredIndex;
import org.evtemex.core.retrieval.ScoredDocument;
import org.evtemex.core.retrieval.query.Node;
import org.evtemex.core.retrieval.structured.ScoreIterator;
import org.evtemex.core.retrieval.structured.StructuredRetrieval;
import org.evtemex.research.index.StructuredSetIndex;
import org.evtemex.tupleflow.Parameters;

public class StructuredSetRetrieval extends StructuredRetrieval {

  StructuredSetIndex setIndex;

  public StructuredSetRetrieval(StructuredIndex index,
                             Parameters factoryParameters) {
      super(index, factoryParameters);
    // setIndex is only assigned when the index is a StructuredSetIndex, and runQuery reads set
    // lengths and document names through it.
    if( index instanceof StructuredSetIndex ){
      setIndex = (StructuredSetIndex) index;
    }
  }

  public StructuredSetRetrieval(String filename, Parameters parameters)
    throws FileNotFoundException, IOException {
    this(new StructuredSetIndex(filename), parameters);
  }

  @Override
  public ScoredDocument[] runQuery(Node queryTree, int requested)
         throws Exception {

    ScoreIterator iterator = (ScoreIterator)createIterator(queryTree);

    PriorityQueue<ScoredDocument> queue = new PriorityQueue();
    String queryDocName = queryTree.getParameters().get("docid", "");
    // When no candidate's name matches the docid, this stays 0 and the scores are returned
    // unnormalized.
    int queryDocLength = 0;

    while (!iterator.isDone()) {
      int document = iterator.nextCandidate();
      int length = setIndex.getSetLength(document);
      double score = iterator.score(document, length);
      String docName = setIndex.getDocumentName(document);
      // The query document's length is kept for normalization and its score is reported, never
      // queued.
      if (queryDocName.equals(docName)) {
        queryDocLength = length;
        // Prints the query document's name, length, raw score and one minus score over length to
        // standard error.
        System.err.println(queryDocName + ":" + queryDocLength + ":" 
            + score + ":" + (1.0 - score / length));
      } else if (queue.size() <= requested ||
               queue.peek().score < score) {
        ScoredDocument scoredDocument = new ScoredDocument(document, score);
        queue.add(scoredDocument);

        // The queue may briefly hold requested plus one entries, and polling the head trims it
        // back, so at most requested results remain; with requested 10, the eleventh entry added
        // triggers the first poll.
        if (queue.size() > requested) {
          queue.poll();
        }
      }

      // movePast advances the iterator beyond this document so that the loop reaches the next
      // candidate.
      iterator.movePast(document);
    }
    
    // normalize scores by the query document's set length
    if (queryDocLength > 0)
      for (ScoredDocument sd : queue)
        sd.score /= queryDocLength;
        
    return getArrayResults(queue);
  }
}
