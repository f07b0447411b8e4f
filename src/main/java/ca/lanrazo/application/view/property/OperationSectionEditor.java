package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.controller.property.SelectorTags;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the operation-only editors the form folds into named category
 * sections (Holding Tabs, Entry Strategy, Edge, Islands, Selector) on
 * request.
 */
final class OperationSectionEditor {

    private static final Logger log = LoggerFactory.getLogger(OperationSectionEditor.class);

    /** Holding-tab modes, as raw lowercase wire values. */
    private static final List<String> TAB_MODES = List.of("off", "auto", "manual");

    /**
     * Entry-strategy choices; the first clears the operation's own
     * strategy (the operation has no explicit strategy).
     */
    private static final List<String> ENTRY_STRATEGY_TYPES =
            List.of("Inherit", "Plunge", "Ramp", "Slot");

    private final PropertyGrid grid;

    /**
     * Replaced on every render. The widget closures read this field when an event fires, so after
     * a later render, earlier widgets also call the newer hooks.
     */
    private OperationPropertiesForm.OperationHooks hooks;

    OperationSectionEditor(PropertyGrid grid) {
        this.grid = grid;
    }

    /** Dispatches one section to its editor, adding its rows to the grid. */
    void render(final OperationDto op, final OperationPropertiesForm.OperationHooks hooks,
                final OperationFormModel.Section section) {
        this.hooks = hooks;
        switch (section) {
            case TABS -> renderTabsEditor(op);
            case ENTRY_STRATEGY -> renderEntryStrategyEditor(op);
            case EDGE -> addEdgeRow(op);
            case ISLANDS -> addIslandsRow(op);
            case SELECTOR -> renderSelectorEditor(op);
            // Sections without an editor here add no rows.
            default -> { }
        }
    }

    // =========================================================================
    // Holding Tabs
    // =========================================================================

    /**
     * A mode combo (off / auto / manual) plus the count, width and height
     * fields. Manual tabs are placed by clicking on the stock, so the
     * "Place on canvas" button is only enabled in manual mode. Changing the
     * mode rebuilds the spec and fires the hook; the text fields commit on
     * Enter / focus-out. This panel only holds the placing affordance and a
     * count of placed tabs.
     */
    private void renderTabsEditor(final OperationDto op) {
        grid.addSectionHeader("Holding Tabs");

        final TabsSpecDto tabs = op.tabs();

        final ComboBox<String> mode = new ComboBox<>(FXCollections.observableArrayList(TAB_MODES));
        // An operation without a tabs spec shows as "off".
        mode.setValue(tabs == null ? "off" : tabs.mode());

        // Values the spec leaves null show as empty fields.
        final TextField count = new TextField(tabs != null && tabs.count() != null ? tabs.count().toString() : "");
        final TextField width = new TextField(tabs != null && tabs.width() != null ? tabs.width().toString() : "");
        final TextField height = new TextField(tabs != null && tabs.height() != null ? tabs.height().toString() : "");

        // Reads the widget text when it runs, not when this line runs, so every commit sees the
        // latest field contents.
        final Runnable commit = () -> commitTabs(op, mode.getValue(), count.getText(), width.getText(), height.getText());

        final Button place = new Button("Place on canvas…");
        // The place button is enabled only while the combo value is exactly "manual".
        final Runnable syncManual = () -> place.setDisable(!"manual".equals(mode.getValue()));

        place.setOnAction(e -> startTabPick(op, width.getText(), height.getText()));
        // The button state is synced before the commit, so the button follows the new mode even
        // when tabsSpec returns null and nothing is committed.
        mode.setOnAction(e -> {
            syncManual.run();
            commit.run();
        });
        for (final TextField f : List.of(count, width, height)) {
            f.setOnAction(e -> commit.run());
            // Commits only on the transition from focused to unfocused, not when a field gains
            // focus.
            f.focusedProperty().addListener((o, was, focused) -> {
                if (was && !focused) {
                    commit.run();
                }
            });
        }
        // Sets the initial button state to match the loaded mode, because no action event fires
        // for the initial setValue.
        syncManual.run();

        grid.addRow("Mode", mode);
        grid.addRow("Count", count);
        grid.addRow("Width (mm)", width);
        grid.addRow("Height (mm)", height);

        // The placed count comes from the operation as it was at render time. It changes only when
        // the form is rendered again.
        final HBox manual = new HBox(8, place, new Label(manualTabCount(op) + " placed"));
        manual.setAlignment(Pos.CENTER_LEFT);
        grid.addRow("Manual tabs", manual, "Click points on the stock to place holding tabs; ESC ends.");
    }

