package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.service.MachineService;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Machines editor behind the Machines tab: lists the machine catalog and creates, saves, duplicates
 * and deletes machines. Background calls use the background executor and results return on the fx
 * thread; {@link #machines()} is a pure catalog read.
 *
 * <p>Stateless with no widget reads; the selection and form draft live in the view. The view
 * subscribes via {@link #setOnMachinesChanged} to refresh when the machines change.
 */
public class MachineEditorController {

  private final MachineService service;
  private final Executor background;
  private final Executor fx;

  /**
   * This starts as a no-op, so errors are dropped until setOnError is called. The field is read
   * when the error is delivered, so the latest handler wins.
   */
  private Consumer<Throwable> onError = t -> {};
  private Runnable machinesListener;

  public MachineEditorController(MachineService service, Executor background, Executor fx) {
    this.service = service;
    this.background = background;
    this.fx = fx;
  }

  public void setOnError(Consumer<Throwable> onError) {
    // Passing null restores the no-op handler, so run never has to null-check it.
    this.onError = onError == null ? t -> {} : onError;
  }

  /** Registers {@code callback} (on the fx thread) for machines created/updated/deleted anywhere. */
  public void setOnMachinesChanged(Runnable callback) {
    // Only one listener is registered at a time, and a second call replaces the first.
    if (machinesListener != null) {
      service.removeMachinesChangedListener(machinesListener);
    }
    // The wrapping lambda is stored because removal needs this exact instance. A newly built
    // lambda would not match it.
    machinesListener = () -> fx.execute(callback);
    service.addMachinesChangedListener(machinesListener);
  }

  /** Deregisters the machines listener; call when the view is discarded. */
  public void dispose() {
    // Repeated calls do nothing once the listener is cleared.
    if (machinesListener != null) {
      service.removeMachinesChangedListener(machinesListener);
      machinesListener = null;
    }
  }

  /** The machine catalog; a pure read with no handle concern. */
  public List<MachineDto> machines() {
    return service.listMachines();
  }

  /** Creates a default machine and passes the result to {@code onCreated}. */
  public void createMachine(Consumer<MachineDto> onCreated) {
    run(
        () -> service.createMachine(MachineForms.toWriteDto(MachineForms.defaultMachine("New Machine"))),
        onCreated);
  }

  /** Saves {@code form} as the machine {@code id} and passes the result to {@code onSaved}. */
  public void saveMachine(String id, MachineFormData form, Consumer<MachineDto> onSaved) {
    run(() -> service.updateMachine(id, MachineForms.toWriteDto(form)), onSaved);
  }

  /** Duplicates {@code source} as a new machine (name + " (Copy)") and passes it to {@code onCreated}. */
  public void duplicateMachine(MachineDto source, Consumer<MachineDto> onCreated) {
    run(
        () -> {
          // The source is converted on the background thread, so a conversion failure reaches
          // onError. The copy keeps every field except the name, so copying "Mill (Copy)" gives
          // "Mill (Copy) (Copy)".
          MachineFormData f = MachineForms.fromDto(source);
          MachineFormData copy =
              new MachineFormData(
                  f.name() + " (Copy)",
                  f.minRpm(),
                  f.maxRpm(),
                  f.maxFeedRate(),
                  f.maxCuttingRate(),
                  f.workAreaX(),
                  f.workAreaY(),
                  f.workAreaZ(),
                  f.spindleControl(),
                  f.spinUpTime(),
                  f.mistCoolant(),
                  f.airCoolant(),
                  f.supportsToolChange(),
                  f.supportsSpindle(),
                  f.supportsLaser(),
                  f.gcodeDialect(),
                  f.xAcceleration(),
                  f.yAcceleration(),
                  f.zAcceleration(),
                  f.laserScanOffsetMm());
          return service.createMachine(MachineForms.toWriteDto(copy));
        },
        onCreated);
  }

  /** Deletes the machine {@code id}, then calls {@code onDeleted}. */
  public void deleteMachine(String id, Runnable onDeleted) {
    run(
        () -> {
          service.deleteMachine(id, true);
          // Delete has no result, so onDeleted is wrapped to ignore the null.
          return null;
        },
        ignored -> onDeleted.run());
  }

  private <T> void run(Supplier<T> work, Consumer<T> onSuccess) {
    background.execute(
        () -> {
          try {
            // Only RuntimeException is routed to onError. An Error ends the background task, and
            // neither callback runs.
            T result = work.get();
            fx.execute(() -> onSuccess.accept(result));
          } catch (RuntimeException e) {
            fx.execute(() -> onError.accept(e));
          }
        });
  }
}
