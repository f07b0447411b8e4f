package ca.lanrazo.application.controller.handler;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.error.LanraZoException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports part files (SVG/DXF/Gerber/Excellon/STEP) into the current project. Owns no widgets.
 */
public class PartImportHandler {
  /**
   * Unlike the export handlers, this class calls its callbacks directly on the caller's thread,
   * not through Platform.runLater.
   */
  private static final Logger log = LoggerFactory.getLogger(PartImportHandler.class);

  private final ProjectService projectService;
  private final FileDialogService fileDialogService;

  private Consumer<String> onStatusUpdate;
  private Consumer<String> onError;
  private Consumer<ProjectStateDto.PartStateDto> onPartImported;

  public PartImportHandler(ProjectService projectService, FileDialogService fileDialogService) {
    this.projectService = projectService;
    this.fileDialogService = fileDialogService;
  }

  /**
   * Import a part file by path with a drop position at the origin.
   *
   * @param file The file to import
   */
  public void importPartFile(File file) {
    importPartFile(file, 0, 0);
  }

  /**
   * Import a part file by path with a given drop position.
   *
   * @param file The file to import
   * @param positionX X coordinate of the drop position
   * @param positionY Y coordinate of the drop position
   */
  public void importPartFile(File file, double positionX, double positionY) {
    importPartFile(file, positionX, positionY, false);
  }

  /** Whether {@code file} is a format whose vector geometry can be split into per-group parts. */
  public static boolean supportsGroupSplit(File file) {
    // This must agree with the SVG-only condition that importPartFile uses for splitGroups.
    return file.getName().toLowerCase(Locale.ROOT).endsWith(".svg");
  }

  /**
   * Import a part file with a given drop position, optionally splitting groups into separate
   * parts.
   *
   * @param file The file to import
   * @param positionX X coordinate of the drop position
   * @param positionY Y coordinate of the drop position
   * @param splitGroups for SVG, import each vector group as its own part; ignored otherwise
   */
  public void importPartFile(
      File file, double positionX, double positionY, boolean splitGroups) {
    log.info(
        "Importing part file: {} (drop position {}, {}, split={})",
        file,
        positionX,
        positionY,
        splitGroups);
    // Detect the file format from the extension (same rule as isImportableFile).
    String fileName = file.getName().toLowerCase(Locale.ROOT);
    // Extensions are matched after lowercasing with Locale.ROOT, so "PART.DXF" counts as DXF in
    // any default locale. The list must match isImportableFile.
    boolean dxf = fileName.endsWith(".dxf");
    boolean svg = fileName.endsWith(".svg");
    boolean gerber = fileName.endsWith(".gbr");
    boolean excellon = fileName.endsWith(".drl");
    boolean step = fileName.endsWith(".step") || fileName.endsWith(".stp");

    // Unsupported files are rejected here, before any file content is read.
    if (!dxf && !svg && !gerber && !excellon && !step) {
      showError("Unsupported file format: " + file.getName());
      return;
    }

    // Validate the file content before importing.
    if (dxf && !validateDxfFile(file)) {
      // Only DXF, SVG and STEP get a content check. Gerber and Excellon go straight to import.
      showError("Invalid DXF file: " + file.getName() + " does not appear to be a valid DXF file.");
      return;
    }
    if (svg && !validateSvgFile(file)) {
      showError("Invalid SVG file: " + file.getName() + " does not appear to be a valid SVG file.");
      return;
    }
    if (step && !validateStepFile(file)) {
      showError(
          "Invalid STEP file: "
              + file.getName()
              + " does not appear to be a valid STEP (ISO 10303-21) file.");
      return;
    }

    // The project is checked only after the format and content checks pass. An invalid file
    // therefore reports its own error even when no project is open.
    ProjectHandle handle = projectService.currentHandle();
    if (handle == null) {
      showError("Open a project before importing a part.");
      return;
    }
    String path = file.getAbsolutePath();
    try {
      // splitGroups has no effect on non-SVG files, which always import as a single part.
      if (svg && splitGroups) {
        importSvgSplit(handle, path, file.getName());
      } else {
        importSingle(handle, path, file.getName(), dxf, svg, gerber, step);
      }
    } catch (LanraZoException e) {
      // Only LanraZoException is turned into a message. Any other runtime exception from the
      // import reaches the caller.
      log.warn("import of {} failed", file.getName(), e);
      showError("Could not import " + file.getName() + ": " + e.getMessage());
    }
  }

