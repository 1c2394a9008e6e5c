// Stand-in for the FragNav library (which no registry serves), written for this app's calls.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A stack of fragments in one container of a FragmentManager. The root is shown at build; a push
 * detaches the top fragment (its view goes, the fragment stays) and adds the new one; a pop removes
 * the top and attaches the one below; a replace swaps the top. This app uses a single root (no tabs)
 * and never saves the controller's state, so a recreated activity starts again from its root: the
 * fragments the FragmentManager restored in the container are removed.
 */
public class FragNavController {
    public enum TransactionType { PUSH, POP, REPLACE }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private static final String TAG_PREFIX = "FragNav#";
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final TransactionListener transactionListener;
    private final FragNavTransactionOptions options;
    private final Stack<Fragment> stack = new Stack<>();
    private static int tagCount; // process-wide: tags stay unique across recreated activities

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        // savedInstanceState is ignored. FragNav restores its saved stacks and selected tab from
        // it.
        return new Builder(fragmentManager, containerId);
    }

    private FragNavController(Builder builder) {
        // FragNav takes several root fragments, one per tab. This stub takes exactly one and
        // throws for any other count.
        if (builder.rootFragments.size() != 1) {
            throw new IllegalArgumentException("one root fragment expected, got " + builder.rootFragments.size());
        }
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        transactionListener = builder.transactionListener;
        options = builder.options;
        FragmentTransaction transaction = begin();
        Set<Fragment> restored = new HashSet<>(fragmentManager.getFragments());
        for (int i = 1; i <= tagCount; i++) {
            restored.add(fragmentManager.findFragmentByTag(TAG_PREFIX + i)); // finds detached ones too
        }
        for (Fragment fragment : restored) {
            if (fragment != null && fragment.getId() == containerId) {
                transaction.remove(fragment);
            }
        }
        Fragment root = builder.rootFragments.get(0);
        transaction.add(containerId, root, nextTag());
        stack.push(root);
        commit(transaction);
        if (transactionListener != null) {
            transactionListener.onTabTransaction(root, 0);
        }
    }

    /** A copy of the stack, root first. */
    public Stack<Fragment> getCurrentStack() {
        Stack<Fragment> copy = new Stack<>();
        copy.addAll(stack);
        return copy;
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = begin();
        transaction.detach(stack.peek());
        transaction.add(containerId, fragment, nextTag());
        stack.push(fragment);
        commit(transaction);
        notifyTransaction(TransactionType.PUSH);
    }

    public void popFragment() {
        popFragments(1);
    }

    /** Pops depth fragments, or down to the root if there are fewer above it. */
    public void popFragments(int depth) {
        if (depth < 1) {
            throw new IllegalArgumentException("depth must be at least 1");
        }
        if (stack.size() == 1) {
            throw new UnsupportedOperationException("the root fragment can't be popped; use replaceFragment");
        }
        FragmentTransaction transaction = begin();
        for (int i = 0; i < depth && stack.size() > 1; i++) {
            transaction.remove(stack.pop());
        }
        transaction.attach(stack.peek());
        commit(transaction);
        notifyTransaction(TransactionType.POP);
    }

    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = begin();
        transaction.remove(stack.pop());
        transaction.add(containerId, fragment, nextTag());
        stack.push(fragment);
        commit(transaction);
        notifyTransaction(TransactionType.REPLACE);
    }

    private FragmentTransaction begin() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (options != null && options.transition != FragmentTransaction.TRANSIT_NONE) {
            transaction.setTransition(options.transition);
        }
        return transaction;
    }

    /** Runs the transaction now, unless the manager is in the middle of one: then it runs right after. */
    private void commit(FragmentTransaction transaction) {
        transaction.commit();
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException alreadyExecuting) {
            // Queued on the main thread; the stack above is already up to date.
        }
    }

    private static String nextTag() {
        return TAG_PREFIX + (++tagCount);
    }

    private void notifyTransaction(TransactionType type) {
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(stack.peek(), type);
        }
    }

    public static final class Builder {
    private final FragmentManager fragmentManager;
        private final int containerId;
        private List<Fragment> rootFragments = new ArrayList<>();
        private TransactionListener transactionListener;
        private FragNavTransactionOptions options;

        private Builder(FragmentManager fragmentManager, int containerId) {
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder rootFragments(List<Fragment> rootFragments) {
            this.rootFragments = new ArrayList<>(rootFragments);
            return this;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            this.transactionListener = transactionListener;
            return this;
        }

        public Builder defaultTransactionOptions(FragNavTransactionOptions options) {
            this.options = options;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
