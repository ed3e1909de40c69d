package de.brilavex.cvstools.actions;

import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.operations.DeleteRevisionsOperation;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.internal.ccvs.ui.actions.CVSAction;
import org.eclipse.team.ui.history.IHistoryView;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action allows to delete CVS file versions (but, of course, not the files themselves). The respective operation
 * class is {@link DeleteRevisionsOperation}.
 */
public
class DeleteRevisionsAction extends CVSAction {

    public DeleteRevisionsAction() {
    }

    /**
     * Always enabled, whatever the selection.
     */
    @Override
    public boolean
    isEnabled() { return true; }

    protected void
    execute(IAction action) throws InvocationTargetException, InterruptedException {

        // Ask for confirmation.
        if (!MessageDialog.openQuestion(this.getShell(), Messages.DeleteRevisionAction_0, Messages.DeleteRevisionAction_1)) {
            return;
        }

        // Reached only after the user confirmed. The operation works on the selected remote
        // resources.
        new DeleteRevisionsOperation(this.getTargetPart(), this.getSelectedRemoteResources()).run();

        IWorkbenchPart targetPart = this.getTargetPart();
        // The history page is refreshed only when the action was invoked from a history view, so
        // that the page reflects the deletion.
        if (targetPart instanceof IHistoryView) {
            ((IHistoryView) targetPart).getHistoryPage().refresh();
        }
    }
}
