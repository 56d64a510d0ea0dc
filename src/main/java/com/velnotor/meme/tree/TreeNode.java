/*
 * Holds one decision-tree node. evaluate stores the next index in nextNode, which DecisionTree
 * reads straight after through getNextNode.
 */
package com.velnotor.meme.tree;

import java.nio.ByteBuffer;

public class TreeNode {
    boolean hasSplit;
    int id;
    int featureIndex;
    int leftChild;
    int rightChild;
    float threshold;
    int leafValue;
    int nextNode;

    public void readFrom(ByteBuffer buffer) {
        // Each node takes 29 bytes in this order: a flag byte, four ints, a float and two ints.
        hasSplit = buffer.get() != 0;
        id = buffer.getInt();
        featureIndex = buffer.getInt();
        leftChild = buffer.getInt();
        rightChild = buffer.getInt();
        threshold = buffer.getFloat();
        leafValue = buffer.getInt();
        nextNode = buffer.getInt();
    }

    public int evaluate(float[] feats) {
        int pred = 0;
        if (hasSplit) {
            // Feature and child indices are stored 1-based: featureIndex 3 reads feats[2], and
            // leftChild 5 leads to node 4.
            if (feats[featureIndex - 1] <= threshold)
                nextNode = leftChild - 1;
            else {
                nextNode = rightChild - 1;
            }
        } else {
            nextNode = -1;
            pred = leafValue;
        }

        return pred;
    }

    public int getNextNode() {
        return nextNode;
    }
}
