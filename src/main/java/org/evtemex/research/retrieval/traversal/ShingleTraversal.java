package org.evtemex.research.retrieval.traversal;

import java.util.ArrayList;
import java.util.List;

import org.evtemex.core.retrieval.query.Node;
import org.evtemex.core.retrieval.query.Traversal;
import org.evtemex.core.retrieval.structured.StructuredRetrieval;
import org.evtemex.tupleflow.Parameters;

/**
 * Traversal for the Shingle operator.
 * Replaces a shingle clause with a #combine of binary-wrapped counts nodes,
 * one for each run of n consecutive children; each counts node's text is the
 * children's default parameters joined with SEP.
 *
 * Available parameters:
 * + n (for use in shingle operator)
 * + part (for finding things of a certain field part)
 * 
 */
public class ShingleTraversal implements Traversal {
    
    String defaultN;
    String defaultPart;
    static final String SEP = "-";

    public ShingleTraversal(Parameters parameters, StructuredRetrieval retrieval) {
        defaultN = parameters.get("n", "1");
        defaultPart = parameters.get("part", "");
    }
    
    /**
     * does nothing
     */
    @Override
    public void beforeNode(Node node) throws Exception {}

    /**
     * Rewrites shingle nodes; other nodes are returned unchanged.
     */
    @Override
    public Node afterNode(Node original) throws Exception {
        // Only shingle nodes are rewritten; n and part on the node override the traversal
        // defaults.
        if (original.getOperator().equalsIgnoreCase("shingle")) {
            String cur_n = original.getParameters().get("n", defaultN);
            String cur_part = original.getParameters().get("part", defaultPart);
            
            int n = Integer.parseInt(cur_n);
            Parameters textParams = new Parameters();
            Parameters binParams = new Parameters();
            
            textParams.add("part", cur_part);
            
            ArrayList<Node> internal = original.getInternalNodes();
            ArrayList<Node> new_internal = new ArrayList<Node>();
            // One window per run of n consecutive children. For example, 5 children and n=3 give i
            // = 0, 1, 2, so the windows are a-b-c, b-c-d and c-d-e. Fewer than n children give an
            // empty combine.
            for (int i = 0; i < internal.size() - (n-1); i++) {
                List<Node> subset = internal.subList(i, i + n);
                // Clones keep each counts node's default text separate from the others.
                Node child = combineSubset(subset, textParams.clone());
                Node binChild = binaryWrapper(child, binParams.clone());
                new_internal.add(binChild);
            }
            
            original = new Node("combine", new_internal, original.getPosition());
        }
        return original;
    }

    /**
     * Given a subset of nodes (eg: exactly n of them to be combined into one),
     * create the node that corresponds to that
     */
    private Node combineSubset(List<Node> subset, Parameters childParams) {
        
        String operatorName = "counts";
        ArrayList<Node> internals = new ArrayList<Node>();
        StringBuilder shingle = new StringBuilder();
        // The counts node takes the position of the first node in its window.
        int position = subset.get(0).getPosition();
        
        Boolean first = true;
        for (Node n : subset) {
            // SEP goes between terms only, never before the first or after the last.
            if (!first) shingle.append(ShingleTraversal.SEP);
            shingle.append(n.getParameters().get("default"));
            first = false;
        }
        
        // set default parameter.
        String text = shingle.toString();
        childParams.set("default", text);
        
        return new Node(operatorName, childParams, internals, position);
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
