/*
 * An ordered list of actions. Each plan appends its sub-plans' actions before its own, so an
 * action shared by several plans can appear more than once. removeDuplicates keeps only its first,
 * earliest place, matching by identity because Action does not override equals.
 */
package dorriria.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class ActionQueue implements Iterable<Action> {

    private final List<Action> actions = new ArrayList<Action>();

    public void add(Action action) {
        actions.add(action);
    }

    /**
     * Keeps the first place of each action.
     */
    public void removeDuplicates() {
        List<Action> unique = new ArrayList<Action>(new LinkedHashSet<Action>(actions));
        actions.clear();
        actions.addAll(unique);
    }

    public Iterator<Action> iterator() {
        return actions.iterator();
    }
}
