/*
 * Drawable that shows one child per state set, choosing the first child whose state set matches
 * the current drawable state. Children and state sets sit in a StateListState as parallel arrays,
 * so stateSets[i] belongs to child i, and drawables built from one state share those arrays until
 * mutate clones them.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

@SuppressLint("RestrictedAPI")
class StateDrawable extends ContainerDrawable {
    private boolean mutated;
    private StateListState state;

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Keeping the superclass result means a change is reported when either it or the child
        // selection changed.
        boolean changed = super.onStateChange(stateSet);

        int idx = state.findStateIndex(stateSet);
        if (idx < 0) {
            // No entry matched, so the scan is retried against the wildcard set, where an entry
            // that requires no state to be set can match.
            idx = state.findStateIndex(StateSet.WILD_CARD);
        }

        return selectDrawable(idx) || changed;
    }

    @Override
    public Drawable mutate() {
        // The state sets are cloned only once, and only when the superclass mutate returns this
        // drawable.
        if (!mutated && super.mutate() == this) {
            state.onMutate();
            mutated = true;
        }
        return this;
    }

    static class StateListState extends ContainerState {
        int[][] stateSets;

        /**
         * A copy shares orig's stateSets array until onMutate; a new state gets an array of
         * getCapacity() empty slots.
         */
        StateListState(StateListState orig, StateDrawable owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // Perform a shallow copy.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[getCapacity()][];
            }
        }

        @Override
        void onMutate() {
            int[][] stateSets = this.stateSets;
            // Copies the outer array and every inner set, keeping null slots null, so edits here
            // no longer reach other holders of the old arrays.
            int[][] clonedStateSets = new int[stateSets.length][];
            for (int j = stateSets.length - 1; j >= 0; --j) {
                clonedStateSets[j] = stateSets[j] != null ? stateSets[j].clone() : null;
            }
            this.stateSets = clonedStateSets;
        }


        @Override
        public void resize(int oldSize, int newSize) {
            super.resize(oldSize, newSize);

            // Keeps stateSets the same length as the child storage; a newSize below oldSize makes
            // arraycopy throw.
            int[][] stateSets = new int[newSize][];
            System.arraycopy(this.stateSets, 0, stateSets, 0, oldSize);
            this.stateSets = stateSets;
        }


        int addStateSet(int[] stateSet, Drawable drawable) {
            // The position addChild returns also indexes stateSets, pairing the set with its
            // drawable.
            int pos = addChild(drawable);
            stateSets[pos] = stateSet;
            return pos;
        }


        @Override
        public Drawable newDrawable() {
            return new StateDrawable(this, null);
        }


        @Override
        public Drawable newDrawable(Resources res) {
            return new StateDrawable(this, res);
        }

        int findStateIndex(int[] stateSet) {
            final int N = getChildCount();
            final int[][] stateSets = this.stateSets;
            // Scans only the first getChildCount() slots in insertion order, so the earliest match
            // wins; -1 means none matched.
            for (int i = 0; i < N; i++) {

                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);

        // Re-evaluate our current state set.
        onStateChange(getState());
    }

    @Override
    StateListState createConstantState() {
        return new StateListState(this.state, this, null);
    }


    @Override
    void setConstantState(ContainerState state) {
        super.setConstantState(state);
        // Any other ContainerState still reaches the superclass but leaves the typed field
        // unchanged.
        if (state instanceof StateListState) {
            this.state = (StateListState) state;
        }
    }


    StateDrawable(StateListState loadedListState, Resources res) {
        setConstantState(new StateListState(loadedListState, this, res));
        onStateChange(getState());
    }


    @Override
    public boolean isStateful() {
        return true;
    }

       /**
        * With a null argument no constant state is set, so state stays null until setConstantState
        * runs.
        */
       StateDrawable(StateListState state) {
        if (state != null) {
            setConstantState(state);
        }
    }


    int[] parseStateSet(AttributeSet attrs) {
        final int innerDepth = attrs.getAttributeCount();
        int[] states = new int[innerDepth];
        int pos = 0;
        for (int i = 0; i < innerDepth; i++) {
            int attrResId = attrs.getAttributeNameResource(i);
            if (attrResId == 0) {
                continue;
            }
            if (attrResId == android.R.attr.id || attrResId == android.R.attr.drawable) {
                continue;
            }

            // A true attribute adds its id and a false one its negated id; for id,
            // state_pressed=true, state_enabled=false the array has three slots, pos ends at 2 and
            // the result is [state_pressed, -state_enabled].
            states[pos++] = attrs.getAttributeBooleanValue(i, false) ? attrResId : -attrResId;
        }
        return StateSet.trimStateSet(states, pos);
    }


}
