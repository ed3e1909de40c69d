/*
 * Turns the inherited workspace tagging operation into tag deletion. It adds the -d local option
 * and then delegates to the inherited execute with the same provider, resources, recursion flag
 * and monitor.
 */
package de.brilavex.cvstools.operations;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSTeamProvider;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.ui.operations.TagOperation;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A {@link TagOperation} that deletes the tag instead of setting it.
 */
public
class DeleteTagOperation extends TagOperation {

	public static final Command.LocalOption
	DELETE_TAG = new Command.LocalOption("-d", null) { }; //$NON-NLS-1$

	public
	DeleteTagOperation(IWorkbenchPart part, ResourceMapping[] mappers) {
		super(part, mappers);
	}

	@Override protected void
	execute(
		CVSTeamProvider  provider,
		IResource[]      resources,
		boolean          recurse,
		IProgressMonitor monitor
	) throws CVSException,InterruptedException {
		// The option is added on every call before delegating, so the inherited command is built
		// with -d among its local options.
		this.addLocalOption(DELETE_TAG);

		super.execute(provider, resources, recurse, monitor);
	}
}
