/*
 * Builds a ShingleDocument whose shingles are the runs of N consecutive terms joined by a hyphen
 * and passes it on. N comes from the N parameter or the int constructor and defaults to 1.
 */
package org.evtemex.research.parse;

import java.io.IOException;
import java.util.ArrayList;

import org.evtemex.core.parse.Document;
import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.execution.Verified;

/**
 *
 * Turns a document into a shingled document of N consecutive terms joined by SEP.
 *
 */
@Verified
@InputClass(className = "org.evtemex.core.parse.Document")
@OutputClass(className = "org.evtemex.core.parse.Document")
public class ShingleTokenizer extends StandardStep<Document, Document> {

    protected int N;
    protected String SEP;

    public ShingleTokenizer() {
        SEP = "-";
        N = 1;
    }

    public ShingleTokenizer(int N) {
        SEP = "-";
        this.N = N;
    }

    public ShingleTokenizer(TupleFlowParameters params) throws IOException {
        SEP = "-";
        if (params.getXML().containsKey("N")) {
            N = Integer.parseInt(params.getXML().get("N"));
        } else {
            N = 1;
        }
    }

    /**
     * @param document a document object
     * @return The document turned into a shingled document
     */
    public ShingleDocument shingle(Document document) {

        ShingleDocument sdoc = new ShingleDocument(document);
        // With fewer terms than N no full shingle fits, so terms and tags are replaced by empty
        // lists on the new document, while the source document keeps its own lists.
        if (sdoc.terms.size() < N) {
            sdoc.terms = new ArrayList();
            sdoc.tags = new ArrayList();
        }
        // For N of 1 or less the shingle list is the term list itself, not a copy, so later
        // changes to one show in the other.
        if (N < 2) {
            sdoc.shingleLength = 1;
            sdoc.shingles = sdoc.terms;
        } else {
            ArrayList<String> shingleTerms = new ArrayList();

            // The bound gives size minus N plus one windows: five terms with N of 3 yield shingles
            // starting at 0, 1 and 2.
            for (int i = 0; i < sdoc.terms.size() - (N - 1); i++) {
                ArrayList<String> words = new ArrayList(sdoc.terms.subList(i, i + N));
                // The first word seeds the builder and each remaining word is prefixed with SEP,
                // so terms a, b, c with N of 3 give a-b-c.
                StringBuilder shingle = new StringBuilder(words.remove(0));
                for (String word : words) {
                    shingle.append(SEP);
                    shingle.append(word);
                }
                String term = shingle.toString();
                shingleTerms.add(term);
            }
            sdoc.shingles = shingleTerms;
        }

        return sdoc;

    }

    public void process(Document document) throws IOException {
        Document d = shingle(document);
        processor.process(d);
    }
}
