/*
 * One decision-tree node, which either tests a single feature against a threshold or holds a leaf
 * label, and which stores the index of the next node for MemeSlpTree.predict to visit.
 */
package com.velnotor.meme.tree;

import java.nio.ByteBuffer;

public class MemeSlpNode {
    boolean hasTest;
    int leftIndex;
    int leafResult;
    float threshold;
    int featureIndex;
    int rightIndex;
    int featureSlot;
    int nextIndex;

    /**
     * One flag byte then seven 4-byte values, 29 bytes per node, in this fixed order; evaluate
     * later overwrites the nextIndex read here.
     */
    public void readFrom(ByteBuffer buffer) {
        this.hasTest = buffer.get() != 0;
        this.featureSlot = buffer.getInt();
        this.featureIndex = buffer.getInt();
        this.leftIndex = buffer.getInt();
        this.rightIndex = buffer.getInt();
        this.threshold = buffer.getFloat();
        this.leafResult = buffer.getInt();
        this.nextIndex = buffer.getInt();
    }

    public int evaluate(float[] featureVector) {
        // Indices in the serialized data are 1-based
        if (this.hasTest) {
            if (featureVector[this.featureIndex - 1] <= this.threshold) {
                // For example, featureIndex 3 reads featureVector[2], and leftIndex 5 makes node 4
                // next.
                this.nextIndex = this.leftIndex - 1;
            } else {
                this.nextIndex = this.rightIndex - 1;
            }
            return 0;
        }
        this.nextIndex = -1;
        return this.leafResult;
    }

    public int getNextIndex() {
        return this.nextIndex;
    }
}
