// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.GridCellDto;
import java.util.List;

/** A temporary project holding a material test grid; closing it closes the project. */
public interface MaterialTuningResult extends AutoCloseable {
    Project project();

    List<GridCellDto> cells();

    @Override
    void close();
}
