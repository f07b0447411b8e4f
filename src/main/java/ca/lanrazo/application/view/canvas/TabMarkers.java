package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.TabPositionsDto;

/**
 * Tab position markers for a single operation, drawn over the part.
 *
 * @param positions the operation's tab positions
 */
public record TabMarkers(TabPositionsDto positions) {}
