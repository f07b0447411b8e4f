package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.OperationTypeDto;

/**
 * The pure (JavaFX-free) rules for which operations get the selector editor.
 */
public final class SelectorEditingRules {

    private SelectorEditingRules() {
    }

    /** Whether an operation type supports a selector at all. */
    public static boolean isSelectorCapable(OperationTypeDto type) {
        return type != null && type.capabilities().supportsSelector();
    }

    /**
     * Show the selector editor iff the op carries an explicit selector or its type is
     * selector-capable.
     */
    public static boolean showsSelectorEditor(boolean hasExplicitSelector, OperationTypeDto type) {
        // An explicit selector keeps the editor visible even when the type is null or not
        // selector-capable, so an existing selector stays editable.
        return hasExplicitSelector || isSelectorCapable(type);
    }
}