  /** Imports every vector group of {@code path} as its own part and reports each one. */
  private void importSvgSplit(ProjectHandle handle, String path, String fileName) {
    // An SVG with no groups returns an empty list. The status then reads "Imported 0 part(s)", and
    // onPartImported is never called.
    List<ProjectStateDto.PartStateDto> parts = handle.project().importSvgSplit(path, null);
    updateStatus("Imported " + parts.size() + " part(s) from " + fileName);
    if (onPartImported != null) {
      for (ProjectStateDto.PartStateDto part : parts) {
        onPartImported.accept(part);
      }
    }
  }

  /** Imports {@code path} as a single part of the format detected from the extension. */
  private void importSingle(
      ProjectHandle handle,
      String path,
      String fileName,
      boolean dxf,
      boolean svg,
      boolean gerber,
      boolean step) {
    ProjectStateDto.PartStateDto part;
    if (dxf) {
      part = handle.project().importDxf(path, null);
    } else if (svg) {
      part = handle.project().importSvg(path, null);
    } else if (gerber) {
      part = handle.project().importGerber(path, null);
    } else if (step) {
      part = handle.project().importStep(path, null);
    } else {
      // This branch is reached only for Excellon files. It relies on importPartFile having
      // rejected every other extension, so a new format needs its own branch above it.
      part = handle.project().importExcellon(path, null);
    }
    updateStatus("Imported " + fileName);
    if (onPartImported != null) {
      onPartImported.accept(part);
    }
  }

  /**
   * Checks if a file can be imported.
   *
   * @param file The file to check
   * @return true if the file can be imported
   */
  public boolean isImportableFile(File file) {
    String name = file.getName().toLowerCase(Locale.ROOT);
    // This must list the same extensions as importPartFile, or files shown as importable will be
    // rejected as unsupported.
    return name.endsWith(".svg")
        || name.endsWith(".dxf")
        || name.endsWith(".gbr")
        || name.endsWith(".drl")
        || name.endsWith(".step")
        || name.endsWith(".stp");
  }

  /**
   * Validates that a file appears to be a valid SVG file.
   *
   * <p>This method performs basic validation by checking for common SVG/XML markers in the file
   * content. It's a lightweight validation that catches most common mistakes (wrong file type,
   * corrupted files) without full XML parsing.
   *
   * @param file The file to validate
   * @return true if the file appears to be a valid SVG file
   */
  private boolean validateSvgFile(File file) {
    try {
      byte[] fileBytes = Files.readAllBytes(file.toPath());

      // Check the first 1KB of the file for SVG/XML markers
      int checkSize = Math.min(fileBytes.length, 1024);
      // At most the first 1024 bytes are decoded, and an empty file yields an empty header that
      // fails every check. A multi-byte character cut at the boundary becomes a replacement
      // character, which cannot affect the ASCII markers.
      byte[] header = Arrays.copyOf(fileBytes, checkSize);
      // Lowercasing makes the markers case-insensitive, so "<SVG" also matches.
      String headerText = new String(header, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);

      // Check for common SVG/XML markers
      boolean hasXmlDeclaration = headerText.contains("<?xml");
      boolean hasSvgElement = headerText.contains("<svg");
      // "xmlns" and "svg" may appear anywhere in the header, independently. A file with "<?xml"
      // and a namespace mentioning svg passes even when its "<svg" tag lies beyond the first 1024
      // bytes.
      boolean hasSvgNamespace = headerText.contains("xmlns") && headerText.contains("svg");

      // SVG files should have <svg> element, and typically have XML declaration
      if (hasSvgElement || (hasXmlDeclaration && hasSvgNamespace)) {
        return true;
      }

      log.warn("File {} does not appear to be a valid SVG file", file.getName());
      return false;

    } catch (IOException e) {
      // A file that cannot be read is reported to the user as invalid, not as a read error.
      log.error("Failed to read file for validation: {}", file.getName(), e);
      return false;
    }
  }

