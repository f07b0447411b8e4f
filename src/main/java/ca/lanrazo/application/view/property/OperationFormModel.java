package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.OperationCapabilitiesDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.PropertyDescriptorDto;
import ca.lanrazo.application.controller.property.SelectorEditingRules;

import java.util.ArrayList;
import java.util.List;

/** Pure derivation model + section resolver for the operation inspector's smart form. */
final class OperationFormModel {

    private OperationFormModel() {}

    /** What kind of editor a {@link Row} needs. */
    enum RowKind { BOOL, NUMERIC, ENUM_EDITABLE, ENUM_READONLY }

    /** The capability-gated sub-sections a smart form can show, in their fixed render order. */
    enum Section { TABS, ENTRY_STRATEGY, EDGE, ISLANDS, SELECTOR }

    /** One property row in the descriptor-driven block. The presentation fields ({@code label},
     *  {@code help}, {@code numericText}, …) are pre-derived here so {@link OperationRowEditor} stays a
     *  thin mechanical control builder. */
    record Row(
        RowKind kind,
        String propertyName,
        String label,          // displayable label (units-suffixed, via DescriptorLabels)
        String help,           // tooltip from descriptor.doc()
        // NUMERIC
        String numericType,    // "int" | "double"
        // BOOL
        boolean boolEffective,
        // NUMERIC
        String numericText,    // text currently typed into the field ("" when blank)
        String numericPrompt,  // greyed inherited hint, or null
        boolean clearOnBlank,  // submit null (revert to inherit) when the field is blanked
        // ENUM_EDITABLE
        List<String> enumValues,
        Object enumSeed,       // value to pre-select in the ComboBox, or null
        // ENUM_READONLY
        Object readonlyCurrent,
        Object readonlyInherited
    ) {}

    /** The descriptor-driven property rows to render, in order, plus the sub-sections to show. */
    record Form(List<Row> rows, List<Section> sections) {}

    /** Derivation convenience: build the {@link Form}. */
    static Form build(OperationDto op, OperationTypeDto type) {
        // Row has 13 positional components. Each kind fills only its own fields and passes null or
        // false for the rest, so argument order must track the record declaration.
        return new Form(rows(op, type), sections(op, type));
    }

    /** Derives the descriptor-driven rows (required then optional). */
    static List<Row> rows(OperationDto op, OperationTypeDto type) {
        List<Row> rows = new ArrayList<>();
        // With a null type, no rows are built, even if the operation holds properties.
        if (type == null) {
            return rows;
        }
        // Required rows come before optional ones. A name listed in both yields two rows.
        for (PropertyDescriptorDto descriptor : type.requiredProperties()) {
            addRow(rows, op, descriptor);
        }
        for (PropertyDescriptorDto descriptor : type.optionalProperties()) {
            addRow(rows, op, descriptor);
        }
        return rows;
    }

    private static void addRow(List<Row> rows, OperationDto op, PropertyDescriptorDto descriptor) {
        Row row = row(op, descriptor);
        if (row != null) {
            rows.add(row);
        }
    }

    private static Row row(OperationDto op, PropertyDescriptorDto descriptor) {
        String type = descriptor.type();
        if ("bool".equals(type)) {
            return boolRow(op, descriptor);
        }
        if ("int".equals(type) || "double".equals(type)) {
            return numericRow(op, descriptor);
        }
        // This check must precede the plain "enum:" test. An enum with a non-empty values list
        // gets an editable picker, while one with null or empty values falls through to read-only.
        if (isEditableEnum(descriptor)) {
            return enumEditableRow(op, descriptor);
        }
        // The descriptor type must be non-null; only the bool test above tolerates null.
        if (type.startsWith("enum:")) {
            return enumReadonlyRow(op, descriptor);
        }
        // any other descriptor type has no editor here
        return null;
    }

    private static Row boolRow(OperationDto op, PropertyDescriptorDto descriptor) {
        Object effective = effective(op, descriptor);
        return new Row(RowKind.BOOL, descriptor.name(), label(descriptor), descriptor.doc(),
            null, Boolean.TRUE.equals(effective), null, null, false, null, null, null, null);
    }

    private static Row numericRow(OperationDto op, PropertyDescriptorDto descriptor) {
        Object current = current(op, descriptor);
        Object inherited = inherited(op, descriptor);
        // Example: if the operation has no own value and resolves 3.0, the text is "" and the
        // prompt is "3.0". If it has its own 5, the text is "5" and there is no prompt.
        String text = current == null ? "" : current.toString();
        String prompt = current == null && inherited != null ? inherited.toString() : null;
        // Clearing reverts to inherit only for nullable properties that currently have their own
        // value. Blanking an inherited field sends nothing.
        boolean clearOnBlank = descriptor.nullable() && current != null;
        return new Row(RowKind.NUMERIC, descriptor.name(), label(descriptor), descriptor.doc(),
            descriptor.type(), false, text, prompt, clearOnBlank, null, null, null, null);
    }

