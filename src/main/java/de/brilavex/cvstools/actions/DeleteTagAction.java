/*
 * Deletes a version tag from the selected workspace resources through the inherited tag action
 * flow. configureOperation creates a DeleteTagOperation from the selection's resource mappings,
 * lets the user choose a version tag and the recursion, and returns the configured operation or
 * null on cancel. No confirmation is asked before the dialog.
 */
package de.brilavex.cvstools.actions;

import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.operations.DeleteTagOperation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.team.internal.ccvs.ui.actions.TagAction;
import org.eclipse.team.internal.ccvs.ui.operations.ITagOperation;
import org.eclipse.team.internal.ccvs.ui.tags.TagSelectionDialog;

public
class DeleteTagAction extends TagAction {

    @Override protected ITagOperation
    createTagOperation() {
        return new DeleteTagOperation(this.getTargetPart(), this.getCVSResourceMappings());
    }

    @Override public String
    getId() {
        return "de.brilavex.cvstools.actions.deleteTag";
    }

    @Override
    protected ITagOperation
    configureOperation() {
        ITagOperation operation = this.createTagOperation();

        // Only version tags are listed, so the user cannot pick a branch here.
        TagSelectionDialog dialog = new TagSelectionDialog(
            this.getShell(),
            operation.getTagSource(),
            Messages.DeleteTagAction_0,
            Messages.DeleteTagAction_1,
            TagSelectionDialog.INCLUDE_VERSIONS,
            true,
            null
        );
        // On cancel null is returned, and nothing is deleted.
        if (dialog.open() != IDialogConstants.OK_ID) return null;

        operation.setTag(dialog.getResult());
        // Without this call the deletion also covers the contents of the selected folders.
        if (!dialog.getRecursive()) operation.doNotRecurse();
        return operation;
    }
}
