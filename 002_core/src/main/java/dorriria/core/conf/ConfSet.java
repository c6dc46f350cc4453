/*
 * Holds a sorted, unmodifiable set of configuration names, made through Builder; equality, hash
 * and string form come from the sorted contents, so sets built from the same names in any order
 * are equal.
 */
package dorriria.core.conf;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An immutable set of configuration names.
 */
public final class ConfSet {

    public static final ConfSet EMPTY = new ConfSet(new TreeSet<String>());

    private final SortedSet<String> names;

    private ConfSet(SortedSet<String> names) {
        this.names = Collections.unmodifiableSortedSet(names);
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    public Collection<String> asCollection() {
        return names;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfSet && names.equals(((ConfSet) o).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return names.toString();
    }

    public static class Builder {

        private final SortedSet<String> names = new TreeSet<String>();

        public Builder add(String name) {
            // Duplicates collapse, and adding "b" then "a" iterates as [a, b].
            names.add(name);
            return this;
        }

        public Builder addAll(ConfSet confs) {
            names.addAll(confs.names);
            return this;
        }

        public ConfSet build() {
            // Copies the names, so adding to the builder after build() leaves the built set
            // unchanged.
            return new ConfSet(new TreeSet<String>(names));
        }
    }
}
