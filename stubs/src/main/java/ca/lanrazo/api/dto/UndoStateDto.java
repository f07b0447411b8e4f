// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

public record UndoStateDto(boolean canUndo, boolean canRedo, String nextUndoDescription, String nextRedoDescription) {}