    /** Enters pick mode on the canvas to place manual tabs. */
    private void startTabPick(final OperationDto op, final String widthText, final String heightText) {
        // Without a pick hook the button does nothing.
        if (hooks.onPickTabs() == null) {
            return;
        }
        final Double w = PropertyFormats.parseDoubleOrNull(widthText);
        final Double h = PropertyFormats.parseDoubleOrNull(heightText);
        // A width or height that parses to null falls back to 5.0 by 1.5.
        hooks.onPickTabs().place(op.id(),
                w == null ? 5.0 : w,
                h == null ? 1.5 : h);
    }

    /** Parses the widget into a TabsSpecDto and fires onSetOperationTabs. */
    private void commitTabs(final OperationDto op, final String mode, final String count,
                             final String width, final String height) {
        if (hooks.onSetOperationTabs() == null) {
            return;
        }
        try {
            // A NumberFormatException from parsing is logged at debug level and nothing is
            // committed, so the operation keeps its previous tabs.
            final TabsSpecDto spec = tabsSpec(op, mode, count, width, height);
            if (spec != null) {
                hooks.onSetOperationTabs().accept(op.id(), spec);
            }
        } catch (final NumberFormatException e) {
            log.debug("ignoring invalid tabs input: {}", e.getMessage());
        }
    }

    /**
     * Builds a {@link TabsSpecDto} from the widget contents. {@code off}
     * always commits (it is unambiguous); {@code manual} commits only
     * once there is a width, a height and at least one placed position,
     * so a half-entered form is a no-op. Returns {@code null} to skip.
     */
    private static TabsSpecDto tabsSpec(final OperationDto op, final String mode, final String count,
                                         final String width, final String height) {
        // "off" drops count, width and height whatever the fields hold.
        if ("off".equals(mode)) {
            return new TabsSpecDto("off", null, null, null, null);
        }
        if ("manual".equals(mode)) {
            // Positions come from the operation's stored spec, not from the widget. Switching to
            // manual from another mode therefore commits nothing until tabs have been placed
            // through the pick.
            final List<Vec3> positions = manualPositions(op);
            final Double w = PropertyFormats.parseDouble(width);
            final Double h = PropertyFormats.parseDouble(height);
            if (positions.isEmpty() || w == null || h == null) {
                return null;
            }
            // Count is left null in manual mode; the number of tabs is the size of positions.
            return new TabsSpecDto("manual", null, w, h, positions);
        }
        // Any other mode ("auto") passes the parsed values through, nulls included, and never
        // carries positions.
        return new TabsSpecDto(mode,
                PropertyFormats.parseInt(count),
                PropertyFormats.parseDouble(width),
                PropertyFormats.parseDouble(height),
                null);
    }

    /** The current operation's manual tab positions, or empty. */
    private static List<Vec3> manualPositions(final OperationDto op) {
        final TabsSpecDto tabs = op.tabs();
        // Positions stored under a non-manual mode are ignored, so they never leak into the manual
        // count.
        if (tabs == null || !"manual".equals(tabs.mode()) || tabs.positions() == null) {
            return List.of();
        }
        return tabs.positions();
    }

    private static int manualTabCount(final OperationDto op) {
        return manualPositions(op).size();
    }

    // =========================================================================
    // Entry Strategy
    // =========================================================================

