/*
 * Runs one caller-supplied CVS command, with caller-supplied global and local options, against a
 * repository location for a set of remote resources. The constructor only stores its inputs.
 * Execute builds the argument list from the extra arguments and the resources, opens a session
 * rooted at the workspace root, runs the command and closes the session even if the command
 * throws. Global options reach the command unchanged because the session's option filtering is
 * overridden, and quiet turns off the session's console output.
 */
package de.brilavex.cvstools.operations;

import de.brilavex.cvstools.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.ui.operations.RepositoryLocationOperation;
import org.eclipse.ui.IWorkbenchPart;

public
class CustomRepositoryLocationOperation extends RepositoryLocationOperation {
	private final List<Command.GlobalOption> globalOptions;
	private final Command                    command;
	private final List<Command.LocalOption>  localOptions;
	private final List<String>               extraArguments;
	private final boolean                    quiet;

	public
	CustomRepositoryLocationOperation(
		IWorkbenchPart             part,
		List<Command.GlobalOption> globalOptions,
		Command                    command,
		List<Command.LocalOption>  localOptions,
		List<String>               extraArguments,
		ICVSRemoteResource[]       remoteResources,
		boolean                    quiet
	) {
		super(part, remoteResources);
		this.localOptions   = localOptions;
		this.command        = command;
		this.globalOptions  = globalOptions;
		this.extraArguments = extraArguments;
		this.quiet          = quiet;
	}

	@Override protected void
	execute(
		ICVSRepositoryLocation cvsRepositoryLocation,
		ICVSRemoteResource[]   remoteResources,
		IProgressMonitor       monitor
	) throws CVSException {

		// Compile the CVS command arguments.
		List<String> arguments = new ArrayList<String>();
		// Extra arguments go first. With extras [x], a defined module M and a file at proj/dir/f,
		// the list becomes [x, M, proj/dir/f].
		arguments.addAll(this.extraArguments);
		for (ICVSRemoteResource remoteResource : remoteResources) {
			// A remote folder that is a defined module is passed by its module name. Every other
			// resource is passed by its repository-relative path.
			arguments.add((
				remoteResource instanceof ICVSRemoteFolder && ((ICVSRemoteFolder) remoteResource).isDefinedModule()
				? remoteResource.getName()
				: remoteResource.getRepositoryRelativePath()
			));
		}

		Session session = new Session(
			cvsRepositoryLocation,
			CVSWorkspaceRoot.getCVSFolderFor(ResourcesPlugin.getWorkspace().getRoot()),
			!this.quiet
		) {
			// Returning the array as given stops the session from changing the caller's global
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
			// This sits in finally so the session opened above is closed even when the command
			// fails.
			session.close();
		}
	}

	@Override protected String
	getTaskName() { return Messages.CustomRepositoryLocationOperation_0; }
}
