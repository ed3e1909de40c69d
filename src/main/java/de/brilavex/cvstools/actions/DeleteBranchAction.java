/*
 * Deletes a branch tag from the selected workspace resources, reusing the inherited tag action
 * flow. execute first asks the user for confirmation, and configureOperation creates a
 * DeleteBranchOperation, lets the user pick a branch and the recursion in a TagSelectionDialog,
 * and returns the configured operation, or null on cancel.
 */
package de.brilavex.cvstools.actions;

import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.operations.DeleteBranchOperation;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.internal.ccvs.ui.actions.TagAction;
import org.eclipse.team.internal.ccvs.ui.operations.ITagOperation;
import org.eclipse.team.internal.ccvs.ui.tags.TagSelectionDialog;

public
class DeleteBranchAction extends TagAction {

    @Override protected ITagOperation
    createTagOperation() {
        // The operation is built from the current target part and the CVS resource mappings of the
        // selection.
        return new DeleteBranchOperation(this.getTargetPart(), this.getCVSResourceMappings());
    }

    @Override public String
    getId() {
        return "de.brilavex.cvstools.actions.deleteBranchLocal";
    }

    @Override
    public void
    execute(IAction action) throws InvocationTargetException, InterruptedException {

        // Ask for confirmation.
        if (!MessageDialog.openQuestion(this.getShell(), Messages.DeleteBranchAction_2, Messages.DeleteBranchAction_3)) return;

        super.execute(action);
    }

    @Override
    protected ITagOperation
    configureOperation() {
        ITagOperation operation = this.createTagOperation();

        // The tag list offers only branches, since this operation deletes a branch.
        TagSelectionDialog dialog = new TagSelectionDialog(
            this.getShell(),
            operation.getTagSource(),
            Messages.DeleteBranchAction_0,
            Messages.DeleteBranchAction_1,
            TagSelectionDialog.INCLUDE_BRANCHES,
            true,
            null
        );
        // Null tells the caller that the user cancelled, so no operation runs.
        if (dialog.open() != IDialogConstants.OK_ID) return null;

        operation.setTag(dialog.getResult());
        // Recursion is kept unless the user cleared it in the dialog.
        if (!dialog.getRecursive()) operation.doNotRecurse();
        return operation;
    }
}
