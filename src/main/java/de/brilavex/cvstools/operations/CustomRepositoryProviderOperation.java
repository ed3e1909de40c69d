/*
 * Runs one caller-supplied CVS command, with caller-supplied global and local options, on
 * workspace resources shared through a CVS team provider. Execute turns the resources into paths
 * relative to the provider's local root and fails if any resource lies outside that root. It then
 * opens a session on the provider's remote location and that root, runs the command and closes the
 * session in a finally block. Global options bypass the session's filtering, and quiet turns off
 * the session's console output.
 */
package de.brilavex.cvstools.operations;

import de.brilavex.cvstools.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSTeamProvider;
import org.eclipse.team.internal.ccvs.core.ICVSFolder;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.ui.operations.RepositoryProviderOperation;
import org.eclipse.ui.IWorkbenchPart;

public
class CustomRepositoryProviderOperation extends RepositoryProviderOperation {
	private final List<Command.GlobalOption> globalOptions;
	private final Command                    command;
	private final List<Command.LocalOption>  localOptions;
	private final List<String>               extraArguments;
	private final boolean                    quiet;

	public
	CustomRepositoryProviderOperation(
		IWorkbenchPart             part,
		List<Command.GlobalOption> globalOptions,
		Command                    command,
		List<Command.LocalOption>  localOptions,
		List<String>               extraArguments,
		IResource[]                resources,
		boolean                    quiet
	) {
		super(part, resources);
		this.localOptions   = localOptions;
		this.command        = command;
		this.globalOptions  = globalOptions;
		this.extraArguments = extraArguments;
		this.quiet          = quiet;
	}

	@Override protected void
	execute(
		CVSTeamProvider  provider,
		IResource[]      resources,
		boolean          recurse,
		IProgressMonitor monitor
	) throws CVSException, InterruptedException {
		// The same root serves for the relative paths and as the session's local root, so each
		// path the command receives resolves against the folder it was computed from.
		ICVSFolder localRoot     = provider.getCVSWorkspaceRoot().getLocalRoot();

		// Compile the CVS command arguments.
		List<String> arguments = new ArrayList<String>();
		arguments.addAll(this.extraArguments);
		for (IResource resource : resources) {
			ICVSResource cvsResource = CVSWorkspaceRoot.getCVSResourceFor(resource);
			// A null result means the resource is not below the local root. Otherwise the path
			// from the root is appended after the extra arguments.
			String       relativePath = cvsResource.getRelativePath(localRoot);

			// If this resource is not a child of the local root then we need to abort
			if (relativePath == null) {
				// The exception is thrown before any session is opened, so a single resource
				// outside the root aborts the whole command and no connection is made.
				throw new CVSException(MessageFormat.format(
					Messages.CustomRepositoryProviderOperation_2,
					cvsResource,
					localRoot
				));
			}
			arguments.add(relativePath);
		}

		Session
		session = new Session(provider.getRemoteLocation(), localRoot, !this.quiet) {
			// Returning the array unchanged keeps the session from altering the caller's global
			// options.
			@Override protected Command.GlobalOption[]
			filterGlobalOptions(Command.GlobalOption[] globalOptions) { return globalOptions; }
		};

		session.open(null);
		try {
			this.command.execute(
				session,
				this.globalOptions.toArray(new Command.GlobalOption[this.globalOptions.size()]),
				this.localOptions.toArray(new Command.LocalOption[this.localOptions.size()]),
				arguments.toArray(new String[arguments.size()]),
				null,
				monitor
			);

		} finally {
			session.close();
		}
	}

	@Override protected String
	getTaskName(CVSTeamProvider provider) {
		// This is the per-provider task name, filled with the project's name. The no-argument
		// version below gives the name for the whole operation.
		return MessageFormat.format(
			Messages.CustomRepositoryProviderOperation_0,
			provider.getProject().getName()
		);
	}

	@Override protected String
	getTaskName() {
		return Messages.CustomRepositoryProviderOperation_1;
	}
}
