/*
 * Exports the current project as SVG text, writes it as UTF-8 to the given path and reports
 * success or failure through two optional string callbacks. Both callbacks are posted with
 * Platform.runLater, so they run on the JavaFX application thread even when exportToFile runs
 * elsewhere. A missing project, an export error and a write error each produce a different
 * message.
 */
package ca.lanrazo.application.controller.handler;

import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.error.LanraZoException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Exports the current project as SVG and writes it; failures show as errors. Owns no widgets. */
public class SvgExportHandler {
  private static final Logger log = LoggerFactory.getLogger(SvgExportHandler.class);

  private final ProjectService projectService;
  private final FileDialogService fileDialogService;

  private Consumer<String> onStatusUpdate;
  private Consumer<String> onError;

  public SvgExportHandler(ProjectService projectService, FileDialogService fileDialogService) {
    this.projectService = projectService;
    this.fileDialogService = fileDialogService;
  }

  /** Writes the current project's SVG to {@code outputFile}, reporting the outcome. */
  public void exportToFile(Path outputFile) {
    ProjectHandle handle = projectService.currentHandle();
    if (handle == null) {
      showError("Open a project before exporting SVG.");
      return;
    }
    try {
      String svg = handle.project().exportSvg();
      // Files.write with no options creates the file or overwrites an existing one.
      Files.write(outputFile, svg.getBytes(StandardCharsets.UTF_8));
      updateStatus("Exported SVG to " + outputFile.getFileName());
    } catch (LanraZoException e) {
      showError("SVG export failed: " + e.getMessage());
    } catch (IOException e) {
      // Only write failures are logged; export errors go to the error callback alone.
      log.warn("writing SVG to {} failed", outputFile, e);
      showError("Could not write the SVG file: " + e.getMessage());
    }
  }

  private void updateStatus(String message) {
    if (onStatusUpdate != null) {
      // The message is captured in the lambda, and the callback is read again when the deferred
      // task runs.
      Platform.runLater(() -> onStatusUpdate.accept(message));
    }
  }

  private void showError(String message) {
    if (onError != null) {
      Platform.runLater(() -> onError.accept(message));
    }
  }

  public void setOnStatusUpdate(Consumer<String> onStatusUpdate) {
    this.onStatusUpdate = onStatusUpdate;
  }

  public void setOnError(Consumer<String> onError) {
    this.onError = onError;
  }
}
