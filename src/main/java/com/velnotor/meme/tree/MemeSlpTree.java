/*
 * Holds one tree's nodes and walks them from node 0, following each node's next index until a leaf
 * sets it to -1, then returns that leaf's label.
 */
package com.velnotor.meme.tree;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MemeSlpTree {
    ArrayList<MemeSlpNode> nodes;

    public int predict(float[] features) {
        int result = 0;
        int nodeIdx = 0;
        while (true) {
            result = this.nodes.get(nodeIdx).evaluate(features);
            nodeIdx = this.nodes.get(nodeIdx).getNextIndex();
            if (nodeIdx == -1) {
                return result;
            }
        }
    }

    public void readFrom(ByteBuffer b) {
        // A node count precedes the nodes, and each node advances the shared buffer past its own
        // bytes.
        int nodeNum = b.getInt();
        this.nodes = new ArrayList<>();
        for (int i = 0; i < nodeNum; i++) {
            MemeSlpNode node = new MemeSlpNode();
            node.readFrom(b);
            this.nodes.add(node);
        }
    }
}
