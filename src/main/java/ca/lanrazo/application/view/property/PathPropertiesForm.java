package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.application.controller.property.DogboneEdits;
import ca.lanrazo.application.controller.property.PathModifierStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a selected sketch path's read-only geometry plus the dogbone-modifier stack (list, per-layer
 * pick/reset, remove, add). The {@link PathDto} and the two callbacks are fed in via {@link #render}.
 * Package-private.
 */
final class PathPropertiesForm {

  private static final Logger log = LoggerFactory.getLogger(PathPropertiesForm.class);

  /** Kind options for the Add-dogbone control (label → {@link PathModifierDto.Style}). */
  private static final Map<String, PathModifierDto.Style> DOGBONE_KINDS = new LinkedHashMap<>();
  /** Material-side options (label → {@link PathModifierDto.CutSide}). */
  private static final Map<String, PathModifierDto.CutSide> DOGBONE_SIDES = new LinkedHashMap<>();
  /** Default tool diameter, in millimetres (a 1/8" end mill). */
  private static final String DEFAULT_DOGBONE_DIAMETER = "3.175";
  /** Default dogbone fillet ratio. */
  private static final String DEFAULT_DOGBONE_FILLET_RATIO = "0.125";

  static {
    // LinkedHashMap keeps insertion order, so the dropdowns list these labels in this order. The
    // editor's defaults "Long wall" and "Inside" must stay keys here.
    DOGBONE_KINDS.put("Long wall", PathModifierDto.Style.LONG_WALL);
    DOGBONE_KINDS.put("Short wall", PathModifierDto.Style.SHORT_WALL);
    DOGBONE_KINDS.put("Horizontal", PathModifierDto.Style.HORIZONTAL);
    DOGBONE_KINDS.put("Vertical", PathModifierDto.Style.VERTICAL);
    DOGBONE_KINDS.put("Corner", PathModifierDto.Style.CORNER);
    DOGBONE_SIDES.put("Inside", PathModifierDto.CutSide.INSIDE);
    DOGBONE_SIDES.put("Outside", PathModifierDto.CutSide.OUTSIDE);
  }

  private final PropertyGrid grid;
  private PathDto path;
  private PathHooks hooks;

  /**
   * The path-zone callbacks: pick a single dogbone's corners on the canvas, and replace the path's whole
   * dogbone-modifier list (add / reset / remove).
   *
   * @param onPickCorners starts corner picking for one dogbone (path id, layer index)
   * @param onSetPathModifiers replaces the path's dogbone modifiers with the given ordered list
   */
  record PathHooks(BiConsumer<String, Integer> onPickCorners,
      BiConsumer<String, List<PathModifierDto>> onSetPathModifiers) {}

  PathPropertiesForm(PropertyGrid grid) {
    this.grid = grid;
  }

  /**
   * Render {@code path} into the grid; {@code hooks} carries the pick and modifier-list callbacks.
   *
   * @param path the selected path's snapshot (non-null)
   * @param hooks the two path-zone callbacks, non-null
   */
  void render(PathDto path, PathHooks hooks) {
    // The button actions read these fields when clicked, not when built, so a later render also
    // changes the path id and hooks that rows from an earlier render use.
    this.path = path;
    this.hooks = hooks;
    grid.addRow("Name",
        new Label(path.name() == null || path.name().isBlank() ? "(unnamed)" : path.name()));
    grid.addRow("Closed", new Label(path.closed() ? "Yes" : "No"));
    if (path.direction() != null) {
      grid.addRow("Direction", new Label(PropertyFormats.prettyEnum(path.direction())));
    }
    grid.addRow("Length (mm)", new Label(PropertyFormats.formatNumber(path.length())));

    grid.addSectionHeader("Dogbones");
    // Each row and the Add editor capture this list. Edits copy it and send the copy, so the list
    // itself is never changed here.
    List<PathModifierDto> layers = PathModifierStack.layers(path);
    if (layers.isEmpty()) {
      Label none = new Label("(none)");
      none.setStyle("-fx-text-fill: grey;");
      grid.addFullWidthRow(none);
    }
    // The loop index is both the layer position sent to the hooks and the suffix in the control
    // ids, e.g. "dogbone-2-pick".
    for (int i = 0; i < layers.size(); i++) {
      grid.addFullWidthRow(dogboneLayerRow(layers, i));
    }
    addDogboneEditor(layers);
  }

  /**
   * One dogbone layer row: a read-only summary plus Pick… / Reset / ✕ row actions. Reset restores the
   * layer to all corners and is disabled when the layer has no corner selection.
   */
  private HBox dogboneLayerRow(List<PathModifierDto> layers, int index) {
    PathModifierDto layer = layers.get(index);
    Label summary = new Label(PathModifierStack.summary(layer));
    summary.setId("dogbone-" + index + "-summary");
    summary.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(summary, Priority.ALWAYS);
    // Hands off only the path id and layer index; the actual corner picking happens in the
    // callback.
    Button pick = rowButton("Pick…", "dogbone-" + index + "-pick", () -> {
      if (hooks.onPickCorners() != null) {
        hooks.onPickCorners().accept(path.id(), index);
      }
    });
    Button reset = rowButton("Reset", "dogbone-" + index + "-reset",
        () -> replaceDogboneLayer(layers, index, DogboneEdits.withAllCorners(layer)));
    // An empty corner list already means all corners, so Reset would change nothing there.
    reset.setDisable(DogboneEdits.corners(layer).isEmpty());
    Button remove = rowButton("✕", "dogbone-" + index + "-remove",
        () -> removeDogboneLayer(layers, index));
    HBox row = new HBox(6, summary, pick, reset, remove);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  /** Append the Add-dogbone editor (kind dropdown, diameter, material-side, fillet ratio + Add button). */
  private void addDogboneEditor(List<PathModifierDto> layers) {
    ComboBox<String> kind = new ComboBox<>(FXCollections.observableArrayList(DOGBONE_KINDS.keySet()));
    kind.setValue("Long wall");
    TextField diameter = new TextField(DEFAULT_DOGBONE_DIAMETER);
    ComboBox<String> side = new ComboBox<>(FXCollections.observableArrayList(DOGBONE_SIDES.keySet()));
    side.setValue("Inside");
    TextField fillet = new TextField(DEFAULT_DOGBONE_FILLET_RATIO);
    grid.addRow("Kind", kind);
    grid.addRow("Diameter (mm)", diameter);
    grid.addRow("Material", side);
    grid.addRow("Fillet ratio", fillet);
    Button add = new Button("Add dogbone");
    add.setId("dogbone-add");
    // Field and combo values are read when Add is clicked, not when the editor is built.
    add.setOnAction(e -> addDogbone(layers, kind.getValue(), diameter.getText(), side.getValue(),
        fillet.getText()));
    HBox bar = new HBox(add);
    bar.setAlignment(Pos.CENTER_LEFT);
    grid.addRow("", bar);
  }

  /**
   * Append a new dogbone layer with the given kind/diameter/side/fillet-ratio to the existing ordered list.
   * Ignored when the diameter is not positive, the fillet ratio is rejected, or the setter hook is null.
   */
  private void addDogbone(List<PathModifierDto> layers, String kindLabel, String diameterText,
      String sideLabel, String filletText) {
    // Checked before parsing, so with no setter nothing is parsed or logged.
    if (hooks.onSetPathModifiers() == null) {
      return;
    }
    Double mm = PropertyFormats.parsePositiveDouble(diameterText);
    if (mm == null) {
      log.debug("ignoring non-positive dogbone diameter: {}", diameterText);
      return;
    }
    Double filletRatio = PropertyFormats.parseFilletRatio(filletText);
    if (filletRatio == null) {
      log.debug("ignoring out-of-range dogbone fillet ratio: {}", filletText);
      return;
    }
    // An unknown or null label falls back to LONG_WALL, and an unknown side falls back to INSIDE,
    // instead of failing.
    PathModifierDto.Style style = DOGBONE_KINDS.getOrDefault(kindLabel, PathModifierDto.Style.LONG_WALL);
    PathModifierDto.CutSide cutSide = DOGBONE_SIDES.getOrDefault(sideLabel, PathModifierDto.CutSide.INSIDE);
    // The new layer goes last. For example, with 2 existing layers the copy holds 3 and the new
    // one sits at index 2.
    List<PathModifierDto> updated = new ArrayList<>(layers);
    updated.add(new PathModifierDto(style, mm.doubleValue(), cutSide, filletRatio));
    hooks.onSetPathModifiers().accept(path.id(), updated);
  }

  /** Replace the modifier at {@code index} with {@code layer}, emitting the updated list. */
  private void replaceDogboneLayer(List<PathModifierDto> layers, int index, PathModifierDto layer) {
    if (hooks.onSetPathModifiers() == null) {
      return;
    }
    List<PathModifierDto> updated = new ArrayList<>(layers);
    // The index was captured when the row was built. It matches this list because both come from
    // the same render.
    updated.set(index, layer);
    hooks.onSetPathModifiers().accept(path.id(), updated);
  }

  /** Remove the modifier at {@code index}, emitting the updated list. */
  private void removeDogboneLayer(List<PathModifierDto> layers, int index) {
    if (hooks.onSetPathModifiers() == null) {
      return;
    }
    List<PathModifierDto> updated = new ArrayList<>(layers);
    // The int argument selects List.remove(int), which removes by position. For example, [A, B, C]
    // with index 1 becomes [A, C].
    updated.remove(index);
    hooks.onSetPathModifiers().accept(path.id(), updated);
  }

  /** A small id-tagged action button for one dogbone row. */
  private Button rowButton(String text, String id, Runnable action) {
    Button button = new Button(text);
    button.setId(id);
    button.setOnAction(e -> action.run());
    // Never narrower than its text: the summary beside it shrinks instead.
    button.setMinWidth(Button.USE_PREF_SIZE);
    return button;
  }
}
