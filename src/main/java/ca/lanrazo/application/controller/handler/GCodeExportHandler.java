/*
 * Looks up the current project handle, asks its project for G-code text (with or without an export
 * request), writes it as UTF-8 to the given path and reports the result through two optional
 * string callbacks. Each message is posted with Platform.runLater, so listeners run on the JavaFX
 * application thread whichever thread calls exportToFile. Failures become messages rather than
 * exceptions, and an unset callback simply drops its messages.
 */
package ca.lanrazo.application.controller.handler;

import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.client.error.NoToolpathException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates G-code for the current project and writes it to disk; failures show as errors. Owns no
 * widgets.
 */
public class GCodeExportHandler {
  private static final Logger log = LoggerFactory.getLogger(GCodeExportHandler.class);

  private final ProjectService projectService;
  private final FileDialogService fileDialogService;

  private Consumer<String> onStatusUpdate;
  private Consumer<String> onError;

  public GCodeExportHandler(ProjectService projectService, FileDialogService fileDialogService) {
    this.projectService = projectService;
    this.fileDialogService = fileDialogService;
  }

  /**
   * Writes the current project's G-code to {@code outputFile}, reporting the outcome through the
   * callbacks.
   */
  public void exportToFile(Path outputFile) {
    exportToFile(outputFile, null);
  }

  /**
   * Builds and writes the G-code for {@code outputFile}, passing {@code request} to the export when
   * it is non-{@code null}.
   */
  public void exportToFile(Path outputFile, GcodeExportRequest request) {
    // A null handle means no project is open, so the export stops with a message and nothing is
    // written.
    ProjectHandle handle = projectService.currentHandle();
    if (handle == null) {
      showError("Open a project before exporting G-code.");
      return;
    }
    try {
      // A null request selects the no-argument export, so exportToFile(path) and
      // exportToFile(path, null) produce the same text.
      String gcode =
          request == null ? handle.project().exportGcode() : handle.project().exportGcode(request);
      // With no open options, Files.write creates the file or truncates an existing one before
      // writing the bytes.
      Files.write(outputFile, gcode.getBytes(StandardCharsets.UTF_8));
      updateStatus("Exported G-code to " + outputFile.getFileName());
    } catch (NoToolpathException e) {
      showError("Generate toolpaths before exporting G-code.");
    } catch (LanraZoException e) {
      showError("G-code export failed: " + e.getMessage());
    } catch (IOException e) {
      log.warn("writing G-code to {} failed", outputFile, e);
      showError("Could not write the G-code file: " + e.getMessage());
    }
  }

  private void updateStatus(String message) {
    if (onStatusUpdate != null) {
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
