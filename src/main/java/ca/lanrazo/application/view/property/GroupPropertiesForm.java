/*
 * Appends the inspector rows for one group to a shared property grid: a read-only name and member
 * count, a preset button, an auto-optimize checkbox, and a Bulk Edit section of numeric text
 * fields. The controls never modify the group object; every edit leaves through the callbacks in
 * the hooks record handed to render. render stores those hooks in a field before building any row,
 * because the name lookup and the bulk-edit commits read the field. Each bulk-edit commit fans a
 * single value out to every child id as a separate property update.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.GroupDto;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Renders the selected {@link GroupDto}, whose properties are bulk operations over its members.
 *  Provides header information (name, operation count, tool preset), the auto-optimize toggle, and
 *  bulk-edit fields that apply a new value to every child operation. Package-private; configured with
 *  the group-scope policy callbacks via {@link GroupHooks}. */
final class GroupPropertiesForm {

    private static final Logger log = LoggerFactory.getLogger(GroupPropertiesForm.class);

    /**
     * Rows are appended in call order, so the order of addRow calls in render is the on-screen
     * order.
     */
    private final PropertyGrid grid;
    /**
     * Replaced on each render call. The bulk-edit commit lambdas read this field when they run, so
     * fields built earlier send their commits through the hooks from the latest render.
     */
    private GroupHooks hooks;

    /** Group-scope policy callbacks surfaced onto the Group inspector. */
    record GroupHooks(
        Function<String, String> groupNameResolver,
        Consumer<GroupDto> onChangeGroupPreset,
        BiConsumer<String, Map<String, Object>> onSetGroupProperties,
        BiConsumer<String, Map<String, Object>> onUpdateOperationProperties
    ) {}

    GroupPropertiesForm(PropertyGrid grid) {
        this.grid = grid;
    }

    void render(GroupDto group, GroupHooks hooks) {
        // The field must be assigned before the Name row is built, because groupDisplayName reads
        // it.
        this.hooks = hooks;
        grid.addRow("Name", new Label(groupDisplayName(group.id())));
        grid.addRow("Operations", new Label(Integer.toString(group.childIds().size())));
        Button changePreset = new Button("Change...");
        // A null callback is tolerated: the button stays clickable but does nothing.
        changePreset.setOnAction(e -> {
            if (hooks.onChangeGroupPreset() != null) {
                hooks.onChangeGroupPreset().accept(group);
            }
        });
        grid.addRow("Tool Preset", changePreset);
        CheckBox autoOptimize = new CheckBox();
        autoOptimize.setSelected(group.autoOptimize());
        autoOptimize.setOnAction(e -> {
            if (hooks.onSetGroupProperties() != null) {
                // Only the checkbox's new state is sent, as a one-entry map keyed by
                // auto_optimize.
                hooks.onSetGroupProperties().accept(
                    group.id(),
                    Map.of("auto_optimize", autoOptimize.isSelected()));
            }
        });
        grid.addRow("Auto-optimize", autoOptimize);
        grid.addSectionHeader("Bulk Edit");
        // The last argument selects integer parsing, and only Spindle RPM uses it. The property
        // keys are the names sent to each child operation.
        addGroupNumericField(group, "Start Depth", "startDepth", false);
        addGroupNumericField(group, "End Depth", "endDepth", false);
        addGroupNumericField(group, "H Feed Rate", "hFeedRate", false);
        addGroupNumericField(group, "V Feed Rate", "vFeedRate", false);
        addGroupNumericField(group, "Spindle RPM", "rpm", true);
        addGroupNumericField(group, "Depth of Cut", "depthOfCut", false);
        addGroupNumericField(group, "Stepover", "stepover", false);
    }

    /** Bulk-edit row: applies the typed value to every child on commit. */
    private void addGroupNumericField(GroupDto group, String label, String property, boolean integer) {
        // The field starts empty and never shows the children's current values, so empty means "no
        // change".
        TextField field = new TextField();
        Runnable commit = () -> {
            String text = field.getText();
            // Blank text or a missing callback does nothing, so a bulk edit cannot clear a
            // property.
            if (text == null || text.isBlank() || hooks.onUpdateOperationProperties() == null) {
                return;
            }
            try {
                // For example, " 1200 " for rpm becomes Integer 1200, and "0.5" for stepover
                // becomes Double 0.5. "12.5" for rpm throws, so nothing is sent and the error is
                // only logged.
                Object value = integer
                    ? Integer.parseInt(text.trim())
                    : Double.parseDouble(text.trim());
                // One callback runs per child, so a group of 4 members produces 4 updates and an
                // empty group produces none.
                for (String childId : group.childIds()) {
                    hooks.onUpdateOperationProperties().accept(childId, Map.of(property, value));
                }
            } catch (NumberFormatException e) {
                log.debug("ignoring invalid group bulk-edit input for {}: {}", property, e.getMessage());
            }
        };
        field.setOnAction(e -> commit.run());
        // Commits run on Enter and again on focus loss, so pressing Enter and then tabbing away
        // sends the same value twice.
        field.focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (wasFocused && !focused) {
                commit.run();
            }
        });
        grid.addRow(label, field);
    }

    /**
     * Falls back to the raw id when no resolver is set or the resolver returns null.
     */
    private String groupDisplayName(String groupId) {
        if (hooks.groupNameResolver() != null) {
            String resolved = hooks.groupNameResolver().apply(groupId);
            if (resolved != null) {
                return resolved;
            }
        }
        return groupId;
    }
}
