package ca.lanrazo.application.session;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * In-place reconciliation of {@link ObservableList}s against fresh lists, so the list instances
 * (and the listeners attached to them) survive refreshes.
 */
final class ObservableReconcile {

    private ObservableReconcile() {}

    /**
     * Diffs {@code fresh} against {@code target} in place: entries whose id is gone are removed,
     * entries with a matching id are replaced only when their content changed, and the rest are
     * moved or inserted so that {@code target} ends up in the order of {@code fresh}.
     */
    static <T> void reconcile(ObservableList<T> target, List<T> fresh, Function<T, String> idOf) {
        // This assumes ids are unique within fresh and within target; entries with equal ids are
        // treated as the same entry.
        Set<String> freshIds = new HashSet<>();
        for (T item : fresh) {
            freshIds.add(idOf.apply(item));
        }
        // Dropping absent ids first leaves the loop only moves, inserts and replacements to do.
        target.removeIf(t -> !freshIds.contains(idOf.apply(t)));
        for (int i = 0; i < fresh.size(); i++) {
            T item = fresh.get(i);
            String id = idOf.apply(item);
            if (i < target.size() && idOf.apply(target.get(i)).equals(id)) {
                // Equal entries stay in place, so no change event fires for them.
                if (!target.get(i).equals(item)) {
                    target.set(i, item);
                }
            } else {
                int existing = indexOfId(target, id, idOf);
                if (existing >= 0) {
                    // A match here always lies after i, because the slots before i already hold
                    // the first i ids of fresh, so removing it does not shift slot i. Example:
                    // [a,b,c] against [c,a,b] moves c to slot 0, and a and b then match.
                    target.remove(existing);
                }
                target.add(i, item);
            }
        }
        // This trims any surplus left after the loop; with unique ids the sizes already match.
        while (target.size() > fresh.size()) {
            target.remove(target.size() - 1);
        }
    }

    static <T> int indexOfId(List<T> list, String id, Function<T, String> idOf) {
        for (int i = 0; i < list.size(); i++) {
            if (idOf.apply(list.get(i)).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Nulls a selection whose id is no longer present in the list. */
    static <T> void clearSelectionIfAbsent(StringProperty selection, List<T> list, Function<T, String> idOf) {
        String selected = selection.get();
        // A null selection is left as is, and an empty list clears any selection.
        if (selected != null && list.stream().noneMatch(item -> selected.equals(idOf.apply(item)))) {
            selection.set(null);
        }
    }
}
