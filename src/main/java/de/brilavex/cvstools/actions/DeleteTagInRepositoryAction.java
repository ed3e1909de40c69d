/*
 * Deletes a version tag directly from the selected remote repository resources. configureOperation
 * builds a DeleteTagInRepositoryOperation for the selection, returns null when it has nothing to
 * work on, and otherwise has the user pick a version tag and the recursion before returning the
 * configured operation.
 */
package de.brilavex.cvstools.actions;

import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.operations.DeleteTagInRepositoryOperation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.team.internal.ccvs.ui.actions.TagInRepositoryAction;
import org.eclipse.team.internal.ccvs.ui.operations.ITagOperation;
import org.eclipse.team.internal.ccvs.ui.tags.TagSelectionDialog;

public
class DeleteTagInRepositoryAction extends TagInRepositoryAction {

    protected ITagOperation
    createTagOperation() {
        return new DeleteTagInRepositoryOperation(this.getTargetPart(), this.getSelectedRemoteResources());
    }

    protected ITagOperation
    configureOperation() {
        ITagOperation operation = this.createTagOperation();
        // With no usable remote resources selected, the method returns null before any dialog is
        // shown.
        if (operation.isEmpty()) return null;

        TagSelectionDialog dialog = new TagSelectionDialog(
            this.getShell(),
            operation.getTagSource(),
            Messages.DeleteTagInRepositoryAction_0,
            Messages.DeleteTagInRepositoryAction_1,
            TagSelectionDialog.INCLUDE_VERSIONS,
            true,
            null
        );
        // Cancelling the tag dialog also yields null, so no tag is deleted.
        if (dialog.open() != IDialogConstants.OK_ID) return null;

        operation.setTag(dialog.getResult());

        // Recursion is kept unless the user cleared it in the dialog.
        if (!dialog.getRecursive()) operation.doNotRecurse();

        return operation;
    }

    public String
    getId() {
        // Identifies this action apart from the local delete-tag action, whose id ends in
        // deleteTag.
        return "de.brilavex.cvstools.actions.deleteTagInRepository";
    }
}
