/*
 * Reads one binary tree-model asset on its own thread and appends the parsed trees to the
 * analyzer's shared list. The whole asset goes into a big-endian buffer, a count is read, and each
 * MemeSlpTree then consumes its nodes from the current buffer position, so trees must be parsed in
 * file order.
 */
package com.velnotor.meme.tree;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class FileReaderThread extends Thread {
    private AssetManager assets;
    private String fileName;
    final MemeSlpAnalyzer analyzer;

    public FileReaderThread(MemeSlpAnalyzer analyzer, Context context, String fileName) {
        super();
        this.analyzer = analyzer;
        this.assets = context.getResources().getAssets();
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            AssetFileDescriptor afd = this.assets.openFd(this.fileName);
            FileInputStream is = afd.createInputStream();
            ByteBuffer buf = ByteBuffer.allocate(is.available());
            buf.order(ByteOrder.BIG_ENDIAN);
            is.getChannel().read(buf);
            is.close();
            // The channel read leaves the position at the end of the data, so it is rewound before
            // parsing starts.
            buf.position(0);
            // Layout: tree count, then each tree's serialized nodes
            int trees = buf.getInt();
            List<MemeSlpTree> treesList = new ArrayList<>();
            for (int i = 0; i < trees; i++) {
                MemeSlpTree tree = new MemeSlpTree();
                tree.readFrom(buf);
                treesList.add(tree);
            }
            // Trees are gathered locally and added in one addAll call, so this file's trees land
            // as a block; an IOException adds none of them.
            this.analyzer.trees.addAll(treesList);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
