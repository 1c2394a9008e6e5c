// Stand-in for the FragNav library (which no registry serves), written for this app's calls.
package com.ncapdevi.fragnav;

import androidx.fragment.app.FragmentTransaction;

/** The transition FragNavController gives its fragment transactions. */
public class FragNavTransactionOptions {
    final int transition;

    private FragNavTransactionOptions(Builder builder) {
        transition = builder.transition;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only the transition is kept; FragNav's builder also takes custom animations and shared
     * elements.
     */
    public static final class Builder {
        private int transition = FragmentTransaction.TRANSIT_NONE;

        private Builder() {
        }

        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public FragNavTransactionOptions build() {
            return new FragNavTransactionOptions(this);
        }
    }
}