    /**
     * The type combo (Inherit / Plunge / Ramp / Slot) plus the ramp
     * angle. The angle is only meaningful for ramp and slot, so it is
     * disabled otherwise. Inherit clears the override (onSetOpEntryStrategy
     * with null); any other choice fires the typed override. Commits on
     * value change and on Enter / focus-out of the angle.
     */
    private void renderEntryStrategyEditor(final OperationDto op) {
        grid.addSectionHeader("Entry Strategy");

        final EntryStrategyDto current = op.opEntryStrategy();

        final ComboBox<String> type = new ComboBox<>(FXCollections.observableArrayList(ENTRY_STRATEGY_TYPES));
        // The shown label is lowercased back into the wire type in commitEntryStrategy, so the two
        // must round-trip.
        type.setValue(current == null ? "Inherit" : PropertyFormats.prettyEnum(current.type()));

        final TextField angle = new TextField(current != null && current.rampAngle() != null
                ? PropertyFormats.formatNumber(current.rampAngle()) : "");

        // The angle is disabled for Inherit and Plunge.
        final Runnable syncAngle = () -> angle.setDisable(!"Ramp".equals(type.getValue())
                && !"Slot".equals(type.getValue()));

        // Like the tabs commit, this reads the combo and the field when it runs.
        final Runnable commit = () -> commitEntryStrategy(op, type.getValue(), angle.getText());

        // As with tabs, the angle state is synced before committing.
        type.setOnAction(e -> {
            syncAngle.run();
            commit.run();
        });
        angle.setOnAction(e -> commit.run());
        angle.focusedProperty().addListener((o, was, focused) -> {
            if (was && !focused) {
                commit.run();
            }
        });
        syncAngle.run();

        grid.addRow("Strategy", type);
        grid.addRow("Ramp Angle (°)", angle);
    }

    /**
     * Commits the entry-strategy widget state through onSetOpEntryStrategy.
     * "Inherit" clears the override (null); any strategy builds an
     * {@link EntryStrategyDto} with the ramp angle cleared for plunge.
     */
    private void commitEntryStrategy(final OperationDto op, final String typeLabel, final String angleText) {
        if (hooks.onSetOpEntryStrategy() == null) {
            return;
        }
        // A null selection is treated the same as Inherit and clears the override.
        if ("Inherit".equals(typeLabel) || typeLabel == null) {
            hooks.onSetOpEntryStrategy().accept(op.id(), null);
            return;
        }
        // For example, "Ramp" becomes "ramp". Locale.ROOT keeps the mapping independent of the
        // user's locale.
        final String wireType = typeLabel.toLowerCase(Locale.ROOT);
        Double angle = null;
        // Plunge always sends a null angle, even if the field still holds text from an earlier
        // choice.
        if (!"plunge".equals(wireType)) {
            final String trimmed = angleText == null ? "" : angleText.trim();
            // A blank angle sends the strategy with a null angle rather than skipping the commit.
            if (!trimmed.isEmpty()) {
                try {
                    // Accepts any Java double literal, for example "12.5" or "1e1".
                    angle = Double.parseDouble(trimmed);
                } catch (final NumberFormatException e) {
                    log.debug("ignoring invalid ramp angle: {}", angleText);
                    // Unparseable text commits nothing, so the previous strategy stays in place.
                    return;
                }
            }
        }
        hooks.onSetOpEntryStrategy().accept(op.id(), new EntryStrategyDto(wireType, angle));
    }

    // =========================================================================
    // Edge
    // =========================================================================

    /**
     * The pick row: the current edge's path name (or a placeholder) and a
     * button that starts edge picking through {@code onPickEdge}.
     */
    private void addEdgeRow(final OperationDto op) {
        // An operation with no edge shows "(none)".
        final String text = op.edge() == null ? "(none)" : edgeDisplayName(op.edge().pathId());
        final Button pick = new Button("Pick...");
        pick.setOnAction(e -> {
            if (hooks.onPickEdge() != null) {
                hooks.onPickEdge().accept(op.id());
            }
        });
        final HBox box = new HBox(8, new Label(text), pick);
        box.setAlignment(Pos.CENTER_LEFT);
        grid.addRow("Edge", box);
    }

    private String edgeDisplayName(final String pathId) {
        // With no resolver, or a resolver that returns null, the raw path id is shown.
        if (hooks.pathNameResolver() != null) {
            final String resolved = hooks.pathNameResolver().apply(pathId);
            if (resolved != null) {
                return resolved;
            }
        }
        return pathId;
    }

    // =========================================================================
    // Islands
    // =========================================================================

    /**
     * The pick row: the current count and a button that opens the
     * islands picker.
     */
    private void addIslandsRow(final OperationDto op) {
        // The count is a snapshot taken at render time.
        final Label count = new Label(op.islands().size() + " selected");
        final Button pick = new Button("Pick...");
        pick.setOnAction(e -> {
            if (hooks.onPickIslands() != null) {
                hooks.onPickIslands().accept(op.id());
            }
        });
        final HBox box = new HBox(8, count, pick);
        box.setAlignment(Pos.CENTER_LEFT);
        grid.addRow("Islands", box);
    }