  /**
   * Validates that a file appears to be a valid STEP file.
   *
   * @param file The file to validate
   * @return true if the file appears to be a valid STEP file
   */
  private boolean validateStepFile(File file) {
    try {
      byte[] fileBytes = Files.readAllBytes(file.toPath());
      int checkSize = Math.min(fileBytes.length, 1024);
      byte[] header = Arrays.copyOf(fileBytes, checkSize);
      // Uppercasing makes "iso-10303-21" match as well.
      String headerText = new String(header, StandardCharsets.UTF_8).toUpperCase(Locale.ROOT);

      // STEP Part 21 files declare their schema with ISO-10303-21 near the top of the file.
      if (headerText.contains("ISO-10303-21")) {
        return true;
      }

      log.warn("File {} does not appear to be a valid STEP file", file.getName());
      return false;

    } catch (IOException e) {
      log.error("Failed to read file for validation: {}", file.getName(), e);
      return false;
    }
  }

  /**
   * Validates that a file appears to be a valid DXF file.
   *
   * <p>This method performs basic validation by checking for common DXF markers in the file content.
   * It's a lightweight validation that catches most common mistakes (wrong file type, corrupted
   * files) without full DXF parsing.
   *
   * @param file The file to validate
   * @return true if the file appears to be a valid DXF file
   */
  private boolean validateDxfFile(File file) {
    try {
      byte[] fileBytes = Files.readAllBytes(file.toPath());

      // Check the first 1KB of the file for DXF markers
      int checkSize = Math.min(fileBytes.length, 1024);
      byte[] header = Arrays.copyOf(fileBytes, checkSize);
      // No case folding is applied here, so the DXF markers must appear in upper case.
      String headerText = new String(header, StandardCharsets.UTF_8);

      // Check for common DXF markers
      // DXF files typically start with "0\r\nSECTION" or "0\nSECTION"
      boolean hasSection = headerText.contains("SECTION");
      boolean hasHeader = headerText.contains("HEADER");
      boolean hasEntities = headerText.contains("ENTITIES");

      // A valid DXF should have SECTION and either HEADER or ENTITIES
      if (hasSection && (hasHeader || hasEntities)) {
        // A file with SECTION alone fails unless it also carries the binary DXF marker below.
        return true;
      }

      // Also accept binary DXF (starts with specific marker)
      if (headerText.contains("AutoCAD Binary DXF")) {
        return true;
      }

      log.warn("File {} does not appear to be a valid DXF file", file.getName());
      return false;

    } catch (IOException e) {
      log.error("Failed to read file for validation: {}", file.getName(), e);
      return false;
    }
  }

  private void updateStatus(String message) {
    // With no callback set, the message is dropped.
    if (onStatusUpdate != null) {
      onStatusUpdate.accept(message);
    }
  }

  private void showError(String message) {
    if (onError != null) {
      onError.accept(message);
    }
  }

  public void setOnStatusUpdate(Consumer<String> onStatusUpdate) {
    this.onStatusUpdate = onStatusUpdate;
  }

  public void setOnError(Consumer<String> onError) {
    this.onError = onError;
  }

  /** Set a callback to be notified when a part is successfully imported. */
  public void setOnPartImported(Consumer<ProjectStateDto.PartStateDto> onPartImported) {
    this.onPartImported = onPartImported;
  }
}
