package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the project block of the property tree — name, stock triple, Setup rows, toolpath
 * generation rows and the optimization block. Reads project/machines/materials through
 * {@link Supplier}s and writes edits through the Consumer callbacks in {@link ProjectHooks}.
 * Package-private.
 */
final class ProjectPropertiesForm {

  private static final Logger log = LoggerFactory.getLogger(ProjectPropertiesForm.class);

  private final PropertyGrid grid;
  private ProjectHooks hooks;

  /**
   * Read closures plus the project-zone setter callbacks.
   *
   * @param project returns the current project, or {@code null}
   * @param machines returns the current machine library snapshot
   * @param materials returns the known material names
   * @param onSetStock replaces the stock dimensions
   * @param onSetMachine sets the project machine by library id
   * @param onSetMaterial sets the project material
   * @param onSetSafeZ sets the safe Z height
   * @param onSetClearance sets the clearance height
   * @param onSetNotes sets the project notes
   * @param onSetName renames the project
   * @param onSetStockColor sets the project's preferred stock colour (null clears it)
   * @param onSetExecutionStrategy toolpath-generation concurrency (serial|parallel)
   * @param onSetAutoGenerateToolpaths live generation on/off
   * @param onSetGenerationDebounceMs live generation debounce
   * @param onSetOptimization replaces the project's optimization block
   */
  record ProjectHooks(
      Supplier<ProjectDto> project,
      Supplier<List<MachineDto>> machines,
      Supplier<Collection<String>> materials,
      Consumer<Vec3> onSetStock,
      Consumer<String> onSetMachine,
      Consumer<String> onSetMaterial,
      DoubleConsumer onSetSafeZ,
      DoubleConsumer onSetClearance,
      Consumer<String> onSetNotes,
      Consumer<String> onSetName,
      Consumer<String> onSetStockColor,
      Consumer<String> onSetExecutionStrategy,
      Consumer<Boolean> onSetAutoGenerateToolpaths,
      LongConsumer onSetGenerationDebounceMs,
      Consumer<OptimizationConfigDto> onSetOptimization) {}

  ProjectPropertiesForm(PropertyGrid grid) {
    this.grid = grid;
  }

  /** Append the project block into the grid, using {@code hooks}. */
  void render(ProjectHooks hooks) {
    // Stored before the null checks because every builder and commit lambda below reads the hooks
    // through this field.
    this.hooks = hooks;
    // A missing supplier or a null project renders nothing at all, not even the Name row.
    if (hooks.project() == null) {
      return;
    }
    ProjectDto project = hooks.project().get();
    if (project == null) {
      return;
    }

    grid.addRow("Name", buildProjectNameField(project.name()));

    grid.addSectionHeader("Stock (mm)");
    Vec3 stock = project.stock();
    TextField stockX = new TextField(PropertyFormats.formatNumber(stock.x()));
    TextField stockY = new TextField(PropertyFormats.formatNumber(stock.y()));
    TextField stockZ = new TextField(PropertyFormats.formatNumber(stock.z()));
    // One commit serves all three axes, so editing any one field sends a whole Vec3.
    Runnable commitStock = () -> commitStock(stock, stockX, stockY, stockZ);
    for (TextField f : List.of(stockX, stockY, stockZ)) {
      f.setOnAction(e -> commitStock.run());
      f.focusedProperty().addListener((obs, was, is) -> {
        // This fires only on focus loss (true then false), not on focus gain.
        if (was && !is) {
          commitStock.run();
        }
      });
    }
    grid.addRow("X", stockX);
    grid.addRow("Y", stockY);
    grid.addRow("Z", stockZ);

    grid.addSectionHeader("Setup");
    grid.addRow("Machine", buildMachineCombo(project));
    grid.addRow("Material", buildMaterialCombo(project));
    grid.addRow("Safe Z (mm)", buildProjectNumericField(project.safeZ(), hooks.onSetSafeZ()));
    grid.addRow("Clearance (mm)", buildProjectNumericField(project.clearance(), hooks.onSetClearance()));
    grid.addRow("Notes", buildProjectTextArea(project.notes(), hooks.onSetNotes()));

    // ---- Generation -----------------------------------------------------------------
    grid.addSectionHeader("Toolpath generation");
    grid.addRow("Stock Colour", buildStockColorField(project.stockColor()));
    grid.addRow("Generation concurrency", buildExecutionCombo(project.executionStrategy()),
        "How operation toolpaths are computed: 'serial' runs one operation at a time, "
            + "'parallel' computes them concurrently. Affects generation time only — not what is "
            + "cut or how the canvas refreshes.");
    CheckBox autoGen = new CheckBox();
    autoGen.setSelected(project.autoGenerateToolpaths());
    autoGen.setOnAction(e -> {
      if (hooks.onSetAutoGenerateToolpaths() != null) {
        hooks.onSetAutoGenerateToolpaths().accept(autoGen.isSelected());
      }
    });
    grid.addRow("Auto-regenerate on edit", autoGen,
        "When on, editing the project automatically regenerates toolpaths in the background "
            + "after you pause editing. When off, the last-generated toolpaths stay shown (and "
            + "go stale) until you regenerate manually.");
    grid.addRow("Auto-regen delay (ms)", buildDebounceField(project.generationDebounceMs()),
        "How long to wait after your last edit before an automatic regeneration starts, so a "
            + "burst of edits triggers a single run. Only applies when 'Auto-regenerate on edit' "
            + "is on; it does not affect canvas or tree refresh.");

    if (project.optimization() != null) {
      renderOptimizationSection(project.optimization());
    }
  }

