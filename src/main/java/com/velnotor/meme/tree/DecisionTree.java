/*
 * Holds one decision tree as a flat list of nodes and predicts by walking from node 0 along each
 * node's next index until a node reports -1, returning that leaf's value.
 */
package com.velnotor.meme.tree;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DecisionTree {
    ArrayList<TreeNode> nodes;

    public int predict(float feats[]) {
        int val = 0;
        int nextNode = 0;
        int currentNode = nextNode;
        do {
            val = nodes.get(currentNode).evaluate(feats);
            nextNode = nodes.get(currentNode).getNextNode();
            currentNode = nextNode;
        } while (nextNode != -1);
        return val;
    }

    public void readFrom(ByteBuffer buffer) {
        // The buffer must sit at an int node count followed by that many serialized nodes.
        int nodeCount = buffer.getInt();
        nodes = new ArrayList<TreeNode>();
        for (int i = 0; i < nodeCount; ++i) {
            TreeNode node = new TreeNode();
            node.readFrom(buffer);
            nodes.add(node);
        }
    }

}