    // =========================================================================
    // Selector (per-criterion widgets)
    // =========================================================================

    /**
     * Builds one editable row per {@link PathSelectorDto} criterion: name
     * and part-name include/exclude globs and include/exclude tags. Each
     * commit rebuilds the selector through {@code onSetOperationSelector}.
     */
    private void renderSelectorEditor(final OperationDto op) {
        grid.addSectionHeader("Selector");

        final PathSelectorDto selector = op.selector();

        // Null criteria show as empty fields.
        final TextField nameInclude = new TextField(selector == null ? "" : PropertyFormats.orEmpty(selector.nameInclude()));
        final TextField nameExclude = new TextField(selector == null ? "" : PropertyFormats.orEmpty(selector.nameExclude()));
        final TextField partNameInclude = new TextField(selector == null ? "" : PropertyFormats.orEmpty(selector.partNameInclude()));
        final TextField partNameExclude = new TextField(selector == null ? "" : PropertyFormats.orEmpty(selector.partNameExclude()));
        final TextField includeTags = new TextField(SelectorTags.format(selector == null ? null : selector.includeTags()));
        final TextField excludeTags = new TextField(SelectorTags.format(selector == null ? null : selector.excludeTags()));

        wireSelectorField(op, nameInclude, nameExclude, partNameInclude, partNameExclude, includeTags, excludeTags);

        grid.addRow("Name include", nameInclude, "Shell-style glob on the path name, e.g. circle*");
        grid.addRow("Name exclude", nameExclude, "Shell-style glob on the path name to exclude");
        grid.addRow("Part name include", partNameInclude, "Shell-style glob on the owning part's name");
        grid.addRow("Part name exclude", partNameExclude, "Shell-style glob on the owning part's name");
        grid.addRow("Include tags", includeTags, "Tag criteria as key=glob, comma-separated (e.g. layer=cut*)");
        grid.addRow("Exclude tags", excludeTags, "Tag criteria to exclude as key=glob, comma-separated");
    }

    /**
     * Commits each criterion widget on Enter / focus-out through {@code
     * onSetOperationSelector(opId, selector)}, rebuilding the whole
     * {@link PathSelectorDto} from the current field set; blank fields
     * become null criteria. Nothing is committed while the operation has
     * no selector and every field is blank.
     */
    private void wireSelectorField(final OperationDto op,
                                    final TextField nameInclude, final TextField nameExclude,
                                    final TextField partNameInclude, final TextField partNameExclude,
                                    final TextField includeTags, final TextField excludeTags) {
        final Runnable commit = () -> {
            if (hooks.onSetOperationSelector() == null) {
                return;
            }
            // Read from the operation captured at render time, not re-fetched.
            final PathSelectorDto existing = op.selector();
            final String ni = PropertyFormats.nullIfBlank(nameInclude.getText());
            final String ne = PropertyFormats.nullIfBlank(nameExclude.getText());
            final String pni = PropertyFormats.nullIfBlank(partNameInclude.getText());
            final String pne = PropertyFormats.nullIfBlank(partNameExclude.getText());
            final Map<String, String> it = SelectorTags.parse(includeTags.getText());
            final Map<String, String> et = SelectorTags.parse(excludeTags.getText());
            // Nothing to commit when there is no selector yet and every
            // criterion is blank; otherwise write the rebuilt selector.
            if (existing == null && ni == null && ne == null && pni == null && pne == null
                    && it.isEmpty() && et.isEmpty()) {
                return;
            }
            // Empty tag maps become null criteria. Argument order: include tags, exclude tags,
            // name include, name exclude, part-name include, part-name exclude.
            final PathSelectorDto updated = new PathSelectorDto(
                    it.isEmpty() ? null : it, et.isEmpty() ? null : et,
                    ni, ne, pni, pne);
            // When a selector already exists and every field is blank, this writes a selector with
            // all criteria null rather than clearing it to null.
            hooks.onSetOperationSelector().accept(op.id(), updated);
        };

        for (final TextField f : List.of(nameInclude, nameExclude, partNameInclude, partNameExclude,
                includeTags, excludeTags)) {
            f.setOnAction(e -> commit.run());
            // Same focus-out rule as the tabs fields: only a focused-to-unfocused transition
            // commits.
            f.focusedProperty().addListener((o, was, focused) -> {
                if (was && !focused) {
                    commit.run();
                }
            });
        }
    }
}