  /**
   * The project's preferred stock colour as a commit-on-Enter/focus-out text field, edited like
   * {@link #buildProjectNameField}. An empty value commits {@code null}.
   */
  private TextField buildStockColorField(String current) {
    TextField field = new TextField(current == null ? "" : current);
    Runnable commit = () -> {
      String typed = field.getText() == null ? "" : field.getText().trim();
      // The baseline is the value from render time. If the colour is changed and then typed back
      // to the original before a re-render, no change is detected.
      String cur = current == null ? "" : current;
      // The typed text is trimmed but the stored value is not. A stored value with surrounding
      // spaces therefore counts as changed and is committed trimmed.
      if (!typed.equals(cur) && hooks.onSetStockColor() != null) {
        // Clearing the field sends null, which clears the colour.
        hooks.onSetStockColor().accept(typed.isEmpty() ? null : typed);
      }
    };
    field.setOnAction(e -> commit.run());
    field.focusedProperty().addListener((obs, was, is) -> { if (was && !is) commit.run(); });
    return field;
  }

  /**
   * A "Generation concurrency" combo. Commit on selection diffs against {@code current} first so
   * re-selecting the stored value does not fire the setter.
   */
  private ComboBox<String> buildExecutionCombo(String current) {
    ComboBox<String> combo = new ComboBox<>();
    combo.getItems().addAll("serial", "parallel");
    if (current != null && !combo.getItems().contains(current)) {
      combo.getItems().add(current); // keep an unrecognized stored value visible rather than silently dropping it
    }
    // A null stored value leaves nothing selected.
    combo.setValue(current);
    combo.setOnAction(e -> {
      String v = combo.getValue();
      // The null check skips an action fired with no selection. The comparison is against the
      // render-time value, so picking the stored value again sends nothing.
      if (v != null && !v.equals(current) && hooks.onSetExecutionStrategy() != null) {
        hooks.onSetExecutionStrategy().accept(v);
      }
    });
    return combo;
  }

  /**
   * Auto-regeneration debounce, wired to {@link ProjectHooks#onSetGenerationDebounceMs}. Committed
   * on Enter or focus-out; non-numeric input reverts to the stored value, negative input is ignored.
   */
  private TextField buildDebounceField(long current) {
    TextField field = new TextField(Long.toString(current));
    Runnable commit = () -> {
      try {
        // Only whole numbers parse. "250" commits 250, while "250.0" or "abc" reverts the text.
        long v = Long.parseLong(field.getText().trim());
        // A negative value is dropped without a revert, so the typed text stays. Zero is accepted.
        if (v >= 0 && v != current && hooks.onSetGenerationDebounceMs() != null) {
          hooks.onSetGenerationDebounceMs().accept(v);
        }
      } catch (NumberFormatException ignored) {
        field.setText(Long.toString(current)); // snap back to the last good value
      }
    };
    field.setOnAction(e -> commit.run());
    field.focusedProperty().addListener((obs, was, is) -> { if (was && !is) commit.run(); });
    return field;
  }

