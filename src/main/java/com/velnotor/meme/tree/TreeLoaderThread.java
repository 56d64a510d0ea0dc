/*
 * Reads one asset into a big-endian buffer, parses a tree count followed by that many serialized
 * trees, and appends them to the owning ensemble's list with a single addAll. It runs on its own
 * thread, started by TreeEnsemble.loadTrees. On an IOException, the stack trace is printed and
 * nothing is added.
 */
package com.velnotor.meme.tree;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class TreeLoaderThread extends Thread {
    private AssetManager assets;
    private String assetName;
    final TreeEnsemble ensemble;

    public TreeLoaderThread(TreeEnsemble ensemble, Context context, String assetName) {
        this.ensemble = ensemble;
        this.assets = context.getResources().getAssets();
        this.assetName = assetName;
    }

    @Override
    public void run() {
        try {
            FileInputStream stream = assets.openFd(assetName).createInputStream();
            // Sized from available() and filled by one channel read, then rewound to position 0
            // for parsing.
            ByteBuffer buffer = ByteBuffer.allocate(stream.available());
            buffer.order(ByteOrder.BIG_ENDIAN);
            stream.getChannel().read(buffer);
            stream.close();
            buffer.position(0);
            int treeCount = buffer.getInt();
            List<DecisionTree> trees = new ArrayList<DecisionTree>();
            for (int i = 0; i < treeCount; ++i) {
                DecisionTree tree = new DecisionTree();
                tree.readFrom(buffer);
                trees.add(tree);
            }
            this.ensemble.trees.addAll(trees);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
