package de.brilavex.cvstools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.internal.ccvs.ui.tags.TagSelectionDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.Rule;
import org.junit.Test;

public class DeleteTagsIT {

    @Rule public final CvsFixture fixture = new CvsFixture();

    @Test public void
    deleteTagRemovesTheVersionTag() throws Exception {
        answerTag("T1");
        CvsFixture.runAction("de.brilavex.cvstools.actions.deleteTag", this.projectExplorer(), this.fixture.project);
        CvsFixture.waitForJobs();

        String log = this.fixture.rlog("module");
        // Only T1 may go; the branch B1 has to survive.
        assertFalse(log, log.contains("\tT1: "));
        assertTrue(log, log.contains("\tB1: "));
    }

    @Test public void
    deleteBranchRemovesTheBranchNameAndItsRevisionsOnlyWhenConfirmed() throws Exception {
        // On this first run the confirmation is refused with No, and the test expects nothing to
        // be deleted.
        CvsFixture.answer(MessageDialog.class, shell -> CvsFixture.press(shell, "No"));
        CvsFixture.runAction("de.brilavex.cvstools.actions.deleteBranchLocal", this.projectExplorer(), this.fixture.project);
        CvsFixture.waitForJobs();
        String log = this.fixture.rlog("module");
        assertTrue(log, log.contains("\tB1: 1.3.0.2\n") && log.contains("revision 1.3.2.1\n"));

        CvsFixture.answer(MessageDialog.class, shell -> CvsFixture.press(shell, "Yes"));
        answerTag("B1");
        CvsFixture.runAction("de.brilavex.cvstools.actions.deleteBranchLocal", this.projectExplorer(), this.fixture.project);
        CvsFixture.waitForJobs();
        log = this.fixture.rlog("module");
        assertFalse(log, log.contains("\tB1: ") || log.contains("revision 1.3.2.1\n"));
        // T1 marks the branch point and must stay after the branch is removed.
        assertTrue(log, log.contains("\tT1: 1.3\n"));
    }

    @Test public void
    deleteTagInRepositoryRemovesTheTagFromTheRemoteModule() throws Exception {
        answerTag("T1");
        CvsFixture.runAction(
            "de.brilavex.cvstools.actions.deleteTagInRepository",
            this.fixture.page.showView("org.eclipse.team.ccvs.ui.RepositoriesView"),
            this.fixture.location.getRemoteFolder("module", null)
        );
        CvsFixture.waitForJobs();

        String log = this.fixture.rlog("module");
        assertFalse(log, log.contains("\tT1: "));
    }

    private IWorkbenchPart
    projectExplorer() throws Exception { return this.fixture.page.showView("org.eclipse.ui.navigator.ProjectExplorer"); }

    /**
     * Answers the next tag selection dialog: refreshes the tags from the repository, filters them by the
     * name, and selects the one tag that matches.
     */
    private static void
    answerTag(String name) {
        // A one-element array, because the lambda may only capture effectively final locals but
        // must remember across timer ticks that Refresh Tags was pressed.
        boolean[] refreshed = { false };
        CvsFixture.answer(TagSelectionDialog.class, shell -> {
            if (!refreshed[0]) {
                // Returning false defers the filtering to a later tick, after the refreshed tags
                // have been loaded.
                refreshed[0] = CvsFixture.press(shell, "Refresh Tags");
                return false;
            }
            Text  filter = CvsFixture.controls(shell, Text.class).get(0);
            Table tags   = CvsFixture.controls(shell, Table.class).get(0);
            // The text is set only when it differs, so filtering is not retriggered on every tick.
            if (!filter.getText().equals(name)) filter.setText(name);
            // Keeps retrying on later ticks until the filter leaves exactly one tag.
            if (tags.getItemCount() != 1) return false;
            tags.select(0);
            // Calling select() sends no event, so Selection is raised by hand for the dialog to
            // take the tag.
            tags.notifyListeners(SWT.Selection, null);
            return CvsFixture.press(shell, "OK");
        });
    }
}
