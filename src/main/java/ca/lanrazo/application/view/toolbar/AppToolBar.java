/*
 * Builds the main toolbar and wires each button to a ToolBarActions callback. File, part and
 * modifier buttons call their own callback methods, while every operation button calls
 * onCreateOperation with a fixed type name. Buttons made through opButton are collected into one
 * list, so setOperationsEnabled can switch them together with the Group button. The endmill and
 * laser buttons also go into per-section lists, which setCapabilities hides along with that
 * section's separator and label. All operation and modifier buttons start disabled, and callers
 * embed the control through getNode.
 */
package ca.lanrazo.application.view.toolbar;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public final class AppToolBar {

    /**
     * Every click lambda reads this, so the constructor assigns it before building any button.
     */
    private final ToolBarActions actions;
    private final ToolBar toolbar;
    /**
     * Hidden together with endmillSeparator and endmillLabel when setCapabilities gets
     * spindleEnabled false.
     */
    private final List<Button> endmillButtons = new ArrayList<>();
    private final List<Button> laserButtons = new ArrayList<>();
    /**
     * Filled only by opButton, covering the endmill, laser and 3-D buttons. Group is not in it and
     * is toggled separately.
     */
    private final List<Button> operationButtons = new ArrayList<>();
    /**
     * These are fields rather than inline separators so that setCapabilities can hide a section's
     * separator and label together with its buttons.
     */
    private final Separator endmillSeparator = new Separator();
    private final Label endmillLabel = sectionLabel("Endmill:");
    private final Separator laserSeparator = new Separator();
    private final Label laserLabel = sectionLabel("Laser:");
    private final Separator surfaceSeparator = new Separator();
    /**
     * No method here changes the visibility of the 3-D separator and label; setCapabilities
     * toggles only the endmill and laser sections.
     */
    private final Label surfaceLabel = sectionLabel("3-D:");
    /**
     * Kept as fields so that setDogboneEnabled, setTransformEnabled and setOperationsEnabled can
     * reach them after construction.
     */
    private final Button dogboneButton;
    private final Button transformButton;
    private final Button groupButton;

    public AppToolBar(ToolBarActions actions) {
        this.actions = actions;
        this.toolbar = new ToolBar();
        toolbar.getStyleClass().add("main-toolbar");

        // File operations
        Button newBtn = button("New", "Create new project (Ctrl+N)", "new", actions::onNew);
        Button openBtn = button("Open", "Open project (Ctrl+O)", "open", actions::onOpen);
        Button saveBtn = button("Save", "Save project (Ctrl+S)", "save", actions::onSave);

        // Part operations
        Button addPartBtn = button("Add Part", "Add part from SVG/DXF file", "add-part", actions::onAddPart);

        // 2D path modifiers, kept apart from the operations.
        dogboneButton = button("Dogbone", "Add a dogbone to the selected path(s)", "dogbone", actions::onApplyDogbone);
        transformButton = button("Transform", "Add a transform to the selected part (move / scale / rotate) — manage the stack in the part properties", "transform", actions::onApplyTransform);

        Separator modifierSeparator = new Separator();  // between part ops and the modifiers

        // Operation tree nodes. Grouping is a tree structure, so it stays separate from operations.
        groupButton = button("Group", "Create an operation group", "group", actions::onCreateGroup);

        Separator nonPathSeparator = new Separator();  // between the modifiers and the operations

        // Spindle-based operations (grouped beside Endmill:)
        Button contourBtn = opButton("Contour", "Contour (Ctrl+E, C)", "contour", "Contour");
        Button helicalContourBtn = opButton("Helical", "Helical Contour (Ctrl+E, H)", "helical-contour", "HelicalContour");
        Button chamferBtn = opButton("Chamfer", "Chamfer (Ctrl+E, M)", "chamfer", "Chamfer");
        Button pocketBtn = opButton("Pocket", "Pocket (Ctrl+E, P)", "pocket", "Pocket");
        // The type name need not match the label: clicking Face calls onCreateOperation("Facing").
        Button faceBtn = opButton("Face", "Face (Ctrl+E, F)", "face", "Facing");
        Button engraveBtn = opButton("Engrave", "Engrave (Ctrl+E, N)", "engrave", "Engrave");
        Button vcarveBtn = opButton("V-Carve", "V-Carve (Ctrl+E, V)", "vcarve", "VCarve");
        Button drillBtn = opButton("Drill", "Drill (Ctrl+E, D)", "drill", "Drill");

        // These buttons also sit in operationButtons. Each one is therefore both disabled with the
        // operations and hidden by capability.
        endmillButtons.addAll(List.of(contourBtn, helicalContourBtn, chamferBtn, pocketBtn,
                faceBtn, engraveBtn, vcarveBtn, drillBtn));

        // Laser operations appear/disappear with laser capability
        Button laserContourBtn = opButton("L-Contour", "Laser Contour (Ctrl+L, C)", "contour", "LaserContour");
        // Laser buttons reuse the contour, engrave, pocket and face icons. Their tooltip and type
        // name tell them apart from the endmill ones.
        Button laserEngraveBtn = opButton("L-Engrave", "Laser Engrave (Ctrl+L, E)", "engrave", "LaserEngrave");
        Button laserFillBtn = opButton("L-Fill", "Laser Fill (Ctrl+L, F)", "pocket", "LaserFill");
        Button laserRasterBtn = opButton("L-Raster", "Laser Raster", "face", "LaserRaster");

        laserButtons.addAll(List.of(laserContourBtn, laserEngraveBtn, laserFillBtn, laserRasterBtn));

        // 3-D surface machining of an imported solid (.step/.stl)
        Button surfaceRoughBtn = opButton("Rough 3D",
                "Surface Roughing — waterline roughing of an imported 3-D surface (pick a .step/.stl to machine)",
                "pocket", "SurfaceRoughing");
        // Made by opButton like the others, so these follow setOperationsEnabled but belong to no
        // capability list.
        Button surfaceFinishBtn = opButton("Finish 3D",
                "Surface Finish — slope-adaptive finishing of an imported 3-D surface (pick a .step/.stl to machine)",
                "face", "SurfaceFinish");

        // Items appear left to right in this order. The section separators and labels placed here
        // are the same instances that setCapabilities hides.
        toolbar.getItems().addAll(
                newBtn, openBtn, saveBtn,
                new Separator(),
                addPartBtn,
                modifierSeparator,
                dogboneButton, transformButton,  // 2D path modifiers
                nonPathSeparator,
                groupButton,                     // tree-structure grouping (disabled without a part)
                endmillSeparator, endmillLabel,
                contourBtn, helicalContourBtn, chamferBtn, pocketBtn,
                faceBtn, engraveBtn, vcarveBtn,
                drillBtn,
                laserSeparator, laserLabel,
                laserContourBtn, laserEngraveBtn, laserFillBtn, laserRasterBtn,
                surfaceSeparator, surfaceLabel,
                surfaceRoughBtn, surfaceFinishBtn);

        // Operations and the modifiers start disabled until enabled by the caller
        setDogboneEnabled(false);
        setTransformEnabled(false);
        // This runs after every opButton call, so operationButtons is complete when it disables
        // them.
        setOperationsEnabled(false);
    }

    // Enables or disables grouping and every operation button together. Dogbone and Transform are
    // separate 2-D path modifiers with their own setters.
    public void setOperationsEnabled(boolean enabled) {
        // Group is toggled here directly because it was made with button, not opButton.
        groupButton.setDisable(!enabled);
        for (var btn : operationButtons) {
            btn.setDisable(!enabled);
        }
    }

    public void setDogboneEnabled(boolean enabled) {
        dogboneButton.setDisable(!enabled);
    }

    public void setTransformEnabled(boolean enabled) {
        transformButton.setDisable(!enabled);
    }

    public Node getNode() {
        return toolbar;
    }

    /**
     * Each section is switched on its own. For example, (true, false) keeps the endmill buttons
     * and removes the laser separator, label and four buttons from the layout.
     */
    public void setCapabilities(boolean spindleEnabled, boolean laserEnabled) {
        setSectionVisible(endmillSeparator, endmillLabel, endmillButtons, spindleEnabled);
        setSectionVisible(laserSeparator, laserLabel, laserButtons, laserEnabled);
    }

    private static void setSectionVisible(Separator separator, Label label,
                                          List<Button> buttons, boolean visible) {
        separator.setVisible(visible);
        // An unmanaged node is left out of layout, so a hidden section leaves no gap in the
        // toolbar.
        separator.setManaged(visible);
        label.setVisible(visible);
        label.setManaged(visible);
        for (var btn : buttons) {
            btn.setVisible(visible);
            btn.setManaged(visible);
        }
    }

    private Button opButton(String text, String tooltip, String iconName, String operationType) {
        // The type string is captured per button, so each click reports its own type.
        Button btn = button(text, tooltip, iconName, () -> actions.onCreateOperation(operationType));
        // Registering the button here is what lets setOperationsEnabled reach it.
        operationButtons.add(btn);
        return btn;
    }

    private Button button(String text, String tooltip, String iconName, Runnable action) {
        Button btn = new Button();
        btn.setTooltip(new Tooltip(tooltip));
        // The ActionEvent is dropped, because the callbacks take no arguments.
        btn.setOnAction(e -> action.run());
        // Keyboard focus traversal skips toolbar buttons.
        btn.setFocusTraversable(false);

        // Falls back to the text label when no icon resource is found
        Image icon = loadIcon(iconName);
        if (icon != null) {
            btn.setGraphic(new ImageView(icon));
        } else {
            // A button that has an icon gets no text, so its tooltip is then its only label.
            btn.setText(text);
        }
        return btn;
    }

    private Image loadIcon(String iconName) {
        // A null name skips the lookup, and the caller falls back to text.
        if (iconName == null) {
            return null;
        }
        try {
            // The icon is looked up as a classpath resource; for example, "dogbone" resolves to
            // /ca/lanrazo/application/icons/dogbone.png.
            URL iconUrl = getClass().getResource("/ca/lanrazo/application/icons/" + iconName + ".png");
            // The image is scaled to fit 24 by 24 with its aspect ratio kept and smoothing on. A
            // missing resource yields null.
            return iconUrl == null ? null : new Image(iconUrl.toExternalForm(), 24, 24, true, true);
        } catch (RuntimeException e) {
            // Any runtime failure during loading also yields null, so the button shows its text
            // instead.
            return null;
        }
    }

    private static Label sectionLabel(String text) {
        Label label = new Label(text);
        // The style class lets stylesheets format all section labels alike.
        label.getStyleClass().add("toolbar-section-label");
        return label;
    }
}