  private void renderOptimizationSection(OptimizationConfigDto opt) {
    grid.addSectionHeader("Optimization");
    CheckBox redundant = new CheckBox();
    redundant.setSelected(opt.redundantMoveEnabled());

    CheckBox crossOp = new CheckBox();
    crossOp.setSelected(opt.crossOperationOrderingEnabled());

    CheckBox collinear = new CheckBox();
    collinear.setSelected(opt.collinearMergeEnabled());
    TextField collinearTol = new TextField(PropertyFormats.formatNumber(opt.collinearTolerance()));

    CheckBox arcFit = new CheckBox();
    arcFit.setSelected(opt.arcFitEnabled());
    TextField arcXy = new TextField(PropertyFormats.formatNumber(opt.arcFitXyTolerance()));
    TextField arcZ = new TextField(PropertyFormats.formatNumber(opt.arcFitZTolerance()));
    TextField arcLen = new TextField(PropertyFormats.formatNumber(opt.arcFitMinArcLength()));
    TextField arcAngle = new TextField(PropertyFormats.formatNumber(opt.arcFitMinArcAngle()));

    CheckBox feedRate = new CheckBox();
    feedRate.setSelected(opt.feedRateOptimizationEnabled());

    TextField voxel = new TextField(PropertyFormats.formatNumber(opt.voxelResolution()));
    CheckBox autoVoxel = new CheckBox();
    autoVoxel.setSelected(opt.autoVoxelResolution());

    // Each commit rebuilds the whole config from the render-time snapshot plus every widget's
    // current state, so changing one control sends all fields.
    Runnable commit = () -> {
      if (hooks.onSetOptimization() != null) {
        hooks.onSetOptimization().accept(PropertyFormats.buildOptimization(opt,
            redundant.isSelected(), crossOp.isSelected(), collinear.isSelected(),
            collinearTol.getText(), arcFit.isSelected(), arcXy.getText(), arcZ.getText(),
            arcLen.getText(), arcAngle.getText(), feedRate.isSelected(), voxel.getText(),
            autoVoxel.isSelected()));
      }
    };
    // There is no change check here. Every checkbox toggle, every Enter and every focus loss from
    // a text field sends a config, even when nothing was edited. Enter followed by leaving the
    // field sends it twice.
    for (CheckBox cb : List.of(redundant, crossOp, collinear, arcFit, feedRate, autoVoxel)) {
      cb.setOnAction(e -> commit.run());
    }
    for (TextField tf : List.of(collinearTol, arcXy, arcZ, arcLen, arcAngle, voxel)) {
      tf.setOnAction(e -> commit.run());
      tf.focusedProperty().addListener((obs, was, is) -> { if (was && !is) commit.run(); });
    }

    grid.addRow("Redundant move removal", redundant);
    grid.addRow("Cross-operation ordering", crossOp);
    grid.addRow("Collinear merge", collinear);
    grid.addRow("Collinear tolerance (mm)", collinearTol);
    grid.addRow("Arc fit", arcFit);
    grid.addRow("Arc fit XY tol (mm)", arcXy);
    grid.addRow("Arc fit Z tol (mm)", arcZ);
    grid.addRow("Arc fit min length (mm)", arcLen);
    grid.addRow("Arc fit min angle (deg)", arcAngle);
    grid.addRow("Feed-rate optimization", feedRate);
    grid.addRow("Auto voxel resolution", autoVoxel);
    grid.addRow("Voxel resolution (mm)", voxel);
  }

  /**
   * Project name — a free-text field committed on Enter/focus-out; empty input reverts to the
   * stored name.
   */
  private TextField buildProjectNameField(String current) {
    TextField field = new TextField(current == null ? "" : current);
    Runnable commit = () -> {
      String typed = field.getText() == null ? "" : field.getText().trim();
      String cur = current == null ? "" : current;
      // The name cannot be cleared. Blank input restores the stored name and sends nothing.
      if (typed.isEmpty()) {
        field.setText(cur);
      } else if (!typed.equals(cur) && hooks.onSetName() != null) {
        hooks.onSetName().accept(typed);
      }
    };
    field.setOnAction(e -> commit.run());
    field.focusedProperty().addListener((obs, was, is) -> { if (was && !is) commit.run(); });
    return field;
  }

