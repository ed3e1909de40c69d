/*
 * Deletes a tag in the repository. It adds the -d and -a local options to a repository tag
 * operation and then runs that operation as usual.
 */
package de.brilavex.cvstools.operations;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.ui.operations.TagInRepositoryOperation;
import org.eclipse.ui.IWorkbenchPart;

public
class DeleteTagInRepositoryOperation extends TagInRepositoryOperation {

	public static final Command.LocalOption
	DELETE_TAG = new Command.LocalOption("-d", null) { }; //$NON-NLS-1$

	public static final Command.LocalOption
	CLEAR_TAG_FROM_REMOVED_FILES = new Command.LocalOption("-a", null) { }; //$NON-NLS-1$

	public
	DeleteTagInRepositoryOperation(IWorkbenchPart part, ICVSRemoteResource[] remoteResources) {
		super(part, remoteResources);
	}

	/**
	 * Each call adds both options before delegating, so the inherited tagging runs with them in
	 * place.
	 */
	@Override public void
	execute(IProgressMonitor monitor) throws CVSException,InterruptedException {
		this.addLocalOption(DELETE_TAG);
		this.addLocalOption(CLEAR_TAG_FROM_REMOVED_FILES);

		super.execute(monitor);
	}
}
