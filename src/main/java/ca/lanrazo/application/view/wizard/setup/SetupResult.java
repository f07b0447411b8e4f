/*
 * Holds the wizard's outcome: the created machine, whose presence alone marks the result complete.
 */
package ca.lanrazo.application.view.wizard.setup;

import ca.lanrazo.api.dto.library.MachineDto;

import lombok.Data;

/**
 * Result of the initial setup wizard.
 */
@Data
public class SetupResult {

    private MachineDto machine;
    private boolean toolsImported;

    public boolean isComplete() {
        return machine != null;
    }

}
