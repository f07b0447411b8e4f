package ca.lanrazo.application.view.property;

import ca.lanrazo.application.view.tree.TreeItemMarker;

final class PropertySelection {
    private PropertySelection() {}

    /** True when the item is the display name of one of the tree's folder headers. */
    static boolean isSectionHeader(Object item) {
        // The match is by display text, so any String equal to a folder name counts; non-String
        // items never do.
        if (item instanceof String text) {
            return TreeItemMarker.PARTS_FOLDER.getDisplayName().equals(text)
                    || TreeItemMarker.OPERATIONS_FOLDER.getDisplayName().equals(text)
                    || TreeItemMarker.TOOLS_FOLDER.getDisplayName().equals(text);
        }
        return false;
    }
}