    private static Row enumEditableRow(OperationDto op, PropertyDescriptorDto descriptor) {
        return new Row(RowKind.ENUM_EDITABLE, descriptor.name(), label(descriptor), descriptor.doc(),
            null, false, null, null, false, descriptor.values(),
            effective(op, descriptor), null, null);
    }

    private static Row enumReadonlyRow(OperationDto op, PropertyDescriptorDto descriptor) {
        return new Row(RowKind.ENUM_READONLY, descriptor.name(), label(descriptor), descriptor.doc(),
            null, false, null, null, false, null,
            null, current(op, descriptor), inherited(op, descriptor));
    }

    private static boolean isEditableEnum(PropertyDescriptorDto descriptor) {
        return descriptor.type().startsWith("enum:")
            && descriptor.values() != null
            && !descriptor.values().isEmpty();
    }

    private static String label(PropertyDescriptorDto descriptor) {
        return DescriptorLabels.label(descriptor.name(), descriptor.units());
    }

    // --- value lookups ----------

    private static Object current(OperationDto op, PropertyDescriptorDto descriptor) {
        // A missing key and a stored null both count as "not set". properties() must be non-null.
        return op.properties().get(descriptor.name());
    }

    private static Object inherited(OperationDto op, PropertyDescriptorDto descriptor) {
        Object res = op.resolved().get(descriptor.name());
        // The resolved value wins; the descriptor default is used only when resolved has no
        // non-null entry.
        return res != null ? res : descriptor.defaultValue();
    }

    private static Object effective(OperationDto op, PropertyDescriptorDto descriptor) {
        Object current = current(op, descriptor);
        return current != null ? current : inherited(op, descriptor);
    }

    /** Derives the conditional sub-sections of an operation in their fixed render order. */
    static List<Section> sections(OperationDto op, OperationTypeDto type) {
        // A null type leaves caps null, so sections then appear only from data already on the
        // operation.
        OperationCapabilitiesDto caps = type == null ? null : type.capabilities();
        List<Section> sections = new ArrayList<>();
        // Add order matches the Section enum order and fixes the render order.
        if (showsTabs(caps, op)) {
            sections.add(Section.TABS);
        }
        if (showsEntryStrategy(type, op)) {
            sections.add(Section.ENTRY_STRATEGY);
        }
        if (showsEdge(caps, op)) {
            sections.add(Section.EDGE);
        }
        if (showsIslands(caps, op)) {
            sections.add(Section.ISLANDS);
        }
        if (SelectorEditingRules.showsSelectorEditor(op.selector() != null, type)) {
            sections.add(Section.SELECTOR);
        }
        return sections;
    }

    private static boolean showsTabs(OperationCapabilitiesDto caps, OperationDto op) {
        // Existing tabs stay visible and editable even when the type does not support them. The
        // edge and islands checks below follow the same rule.
        return (caps != null && caps.supportsTabs()) || op.tabs() != null;
    }

    private static boolean showsEntryStrategy(OperationTypeDto type, OperationDto op) {
        // Show when the operation type declares an opEntryStrategy property or a strategy is
        // already set on the operation.
        return hasDescriptor(type, "opEntryStrategy") || op.opEntryStrategy() != null;
    }

    private static boolean showsEdge(OperationCapabilitiesDto caps, OperationDto op) {
        return (caps != null && caps.requiresEdge()) || op.edge() != null;
    }

    private static boolean showsIslands(OperationCapabilitiesDto caps, OperationDto op) {
        // islands() must be non-null.
        return (caps != null && caps.supportsIslands()) || !op.islands().isEmpty();
    }

    /** Whether {@code type}'s descriptor lists a required or optional property of exactly this name. */
    static boolean hasDescriptor(OperationTypeDto type, String name) {
        if (type == null) {
            return false;
        }
        for (PropertyDescriptorDto descriptor : type.requiredProperties()) {
            // The match is exact and case-sensitive.
            if (name.equals(descriptor.name())) {
                return true;
            }
        }
        for (PropertyDescriptorDto descriptor : type.optionalProperties()) {
            if (name.equals(descriptor.name())) {
                return true;
            }
        }
        return false;
    }
}
