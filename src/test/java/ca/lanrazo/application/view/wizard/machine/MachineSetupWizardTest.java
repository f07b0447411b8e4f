/*
 * Drives the machine setup wizard on the FX thread the way a user does and checks the machine it
 * writes to a library served by an embedded backend. The backend, the machine service and the
 * redirected user home are created once for the class and shared by every test, so the helpers at
 * the end find controls by their form label or check box text, fire dialog buttons by their
 * ButtonData and swap the DialogService for a proxy. Because saved sessions share one home
 * directory, each test finishes with no incomplete sessions left and asserts that, so test order
 * does not matter. The tests cover a full run with validation, saving and resuming a session with
 * speed control off, and discarding a resumed session.
 */
package ca.lanrazo.application.view.wizard.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.ui.DialogService;
import ca.lanrazo.application.view.wizard.WizardContext;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Machine > Machine Setup...: the wizard's steps on the FX thread, against an embedded backend. */
class MachineSetupWizardTest {

    @TempDir
    static Path home;
    private static String savedHome;
    private static CamBackend backend;
    private static MachineService machineService;

    @BeforeAll
    static void start() {
        // Wizard sessions live under ~/.lanrazo; keep them out of the real home.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The embedded backend keeps its data in the same temporary home, so the library starts
        // empty for this class.
        backend = FxTestThread.embeddedBackend(home);
        machineService = new MachineService(backend.library());
    }

    @AfterAll
    static void stop() {
        // Closed before the backend it was built on.
        machineService.close();
        backend.close();
        System.setProperty("user.home", savedHome);
    }

    @Test
    void enteredValuesBecomeALibraryMachine() throws Exception {
        List<String> warnings = new ArrayList<>();
        MachineDto result = FxTestThread.call(() -> {
            MachineSetupWizard wizard = new MachineSetupWizard(null, machineService);
            // Any dialog other than a warning fails the test, so an unexpected confirmation shows
            // up at once.
            wizard.setDialogService(recordingWarnings(warnings));
            wizard.show();

            // The name is required: Next stays on the first step and says why.
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            assertEquals("Step 1 of 5", stepIndicator(wizard));
            assertEquals(List.of("- Machine name is required"), warnings);

            ((TextField) control(wizard, "Machine name:")).setText("  Shop Router ");
            // The name was typed with spaces around it; the stored machine name is checked further
            // down as "Shop Router", so it is trimmed.
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);

            assertEquals("Step 2 of 5", stepIndicator(wizard));
            type(wizard, "X travel (mm):", "450");
            type(wizard, "Y travel (mm):", "600");
            type(wizard, "Z travel (mm):", "90");
            // The rapid field ends up as the machine's maxFeedRate.
            type(wizard, "Max rapid (mm/min):", "8000");
            type(wizard, "Max cutting (mm/min):", "2500");
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);

            type(wizard, "Min RPM:", "8000");
            type(wizard, "Max RPM:", "24000");
            type(wizard, "Spin-up time (sec):", "3.5");
            checkBox(wizard, "Supports tool change (M6)").setSelected(true);
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);

