/*
 * Loads tree models from two assets in parallel and classifies a feature vector by a vote over
 * every loaded tree. loadTrees must run before classify, since trees is only assigned there.
 */
package com.velnotor.meme.tree;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemeSlpAnalyzer {
    List<MemeSlpTree> trees;

    public boolean loadTrees(Context context) {
        String[] fileNames = {"fr0.mp4", "fr1.mp4"};
        List<Thread> threads = new ArrayList<>();
        // Synchronized because both reader threads append at the same time; which file's block
        // comes first depends on which thread finishes first.
        this.trees = Collections.synchronizedList(new ArrayList<MemeSlpTree>());
        for (String fileName : fileNames) {
            Thread reader = new FileReaderThread(this, context, fileName);
            reader.start();
            threads.add(reader);
        }
        // Joining every reader before returning means classify sees all trees that loaded; true is
        // returned even when a reader failed.
        for (Thread reader : threads) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public int classify(float[] features) {
        int moveCount = 0;
        int stillCount = 0;
        int whackCount = 0;
        for (int i = 0; i < this.trees.size(); i++) {
            MemeSlpTree tree = this.trees.get(i);
            switch (tree.predict(features)) {
                case 1:
                    moveCount++;
                    break;
                case 2:
                    stillCount++;
                    break;
                case 3:
                    whackCount++;
                    break;
                default:
                    // Each tree must yield label 1, 2 or 3, so one leaf with any other label
                    // aborts the whole classification.
                    throw new IllegalArgumentException("tree result is bad");
            }
        }
        return majorityVote(new int[]{moveCount, stillCount, whackCount});
    }

    /**
     * Ties favour the higher label: counts {2,2,1} return 2, {3,1,3} return 3, and all zeros, as
     * with no trees, return 3.
     */
    public static int majorityVote(int[] counts) {
        if (counts[0] > counts[1]) {
            if (counts[0] > counts[2]) {
                return 1;
            }
            return 3;
        } else if (counts[1] > counts[2]) {
            return 2;
        } else {
            return 3;
        }
    }
}
