package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.application.controller.property.PartModifierStack;
import ca.lanrazo.application.view.dialog.FlipDialog;
import ca.lanrazo.application.view.dialog.TransformDialog;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 * Builds the property grid rows shown for the selected {@code PartDto}:
 * the read-only name, dimensions and path count, the stacked modifiers
 * section, and the add-modifier bar.
 *
 * <p>Modifier mutation flows out through {@link PartHooks}; the form
 * mutates nothing locally. It appends rows to whatever the grid holds.
 */
final class PartPropertiesForm {

    /** Mutation hooks wiring the modifier rows back to app state. */
    record PartHooks(
            // commit a new part-modifier layer from the Add bar.
            BiConsumer<String, PartModifierDto> onPushPartModifier,
            // commit a part-modifier edit (replace / toggle / reorder)
            // at the row index carried in a row closure.
            PropertySheet.PartModifierUpdate onUpdatePartModifier,
            // commit a part-modifier removal at a row index.
            ObjIntConsumer<String> onRemovePartModifier) {}

    private final PropertyGrid grid;
    private final Supplier<Window> owner;

    /**
     * Both fields are replaced on every render. Row closures read them when an event fires, so
     * they act on the most recently rendered part and hooks.
     */
    private PartDto part;
    private PartHooks hooks;

    PartPropertiesForm(final PropertyGrid grid, final Supplier<Window> owner) {
        this.grid = grid;
        this.owner = owner;
    }

    /**
     * Rows are appended; the caller clears the grid first if needed.
     */
    void render(final PartDto part, final PartHooks hooks) {
        this.part = part;
        this.hooks = hooks;

        grid.addRow("Name", new Label(part.name()));
        grid.addRow("Size (mm)", new Label(
                PropertyFormats.formatNumber(part.width()) + " × " + PropertyFormats.formatNumber(part.height())));
        grid.addRow("Paths", new Label(Integer.toString(part.pathIds().size())));

        grid.addSectionHeader("Modifiers");
        final List<PartModifierDto> mods = PartModifierStack.layers(part);
        // The add bar is still added when the stack is empty.
        if (mods.isEmpty()) {
            final Label none = new Label("(none)");
            none.setStyle("-fx-text-fill: grey;");
            grid.addFullWidthRow(none);
        }
        // Each row captures its index into this snapshot of the stack. Once the stack changes, the
        // indices stay valid only if the form is rendered again.
        for (int i = 0; i < mods.size(); i++) {
            grid.addFullWidthRow(modifierRow(mods, i));
        }
        grid.addFullWidthRow(addModifierBar());
    }

