package ca.lanrazo.application.view.tree;

/**
 * The folder rows of the project tree. Display names equal the labels {@link TreeScaffold}
 * gives the folders, so a row's text identifies its folder.
 */
public enum TreeItemMarker {
    PARTS_FOLDER("Parts"),
    OPERATIONS_FOLDER("Operations"),
    TOOLS_FOLDER("Tools");

    private final String displayName;

    TreeItemMarker(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
