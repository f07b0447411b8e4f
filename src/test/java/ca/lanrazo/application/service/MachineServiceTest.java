package ca.lanrazo.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.LaunchOptions;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.controller.library.MachineForms;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which machine a project is given when its tab becomes active. */
class MachineServiceTest {

    @TempDir
    Path dir;

    @Test
    void machineIdToApplyFillsOnlyAMissingOrUnknownMachine() {
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, 0, null);
        try (CamBackend backend = CamBackend.open(dir.resolve("library.db"))) {
            MachineService machines = new MachineService(backend.library());
            MachineDto router = machines.createMachine(MachineForms.toWriteDto(MachineForms.defaultMachine("Router")));
            MachineDto laser = machines.createMachine(MachineForms.toWriteDto(MachineForms.defaultMachine("Laser")));

            // No active machine: nothing to apply.
            assertEquals(Optional.empty(), machines.machineIdToApply(null));

            machines.setActiveMachine(router);
            assertEquals(Optional.of(router.id()), machines.machineIdToApply(null));
            assertEquals(Optional.of(router.id()), machines.machineIdToApply(" "));
            // A project's own machine from the library is kept.
            assertEquals(Optional.empty(), machines.machineIdToApply(laser.id()));
            // One the library no longer has is replaced.
            machines.deleteMachine(laser.id(), true);
            assertEquals(Optional.of(router.id()), machines.machineIdToApply(laser.id()));

            // Without a backend the project's machine can't be checked, so it is kept.
            MachineService offline = new MachineService(null);
            offline.setActiveMachine(router);
            assertEquals(Optional.empty(), offline.machineIdToApply(laser.id()));
            assertEquals(Optional.of(router.id()), offline.machineIdToApply(null));
            machines.close();
        }
    }
}