            checkBox(wizard, "Mist coolant (M7)").setSelected(true);
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);

            assertEquals("Step 5 of 5", stepIndicator(wizard));
            // The last step shows its summary in a TextArea.
            String summary = ((TextArea) wizard.getDialogPane().lookup(".text-area")).getText();
            assertTrue(summary.contains("Name: Shop Router"), summary);
            assertTrue(summary.contains("RPM Range: 8000 - 24000"), summary);
            assertTrue(summary.contains("Mist (M7): Enabled"), summary);
            // On the last step the forward button reads Finish and saves instead of moving on.
            assertEquals("Finish", button(wizard, ButtonBar.ButtonData.NEXT_FORWARD).getText());
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);

            assertFalse(wizard.isShowing());
            return wizard.getResult();
        });
        // Only the warning from the empty name was shown during the whole run.
        assertEquals(1, warnings.size());

        MachineDto m = machineService.listMachines().stream()
                .filter(x -> x.id().equals(result.id())).findFirst().orElseThrow();
        assertEquals("Shop Router", m.name());
        assertEquals(450.0, m.workArea().x());
        assertEquals(600.0, m.workArea().y());
        assertEquals(90.0, m.workArea().z());
        assertEquals(8000.0, m.maxFeedRate());
        assertEquals(2500.0, m.maxCuttingRate());
        // Speed control was never touched, so its check box starts selected; the next test has to
        // clear it.
        assertTrue(m.spindleControl());
        assertEquals(8000, m.minRpm());
        assertEquals(24000, m.maxRpm());
        assertEquals(3.5, m.spinUpTime());
        assertTrue(m.supportsToolChange());
        // Only the mist check box was selected, so mist coolant is set and air coolant stays null.
        assertNotNull(m.mistCoolant());
        assertNull(m.airCoolant());
        // Finishing deletes the session, so nothing is left to resume.
        assertFalse(MachineSetupWizard.hasIncompleteSessions());
    }

    @Test
    void savedSessionResumesWhereItStoppedAndFinishes() throws Exception {
        List<String> warnings = new ArrayList<>();
        FxTestThread.call(() -> {
            MachineSetupWizard wizard = new MachineSetupWizard(null, machineService);
            wizard.setDialogService(recordingWarnings(warnings));
            wizard.show();
            ((TextField) control(wizard, "Machine name:")).setText("Resumed Mill");
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            // A value with a fraction is kept as typed and saved as 1234.5.
            type(wizard, "X travel (mm):", "1234.5");
            // Beyond the range: the spinner keeps it in bounds.
            type(wizard, "Z travel (mm):", "99999");
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);

            // With speed control on, the range must be a real one.
            type(wizard, "Min RPM:", "30000");
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            assertEquals("Step 3 of 5", stepIndicator(wizard));
            assertEquals(List.of("- Max RPM must exceed min RPM"), warnings);

            // Speed control off: the range no longer applies and the wizard saves as it stands.
            checkBox(wizard, "VFD control (spindle speed set by G-code)").setSelected(false);
            assertTrue(control(wizard, "Min RPM:").isDisabled());
            // The LEFT button closes the wizard without finishing, and the session stays saved for
            // resuming.
            press(wizard, ButtonBar.ButtonData.LEFT);
            assertFalse(wizard.isShowing());
            return null;
        });
        assertTrue(MachineSetupWizard.hasIncompleteSessions());

        MachineDto result = FxTestThread.call(() -> {
            WizardContext saved = MachineSetupWizard.getMostRecentSession();
            // Passing the saved context resumes it instead of starting a new session.
            MachineSetupWizard wizard = new MachineSetupWizard(null, machineService, saved);
            wizard.show();
            assertEquals("Step 3 of 5", stepIndicator(wizard));
            assertFalse(checkBox(wizard, "VFD control (spindle speed set by G-code)").isSelected());
            // The disabled min RPM still holds the 30000 that was typed.
            assertEquals(30000, ((Spinner<?>) control(wizard, "Min RPM:")).getValue());

            // One step back shows that step 2's values were restored too.
            press(wizard, ButtonBar.ButtonData.BACK_PREVIOUS);
            assertEquals(1234.5, ((Spinner<?>) control(wizard, "X travel (mm):")).getValue());
            // Three Nexts take the wizard from step 2 to step 5, the summary.
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            String summary = ((TextArea) wizard.getDialogPane().lookup(".text-area")).getText();
            assertTrue(summary.contains("VFD Control: No"), summary);
            assertFalse(summary.contains("RPM Range"), summary);
            press(wizard, ButtonBar.ButtonData.NEXT_FORWARD);
            return wizard.getResult();
        });

        MachineDto m = machineService.findMachine(result.id());
        assertEquals("Resumed Mill", m.name());
        assertEquals(1234.5, m.workArea().x());
        assertEquals(1000.0, m.workArea().z());
        assertFalse(m.spindleControl());
        // With speed control off, min and max RPM are saved as 0 even though 30000 was entered.
        assertEquals(0, m.minRpm());
        assertEquals(0, m.maxRpm());
        assertFalse(MachineSetupWizard.hasIncompleteSessions());
    }

    @Test
    void discardingAResumedSessionRemovesIt() throws Exception {
        FxTestThread.run(() -> {
            MachineSetupWizard wizard = new MachineSetupWizard(null, machineService);
            wizard.show();
            ((TextField) control(wizard, "Machine name:")).setText("Dropped Mill");
            // Saves and closes before any validation; no DialogService is set, and none is needed
            // here.
            press(wizard, ButtonBar.ButtonData.LEFT);
        });
        assertTrue(MachineSetupWizard.hasIncompleteSessions());

        FxTestThread.run(() -> {
            MachineSetupWizard wizard =
                    new MachineSetupWizard(null, machineService, MachineSetupWizard.getMostRecentSession());
            wizard.setDialogService((DialogService) Proxy.newProxyInstance(DialogService.class.getClassLoader(),
                    new Class<?>[] {DialogService.class}, (proxy, method, args) -> {
                        // Cancel must ask only for the cancel confirmation; the proxy answers
                        // DISCARD.
                        assertEquals("showWizardCancelConfirmation", method.getName());
                        return DialogService.WizardCancelChoice.DISCARD;
                    }));
            wizard.show();
            press(wizard, ButtonBar.ButtonData.CANCEL_CLOSE);
            assertFalse(wizard.isShowing());
        });
        // Discarding removes the resumed session from disk.
        assertFalse(MachineSetupWizard.hasIncompleteSessions());
    }

    // --- driving the dialog the way a user does ------------------------------------------------

    private static Button button(Dialog<?> dialog, ButtonBar.ButtonData data) {
        // Finds the button by its ButtonData rather than by text, which changes to Finish on the
        // last step; throws AssertionError if the dialog has none.
        for (ButtonType type : dialog.getDialogPane().getButtonTypes()) {
            if (type.getButtonData() == data) {
                return (Button) dialog.getDialogPane().lookupButton(type);
            }
        }
        throw new AssertionError("no button " + data);
    }

    private static void press(Dialog<?> dialog, ButtonBar.ButtonData data) {
        button(dialog, data).fire();
        // Applies CSS after the press so the next lookup finds the nodes of the step now showing,
        // with styles and skins in place.
        dialog.getDialogPane().applyCss();
    }

    private static String stepIndicator(Dialog<?> dialog) {
        // The first label whose text starts with "Step " is the step indicator, for example "Step
        // 3 of 5".
        return dialog.getDialogPane().lookupAll(".label").stream()
                .map(n -> ((Label) n).getText())
                .filter(t -> t != null && t.startsWith("Step "))
                .findFirst().orElseThrow();
    }

    /** The control on the row of the form label {@code label}. */
    private static Node control(Dialog<?> dialog, String label) {
        // Matches the label's exact text, then takes the node in column 1 of the same GridPane row
        // as that label.
        Node labelNode = dialog.getDialogPane().lookupAll(".label").stream()
                .filter(n -> n instanceof Label l && label.equals(l.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no field " + label));
        GridPane form = (GridPane) labelNode.getParent();
        Integer row = GridPane.getRowIndex(labelNode);
        return form.getChildren().stream()
                .filter(n -> row.equals(GridPane.getRowIndex(n)) && Integer.valueOf(1).equals(GridPane.getColumnIndex(n)))
                .findFirst().orElseThrow();
    }

    /** Types into a spinner's editor and commits, as Enter or leaving the field does. */
    private static void type(Dialog<?> dialog, String label, String text) {
        // The text is set on the editor and then committed, so it is parsed and kept within the
        // spinner's range, as when 99999 becomes 1000.
        Spinner<?> spinner = (Spinner<?>) control(dialog, label);
        spinner.getEditor().setText(text);
        spinner.commitValue();
    }

    private static CheckBox checkBox(Dialog<?> dialog, String text) {
        // Matches the check box by its exact text among nodes with the check-box style class.
        return (CheckBox) dialog.getDialogPane().lookupAll(".check-box").stream()
                .filter(n -> text.equals(((CheckBox) n).getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no check box " + text));
    }

    /** A DialogService that records the warning texts WizardDialog shows. */
    private static DialogService recordingWarnings(List<String> warnings) {
        // Only showWarning is answered; its third argument is recorded as the warning text, and
        // any other method throws AssertionError.
        return (DialogService) Proxy.newProxyInstance(DialogService.class.getClassLoader(),
                new Class<?>[] {DialogService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showWarning")) {
                        warnings.add((String) args[2]);
                        return null;
                    }
                    throw new AssertionError("unexpected dialog: " + method.getName());
                });
    }
}
