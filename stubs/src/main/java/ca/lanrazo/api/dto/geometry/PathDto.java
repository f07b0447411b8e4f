// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

// modifier == null: no modifier on this level; base is the un-modified path beneath it.
public record PathDto(String id, String name, boolean closed,
        String direction, double length,
        PathModifierDto modifier,
        PathDto base) {}
