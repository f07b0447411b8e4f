package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Applies edits to a project preset behind the preset editor on the project screen.
 *
 * <p>A save goes through the preset writer and needs no project handle.
 */
public class ProjectPresetController {

  private final Supplier<List<ToolPresetDto>> presetsSupplier;
  private final BiConsumer<String, ToolPresetWriteDto> writer;
  private final Executor background;
  private final Executor fx;

  public ProjectPresetController(
      Supplier<List<ToolPresetDto>> presetsSupplier,
      BiConsumer<String, ToolPresetWriteDto> writer,
      Executor background,
      Executor fx) {
    this.presetsSupplier = presetsSupplier;
    this.writer = writer;
    this.background = background;
    this.fx = fx;
  }

  /** The editable presets for the switcher, as supplied by the presets supplier. */
  public List<ToolPresetDto> presets() {
    return presetsSupplier.get();
  }

  /**
   * Persists an edit to {@code presetId} off the fx thread.
   *
   * @param presetId the preset id being edited
   * @param form the collected form fields
   * @param onSaved called on the fx thread once the save succeeds
   * @param onError called on the fx thread when the save fails
   */
  public void save(String presetId, PresetFormData form, Runnable onSaved, Consumer<Throwable> onError) {
    // The form is converted on the caller's thread, so a conversion failure is thrown to the
    // caller, not to onError.
    ToolPresetWriteDto write = ToolForms.toPresetWriteDto(form);
    background.execute(
        () -> {
          try {
            // Only a RuntimeException from the writer reaches onError. onSaved runs only after the
            // writer returns.
            writer.accept(presetId, write);
            fx.execute(onSaved);
          } catch (RuntimeException e) {
            fx.execute(() -> onError.accept(e));
          }
        });
  }
}
