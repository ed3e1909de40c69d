/*
 * Drives the CVS Command dialog against the fixture's fresh repository. The first two tests queue
 * an answer for the dialog, run a popup action from plugin.xml on a local project or a remote
 * module, wait for the scheduled jobs, and read the result back with rlog. The third test opens
 * the dialog directly and checks its validation and option parsing. The answer is queued before
 * runAction because the timer it sets only fires from the event loop the dialog runs.
 */
package de.brilavex.cvstools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilavex.cvstools.actions.CustomRepositoryProviderAction;
import de.brilavex.cvstools.dialogs.CVSCommandDialog;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;

public class CVSCommandIT {

    @Rule public final CvsFixture fixture = new CvsFixture();

    @Test public void
    tagOnTheCheckedOutProjectSetsTheTag() throws Exception {
        // The command is tag and its only argument is the tag name T2, typed into the options
        // field.
        answer("tag", "T2");
        CvsFixture.runAction("de.brilavex.cvstools.actions.repositoryProvider", this.fixture.page.showView("org.eclipse.ui.navigator.ProjectExplorer"), this.fixture.project);
        CvsFixture.waitForJobs();

        String log = this.fixture.rlog("module");
        // In the fixture 1.5 is the head of a.txt and 1.3 the head of b.txt, so finding both lines
        // shows that the tag reached every file of the module.
        assertTrue(log, log.contains("\tT2: 1.5\n") && log.contains("\tT2: 1.3\n"));
    }

    @Test public void
    rtagOnTheRemoteModuleSetsTheTag() throws Exception {
        answer("rtag", "R1");
        // Runs the repository-location action on the module's remote folder instead of on the
        // checked-out project.
        CvsFixture.runAction("de.brilavex.cvstools.actions.repositoryLocation", this.fixture.page.showView("org.eclipse.team.ccvs.ui.RepositoriesView"), this.fixture.location.getRemoteFolder("module", null));
        CvsFixture.waitForJobs();

        String log = this.fixture.rlog("module");
        assertTrue(log, log.contains("\tR1: 1.5\n") && log.contains("\tR1: 1.3\n"));
    }

    @Test public void
    theDialogAsksForACommandAndItsArgumentsAndCollectsOnlyMatchedOptions() {
        // The combo is filled with every command name of ALL_LOCAL_COMMANDS.
        CVSCommandDialog dialog = new CVSCommandDialog(
            this.fixture.page.getWorkbenchWindow().getShell(),
            null,
            CustomRepositoryProviderAction.ALL_LOCAL_COMMANDS.keySet().toArray(new String[0])
        );
        // Without blocking, open() returns, so the test can inspect the shell from its own thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            Shell  shell = dialog.getShell();
            Button ok    = CvsFixture.controls(shell, Button.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
            // With no command chosen, the dialog shows CVSCommandDialog_5 and keeps OK disabled.
            assertEquals(Messages.CVSCommandDialog_5, dialog.getErrorMessage());
            assertFalse(ok.isEnabled());

            choose(shell, "tag", "");
            assertEquals(Messages.CVSCommandDialog_6, dialog.getErrorMessage());
            assertFalse(ok.isEnabled());

            // The test expects "-r 1.2" to be one option with its value, T2 the only extra
            // argument, and "-x" to appear in neither list, with no error shown.
            choose(shell, "tag", "-r 1.2 T2 -x");
            assertNull(dialog.getErrorMessage());
            assertTrue(ok.isEnabled());
            assertEquals(1, dialog.getLocalOptions().size());
            // Each collected option is an array holding its whole text followed by its separate
            // parts.
            assertArrayEquals(new String[] { "-r 1.2", "-r", "1.2" }, dialog.getLocalOptions().get(0));
            assertEquals(Collections.singletonList("T2"), dialog.getExtraArguments());
        } finally {
            dialog.close();
        }
    }

    /**
     * Answers the next CVS Command dialog with the command and the options and arguments, and OK.
     */
    private static void
    answer(String command, String options) {
        // If OK is not yet found enabled, press returns false and the step is tried again on the
        // next timer tick.
        CvsFixture.answer(CVSCommandDialog.class, shell -> {
            choose(shell, command, options);
            return CvsFixture.press(shell, "OK");
        });
    }

    private static void
    choose(Shell shell, String command, String options) {
        Combo combo = CvsFixture.controls(shell, Combo.class).get(0);
        // Calling select() raises no Modify event, so the listeners are notified by hand to let
        // the dialog react to the chosen command.
        combo.select(combo.indexOf(command));
        combo.notifyListeners(SWT.Modify, null);
        // The second text field holds the command's options and arguments; the first the global options.
        CvsFixture.controls(shell, StyledText.class).get(1).setText(options);
    }
}
