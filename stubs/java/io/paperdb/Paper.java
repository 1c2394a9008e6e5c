// Stand-in for the Paper library (which no registry serves), written for this app's calls.
package io.paperdb;

import android.content.Context;

import java.io.File;

/** Named books of keyed objects, kept under the app's files dir (files/io.paperdb/BOOK/KEY.json). */
public class Paper {
    private static final String DEFAULT_BOOK = "io.paperdb";
    private static volatile File root;

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "io.paperdb");
    }

    public static Book book() {
        return book(DEFAULT_BOOK);
    }

    /**
     * A name of io.paperdb gives the default book here, where Paper rejects that name as reserved.
     */
    public static Book book(String name) {
        if (root == null) {
            throw new IllegalStateException("Paper.init(Context) has not been called");
        }
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            throw new IllegalArgumentException("bad book name: " + name);
        }
        return new Book(new File(root, name));
    }
}