  /** A multi-line text area committing on action or focus-out, for the project's free-text notes. */
  private TextArea buildProjectTextArea(String current, Consumer<String> onCommit) {
    TextArea field = new TextArea(current == null ? "" : current);
    field.setPrefRowCount(3);
    field.setWrapText(true);
    Runnable commit = () -> {
      // Notes are not trimmed, unlike the name. Whitespace-only text is sent as is, and only fully
      // empty text becomes null.
      String typed = field.getText() == null ? "" : field.getText();
      String currentText = current == null ? "" : current;
      if (!typed.equals(currentText)) {
        if (onCommit != null) {
          onCommit.accept(typed.isEmpty() ? null : typed);
        }
      }
    };
    field.addEventHandler(ActionEvent.ACTION, e -> commit.run());
    field.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
      if (wasFocused && !isFocused) {
        commit.run();
      }
    });
    return field;
  }

  private void commitStock(Vec3 current, TextField x, TextField y, TextField z) {
    if (hooks.onSetStock() == null) {
      return;
    }
    try {
      // Each axis is compared with the render-time stock, so the setter fires only when at least
      // one axis differs.
      Vec3 updated =
          new Vec3(
              PropertyFormats.parseOr(x.getText(), current.x()),
              PropertyFormats.parseOr(y.getText(), current.y()),
              PropertyFormats.parseOr(z.getText(), current.z()));
      if (!updated.equals(current)) {
        hooks.onSetStock().accept(updated);
      }
    } catch (NumberFormatException ex) {
      log.debug("ignoring invalid stock input: {}", ex.getMessage());
    }
  }

  private ComboBox<String> buildMachineCombo(ProjectDto project) {
    List<MachineDto> machines =
        hooks.machines() == null ? List.of() : hooks.machines().get();
    if (machines == null) {
      machines = List.of();
    }
    // Map display name -> id so the callback receives the machine library id the setter expects.
    Map<String, String> nameToId = new LinkedHashMap<>();
    String currentName = null;
    for (MachineDto m : machines) {
      // If two machines share a name, the later one wins the map entry, so the name appears once
      // and maps to the last id.
      nameToId.put(m.name(), m.id());
      // When the project's machine id matches no library entry, including a null id, currentName
      // stays null and the combo shows nothing.
      if (m.id().equals(project.machineId())) {
        currentName = m.name();
      }
    }
    ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(nameToId.keySet()));
    combo.setValue(currentName);
    combo.setOnAction(e -> {
      String name = combo.getValue();
      if (name != null && hooks.onSetMachine() != null) {
        hooks.onSetMachine().accept(nameToId.get(name));
      }
    });
    return combo;
  }

  private ComboBox<String> buildMaterialCombo(ProjectDto project) {
    Collection<String> materials =
        hooks.materials() == null ? List.of() : hooks.materials().get();
    if (materials == null) {
      materials = List.of();
    }
    ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(materials));
    combo.setValue(project.material());
    combo.setOnAction(e -> {
      // Unlike the machine combo, there is no change or null check, so every selection action
      // calls the setter.
      if (hooks.onSetMaterial() != null) {
        hooks.onSetMaterial().accept(combo.getValue());
      }
    });
    return combo;
  }

  /** A commit-on-Enter/focus-out numeric field with {@code current} captured for the no-op check. */
  private TextField buildProjectNumericField(double current, DoubleConsumer onCommit) {
    TextField field = new TextField(PropertyFormats.formatNumber(current));
    Runnable commit = () -> {
      String text = field.getText();
      // Blank input is ignored without reverting, so the field keeps showing blank until the next
      // render.
      if (text == null || text.isBlank()) {
        return;
      }
      try {
        double value = Double.parseDouble(text.trim());
        // This is an exact double comparison. "5" against a stored 5.0 sends nothing, while
        // "5.0000001" commits.
        if (value != current && onCommit != null) {
          onCommit.accept(value);
        }
      } catch (NumberFormatException ex) {
        log.debug("ignoring invalid project numeric input: {}", ex.getMessage());
      }
    };
    field.setOnAction(e -> commit.run());
    field.focusedProperty().addListener((obs, was, is) -> { if (was && !is) commit.run(); });
    return field;
  }

}
