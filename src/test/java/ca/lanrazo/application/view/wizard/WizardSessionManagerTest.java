/*
 * Checks that wizard sessions saved through WizardSessionManager survive on disk under the user
 * home and read back with their step, data and type. The test points user.home at a temporary
 * directory before each test and restores it after, so each run starts with no sessions. It saves
 * two sessions of one wizard type and one of another, with the older file backdated, then checks
 * which session counts as most recent, how stored values convert to the requested types, and that
 * deleting one session leaves the others.
 */
package ca.lanrazo.application.view.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WizardSessionManagerTest {

    @TempDir
    Path home;
    private String savedHome;

    @BeforeEach
    void useTempHome() {
        savedHome = System.getProperty("user.home");
        // Sessions are written below user.home, so redirecting it keeps them in the per-test
        // temporary directory.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        // Puts the real home back so later tests in the same JVM do not write into a deleted
        // directory.
        System.setProperty("user.home", savedHome);
    }

    @Test
    void savedSessionReadsBackTypedAndMostRecentWins() throws Exception {
        WizardSessionManager manager = new WizardSessionManager();
        assertFalse(manager.hasIncompleteSessions("machine-setup"));
        assertNull(manager.getMostRecentSession("machine-setup"));

        WizardContext older = new WizardContext("machine-setup");
        older.setData("machine.name", "Old");
        manager.save(older);
        // Backdates the older session's file by a minute so the two saves cannot tie on
        // modification time and the later one is the most recent.
        Files.setLastModifiedTime(home.resolve(".lanrazo/wizard-sessions/machine-setup-" + older.getSessionId() + ".json"),
                FileTime.fromMillis(System.currentTimeMillis() - 60_000));

        WizardContext ctx = new WizardContext("machine-setup");
        ctx.setCurrentStepIndex(2);
        ctx.setData("machine.name", "Router");
        ctx.setData("machine.workArea.x", 450);        // whole numbers come back from JSON as Integer
        ctx.setData("machine.minRpm", 8000.0);          // and a fraction-less double as Double
        ctx.setData("machine.spinUpTime", 2.5);
        ctx.setData("machine.mistCoolant", true);
        ctx.setData("material.toolId", null);
        manager.save(ctx);
        // A separate manager and another wizard type: sessions are found on disk rather than in
        // one manager's memory, and are kept apart by type.
        new WizardSessionManager().save(new WizardContext("material-tuning"));

        // Read back through a fresh manager, so nothing comes from the instance that saved it.
        WizardContext back = new WizardSessionManager().getMostRecentSession("machine-setup");
        assertEquals(ctx.getSessionId(), back.getSessionId());
        assertEquals("machine-setup", back.getWizardType());
        assertEquals(2, back.getCurrentStepIndex());
        assertEquals("Router", back.getData("machine.name", String.class));
        // Saved as the int 450 but asked for as Double: getData converts between number types,
        // here giving 450.0.
        assertEquals(450.0, back.getData("machine.workArea.x", Double.class));
        // The reverse case: 8000.0 asked for as Integer gives 8000.
        assertEquals(8000, back.getData("machine.minRpm", Integer.class));
        assertEquals(2.5, back.getData("machine.spinUpTime", Double.class));
        assertEquals(true, back.getData("machine.mistCoolant", Boolean.class, false));
        // A key saved with a null value reads back as null.
        assertNull(back.getData("material.toolId", String.class));
        // A key never saved gives the supplied default, here 300.0.
        assertEquals(300.0, back.getData("machine.workArea.y", Double.class, 300.0));

        // Finishing deletes only the finished session.
        manager.delete(back);
        // With the newer session deleted, the backdated one is now the most recent.
        assertEquals("Old", manager.getMostRecentSession("machine-setup").getData("machine.name", String.class));
        manager.delete(older);
        assertFalse(manager.hasIncompleteSessions("machine-setup"));
        // The material-tuning session saved earlier is untouched by deleting machine-setup
        // sessions.
        assertTrue(manager.hasIncompleteSessions("material-tuning"));
    }
}