    /**
     * One stacked modifier row: an enabled toggle, a one-line summary, Up
     * / Down reorder buttons, Edit, and Remove. Up / Down are disabled at
     * the ends. A disabled modifier is shown grey but stays in the list.
     * Edit branches on the modifier's type: a flip reopens the flip dialog,
     * and every other modifier reopens the transform dialog with that
     * modifier.
     */
    private HBox modifierRow(final List<PartModifierDto> mods, final int i) {
        final PartModifierDto modifier = mods.get(i);

        final CheckBox enabled = new CheckBox();
        enabled.setSelected(modifier.enabled());
        enabled.setId("modifier-" + i + "-enabled");
        // The new flag is the inverse of the snapshot's flag, not of the checkbox. Clicking twice
        // without a re-render sends the same value twice.
        enabled.setOnAction(e -> updatePartModifier(i, PartModifierStack.withEnabled(modifier, !modifier.enabled())));

        final Label summary = new Label(PartModifierStack.summary(modifier));
        if (!modifier.enabled()) {
            summary.setStyle("-fx-text-fill: grey;");
        }
        summary.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(summary, Priority.ALWAYS);

        // Up is disabled on the first row; swap also guards an out-of-range neighbour.
        final Button up = rowButton("↑", "modifier-" + i + "-up", () -> swap(mods, i, i - 1));
        up.setDisable(i == 0);
        final Button down = rowButton("↓", "modifier-" + i + "-down", () -> swap(mods, i, i + 1));
        // With a single modifier, both Up and Down are disabled.
        down.setDisable(i == mods.size() - 1);
        final Button edit = rowButton("Edit", "modifier-" + i + "-edit", () -> editModifier(mods, i));
        final Button remove = rowButton("✕", "modifier-" + i + "-remove", () -> removePartModifier(i));

        final HBox row = new HBox(6, enabled, summary, up, down, edit, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The stacked modifiers section's add bar: an Add menu with a
     * Transform entry (and a sibling Flip entry) that opens the matching
     * dialog and pushes the chosen modifier as a new layer through
     * {@code onPushPartModifier}.
     */
    private HBox addModifierBar() {
        final MenuButton add = new MenuButton("Add ▾");
        add.setId("modifier-add");
        final MenuItem transform = new MenuItem("Transform…");
        // Passes null instead of an existing modifier, unlike editModifier.
        transform.setOnAction(e -> new TransformDialog(
                owner.get(), null).showAndWait().ifPresent(this::pushPartModifier));
        final MenuItem flip = new MenuItem("Flip…");
        flip.setOnAction(e -> new FlipDialog(
                owner.get(), null).showAndWait()
                .ifPresent(axis -> pushPartModifier(
                        PartModifierDto.flip("Flip", true, axis, null))));
        add.getItems().addAll(transform, flip);
        final HBox bar = new HBox(add);
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    /**
     * Opens the flip dialog for a flip modifier, the transform dialog for
     * everything else, and replaces the modifier in place on confirm,
     * keeping its enabled flag (and, for a flip, its label and pivot).
     */
    private void editModifier(final List<PartModifierDto> mods, final int i) {
        final PartModifierDto modifier = mods.get(i);
        // The type must equal "flip" exactly to get the flip dialog.
        if ("flip".equals(modifier.type())) {
            new FlipDialog(owner.get(), modifier.axis())
                    .showAndWait()
                    .ifPresent(axis -> updatePartModifier(i, PartModifierDto.flip(
                            modifier.label(), modifier.enabled(), axis, modifier.pivot())));
        } else {
            new TransformDialog(owner.get(), modifier)
                    .showAndWait()
                    .ifPresent(t -> updatePartModifier(i, PartModifierStack.withEnabled(t, modifier.enabled())));
        }
    }

    /**
     * Swaps the modifiers at two rows by rewriting each row's slot with the
     * other's modifier through {@code onUpdatePartModifier}. No-op without
     * an update hook or for an out-of-range neighbour.
     */
    private void swap(final List<PartModifierDto> mods, final int i, final int j) {
        if (hooks.onUpdatePartModifier() == null || j < 0 || j >= mods.size()) {
            return;
        }
        // Two separate writes, both taken from the pre-swap snapshot. For [A, B], swap(0, 1)
        // writes B to slot 0, then A to slot 1. Between the two calls, both slots hold B.
        hooks.onUpdatePartModifier().apply(part.id(), i, mods.get(j));
        hooks.onUpdatePartModifier().apply(part.id(), j, mods.get(i));
    }

    /**
     * Pushing, updating and removing are silent no-ops when their hook is absent.
     */
    private void pushPartModifier(final PartModifierDto modifier) {
        if (hooks.onPushPartModifier() != null) {
            hooks.onPushPartModifier().accept(part.id(), modifier);
        }
    }

    private void updatePartModifier(final int index, final PartModifierDto modifier) {
        if (hooks.onUpdatePartModifier() != null) {
            hooks.onUpdatePartModifier().apply(part.id(), index, modifier);
        }
    }

    private void removePartModifier(final int index) {
        if (hooks.onRemovePartModifier() != null) {
            hooks.onRemovePartModifier().accept(part.id(), index);
        }
    }

    private Button rowButton(final String text, final String id, final Runnable action) {
        final Button b = new Button(text);
        b.setId(id);
        b.setOnAction(e -> action.run());
        // Never narrower than its text: the summary beside it shrinks instead.
        b.setMinWidth(Button.USE_PREF_SIZE);
        return b;
    }
}
