package ca.lanrazo.application.service;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.LibraryListener;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for the machine library and the active machine.
 * <p>
 * Machine CRUD goes through {@link Library}; the active machine is kept here, on the client side
 * (the caller persists it as the default machine). Without a backend the library is
 * {@code null}: the list is empty, lookups return {@code null}, listeners can still be
 * registered, and only the mutators throw.
 */
public class MachineService {

    private final Library library;
    private final LibraryListener libraryListener;
    /** Machines-changed listeners; run on the library's event thread, callers marshal to FX. */
    private final List<Runnable> machinesChangedListeners = new CopyOnWriteArrayList<>();

    private volatile MachineDto activeMachine;
    private Runnable onActiveMachineChanged;

    public MachineService(Library library) {
        this.library = library;
        this.libraryListener = new LibraryListener() {
            @Override
            public void onMachinesChanged(List<MachineDto> machines) {
                refreshActiveMachine(machines);
                for (Runnable listener : machinesChangedListeners) {
                    listener.run();
                }
            }
        };
        if (library != null) {
            library.addListener(libraryListener);
        }
    }

    /** Detach from the library. Call when tearing down. */
    public void close() {
        if (library != null) {
            library.removeListener(libraryListener);
        }
    }

    // === Machine library ===

    /** All machines in the library; empty without a backend. */
    public List<MachineDto> listMachines() {
        return library == null ? List.of() : library.state().machines();
    }

    /** The machine with {@code id}, or {@code null} when absent (or without a backend). */
    public MachineDto findMachine(String id) {
        if (id == null || library == null) return null;
        return library.state().machine(id).orElse(null);
    }

    public MachineDto createMachine(MachineWriteDto write) {
        return requireLibrary().createMachine(write);
    }

    public MachineDto updateMachine(String id, MachineWriteDto write) {
        return requireLibrary().updateMachine(id, write);
    }

    /** Deletes a machine; {@code force} deletes it even when projects still refer to it. */
    public void deleteMachine(String id, boolean force) {
        requireLibrary().deleteMachine(id, force);
    }

    // === Active machine ===

    /** The active machine, or {@code null} when none is chosen. */
    public MachineDto getActiveMachine() {
        return activeMachine;
    }

    /** Makes {@code machine} (may be {@code null}) the active machine and runs the changed callback. */
    public void setActiveMachine(MachineDto machine) {
        this.activeMachine = machine;
        if (onActiveMachineChanged != null) {
            onActiveMachineChanged.run();
        }
    }

    /** Single callback, run on the caller's thread after every {@link #setActiveMachine}. */
    public void setOnActiveMachineChanged(Runnable callback) {
        this.onActiveMachineChanged = callback;
    }

    public void addMachinesChangedListener(Runnable listener) {
        machinesChangedListeners.add(listener);
    }

    /** Removes {@code listener} by identity. */
    public void removeMachinesChangedListener(Runnable listener) {
        machinesChangedListeners.remove(listener);
    }

    /**
     * The machine id a project should be given, if any: the active machine's id when the
     * project has no machine, or one the library no longer holds. A project whose machine is in
     * the library keeps it; with no active machine nothing is applied.
     */
    public Optional<String> machineIdToApply(String projectMachineId) {
        MachineDto active = activeMachine;
        if (active == null || active.id() == null) {
            return Optional.empty();
        }
        // Without a library the project's machine can't be checked, so it is kept.
        if (projectMachineId != null && !projectMachineId.isBlank()
                && (library == null || findMachine(projectMachineId) != null)) {
            return Optional.empty();
        }
        return Optional.of(active.id());
    }

    /**
     * Keeps the active machine in step with the library: an edited machine replaces the stored
     * copy, a deleted one is no longer active. The changed callback is not run here because the
     * event arrives off the FX thread; the machines-changed listeners that follow re-read it.
     */
    private void refreshActiveMachine(List<MachineDto> machines) {
        MachineDto active = activeMachine;
        if (active == null) return;
        activeMachine = machines.stream()
                .filter(m -> m.id().equals(active.id()))
                .findFirst()
                .orElse(null);
    }

    private Library requireLibrary() {
        if (library == null) {
            throw new IllegalStateException("No backend: the machine library is unavailable");
        }
        return library;
    }
}
