/*
 * Groups nested interfaces under a hook-target type: a frame contract exposing state, result,
 * parent, owner, context, value and an index array, plus empty interfaces, three of which extend
 * the frame.
 */
package app.context;

import hooks.HookTarget;
import trace.Traceable;

public interface CoroutineTypes extends HookTarget {
    public interface Element {
    }

    public interface Frame extends Traceable {
        Identifiable getState();

        Object getResult();

        ContextEntry getParent();

        Object getOwner();

        Object getContext();

        Object getValue();

        int[] getIndexes();
    }

    public interface Holder extends Frame {
    }

    public interface Key {
    }

    public interface Keyed extends Frame {
    }

    public interface Marker {
    }

    public interface Tracked extends Frame {
    }
}
