// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.api.dto.geometry.Vec3;

// type: "linear" | "arc_cw" | "arc_ccw" are cutting moves; anything else is a rapid/traverse.
// power non-null = laser move.
public record ToolMoveDto(String type, Vec3 target, Vec3 arcCenter, boolean positional, Integer power, String comment) {}
