/*
 * Receives AppMenuBar's machine radio choice, or a request from Manage Machines.
 */
package ca.lanrazo.application.view.menu;

import ca.lanrazo.api.dto.library.MachineDto;

public interface MachineMenuActions {
    void onSelectMachine(MachineDto machine);
    void onShowMachineWindow();
}
