package org.evtemex.research.retrieval.traversal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.evtemex.core.parse.DocumentIndexReader;
import org.evtemex.core.parse.TagTokenizer;
import org.evtemex.core.retrieval.query.Node;
import org.evtemex.core.retrieval.query.Traversal;
import org.evtemex.core.retrieval.structured.StructuredRetrieval;
import org.evtemex.research.parse.ShingleDocument;
import org.evtemex.research.parse.ShingleTokenizer;
import org.evtemex.tupleflow.Parameters;

/**
 * Traversal for the Document Shingle operator.
 * Replaces a docshingle(docid) with a list of unique shingles in that document.
 * At the top of the list is a #combine operator with one child per shingle,
 * each child being a binary node wrapping a text node for the shingle:
 *
 *   #combine(
 *      #binary(
 *         #text:part=body(shingle)
 *      )
 *      #binary(
 *         #text:part=body(shingle)
 *      )
 *      ...
 *   )
 *
 * Available parameters:
 * + n (for use in docshingle operator)
 * + part (for finding things of a certain field part)
 * + corpus (the document corpus to read documents from; required)
 */
public class DocShingleTraversal implements Traversal {
    
    DocumentIndexReader docIndex;
    String defaultN;
    String defaultPart;

    /**
     * Reads defaults for n and part, and opens the corpus; a missing corpus parameter fails with
     * an IOException here rather than at query time.
     */
    public DocShingleTraversal(Parameters parameters, StructuredRetrieval retrieval) throws IOException {
        defaultN = parameters.get("n", "1");
        defaultPart = parameters.get("part", "");
        String corpus = parameters.get("corpus", null);
        if (corpus == null)
            throw new IOException("DocShingleTraversal needs a <corpus> parameter");
        docIndex = new DocumentIndexReader(corpus);
    }
    
    @Override
    public void beforeNode(Node node) throws Exception {}

    @Override
    public Node afterNode(Node original) throws Exception {
        // Only docshingle nodes are rewritten; every other node is returned as it came in.
        if (original.getOperator().equalsIgnoreCase("docshingle")) {
            String cur_n = original.getParameters().get("n", defaultN);
            String cur_part = original.getParameters().get("part", defaultPart);
            
            // A non-numeric n throws NumberFormatException and aborts the traversal.
            int n = Integer.parseInt(cur_n);
            
            ArrayList<Node> internal = original.getInternalNodes();
            // Only the first child is read, and its default parameter is used as the document
            // identifier; further children are ignored.
            String docId = internal.get(0).getDefaultParameter();
            
            Parameters combineParams = new Parameters();
            Parameters childParams = new Parameters();
            // The docid is kept on the combine node so the rewritten query still records which
            // document it came from.
            combineParams.add("docid", docId);
            childParams.add("part", cur_part);
           
            ArrayList<Node> new_internals = getShingleNodes(docId, n, childParams);
            
            int position = original.getPosition();
            // The combine node takes the original position so it sits where the docshingle node
            // was.
            original = new Node("combine", combineParams, new_internals, position);
        }
        return original;
    }
    
    /**
     * Shingles the given document with shingles of size n and returns one
     * binary-wrapped text node per unique shingle.
     */
    public ArrayList<Node> getShingleNodes(String docId, int n, Parameters childParams) throws IOException {
        
        // The document is tokenized first because shingling runs over its tokens.
        ShingleDocument doc = new ShingleDocument(docIndex.getDocument(docId));
        TagTokenizer tokenizer = new TagTokenizer();
        ShingleTokenizer shingler = new ShingleTokenizer(n);
        tokenizer.tokenize(doc);
        doc = shingler.shingle(doc);
        
        // Put into a hash set to ensure uniqueness
        HashSet<String> unique_shingles = new HashSet<String>(doc.shingles);
        ArrayList<Node> childNodes = new ArrayList<Node>();
        
        // Positions run 0..k-1 in HashSet iteration order, which is unspecified, so child order is
        // not stable across runs.
        int position = 0;
        for (String shingle : unique_shingles) {
            // Each text node gets its own clone of childParams, so setting its default shingle
            // does not touch its siblings.
            Parameters textParams = childParams.clone();
            textParams.set("default", shingle);
            ArrayList<Node> internal = new ArrayList<Node>();
            Node child = new Node("text", textParams, internal, position);
            child = binaryWrapper(child, new Parameters());
            childNodes.add(child);
            position++;
        }
        
        return childNodes;
    }

    /**
     * Wrap one child in a binary node.
     */
    private Node binaryWrapper(Node child, Parameters childParams) {
        ArrayList<Node> internalNodes = new ArrayList<Node>();
        internalNodes.add(child);
        // The wrapper takes the child's position
        return new Node("binary", childParams, internalNodes, child.getPosition()); 
    }
}
