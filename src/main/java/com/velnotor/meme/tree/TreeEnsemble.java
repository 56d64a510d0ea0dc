/*
 * Loads a forest of decision trees from the app's assets and classifies a feature vector by
 * majority vote over three classes. loadTrees starts one TreeLoaderThread per asset name, each
 * adding its parsed trees to the shared synchronized list, and waits for them to finish. classify
 * needs loadTrees to have run first, because trees is null until then. Each tree's prediction of
 * 1, 2 or 3 becomes a vote, and majorityVote turns the counts back into a class number.
 */
package com.velnotor.meme.tree;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeEnsemble {
    List<DecisionTree> trees;

    public boolean loadTrees(Context context) {
        String[] assetNames = {"fr.mp4"};
        List<Thread> loaderThreads = new ArrayList<Thread>();
        trees = Collections.synchronizedList(new ArrayList<DecisionTree>());
        for (String assetName : assetNames) {
            TreeLoaderThread loader = new TreeLoaderThread(this, context, assetName);
            loader.start();
            loaderThreads.add(loader);
        }

        for (Thread th : loaderThreads) {
            try {
                // Joining every thread puts all loaded trees in the list before loadTrees returns,
                // unless a wait is interrupted.
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public int classify(float feat[]) {
        int classesNum = 3;
        int votes[] = new int[classesNum];
        for (int i = 0; i < trees.size(); ++i) {
            DecisionTree tree = trees.get(i);
            int predVal = tree.predict(feat);
            switch (predVal) {
                case 1:
                    votes[0]++;
                    break;
                case 2:
                    votes[1]++;
                    break;
                case 3:
                    votes[2]++;
                    break;
                default:
                    throw new IllegalArgumentException("tree result is bad");
            }
        }
        return majorityVote(votes);
    }

    public static int majorityVote(int votes[]) {
        // Ties go to the higher class number: votes {2, 2, 1} fail the first test and 2 > 1 gives
        // class 2, while {3, 1, 3} pass the first test but not 3 > 3, giving class 3.
        int ret;

        // 0か1
        if (votes[0] > votes[1]) {
            // 0か2
            if (votes[0] > votes[2]) {
                ret = 1;
            } else {
                ret = 3;
            }
        } else {
            // 1か2
            if (votes[1] > votes[2]) {
                ret = 2;
            } else {
                ret = 3;
            }
        }

        return ret;
    }

}
