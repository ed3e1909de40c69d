/*
 * Deletes revision 1.4 of a.txt through the history view's popup action and checks with rlog that
 * only that revision is gone.
 */
package de.brilavex.cvstools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.history.IFileHistoryProvider;
import org.eclipse.team.core.history.IFileRevision;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.team.ui.history.IHistoryView;
import org.junit.Rule;
import org.junit.Test;

public class DeleteRevisionsIT {

    @Rule public final CvsFixture fixture = new CvsFixture();

    @Test public void
    deleteRevisionsRemovesTheSelectedRevisionFromTheRepository() throws Exception {
        IFile         file     = this.fixture.project.getFile("a.txt");
        IFileRevision revision = RepositoryProvider.getProvider(this.fixture.project).getFileHistoryProvider()
            .getFileHistoryFor(file, IFileHistoryProvider.NONE, new NullProgressMonitor())
            .getFileRevision("1.4");
        // The action runs on the history view, so the view is first opened on a.txt.
        TeamUI.showHistoryFor(this.fixture.page, file, null);

        // No waitForJobs follows, because the delete operation runs in the caller's thread rather
        // than as a job.
        CvsFixture.answer(MessageDialog.class, shell -> CvsFixture.press(shell, "Yes"));
        CvsFixture.runAction("de.brilavex.cvstools.actions.deleteRevisions", this.fixture.page.findView(IHistoryView.VIEW_ID), revision);

        String log = this.fixture.rlog("module/a.txt");
        assertFalse(log, log.contains("revision 1.4\n"));
        // The neighbouring revisions 1.3 and 1.5 must remain.
        assertTrue(log, log.contains("revision 1.5\n") && log.contains("revision 1.3\n"));
    }
}
