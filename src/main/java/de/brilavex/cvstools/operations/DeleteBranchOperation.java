package de.brilavex.cvstools.operations;

import de.brilavex.cvstools.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSTeamProvider;
import org.eclipse.team.internal.ccvs.core.ICVSFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.Policy;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.CommandOutputListener;
import org.eclipse.team.internal.ccvs.core.client.Log;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.ui.operations.TagOperation;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Deletes a branch in the repository: first its revisions ("admin -o"), then its name ("admin -n").
 */
public
class DeleteBranchOperation extends TagOperation {

	public
	DeleteBranchOperation(IWorkbenchPart part, ResourceMapping[] mappers) {
		super(part, mappers);
	}

	/**
	 * @see org.eclipse.team.internal.ccvs.ui.operations.CVSOperation#getTaskName()
	 */
	@Override protected String
	getTaskName() { return Messages.DeleteBranchOperation_0; }

	/**
	 * @see org.eclipse.team.internal.ccvs.ui.operations.TagOperation#execute(
	 * org.eclipse.team.internal.ccvs.core.CVSTeamProvider, org.eclipse.core.resources.IResource[], boolean,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override protected void
	execute(
		CVSTeamProvider  provider,
		IResource[]      resources,
		boolean          recurse,
		IProgressMonitor monitor
	) throws CVSException,InterruptedException {

		CVSWorkspaceRoot root = provider.getCVSWorkspaceRoot();
		Session          session = new Session(root.getRemoteLocation(), root.getLocalRoot(), true);
		// The monitor's work is split 10 + 15 + 30 + 45 = 100 among the open, the log and the two
		// admin calls.
		session.open(Policy.subMonitorFor(monitor, 10), true /*execute requests*/);
		try {
			// In a file without revisions on the branch, "B1" names the branch point, and
			// "admin -o :B1" would remove the revisions of the branch that B1 starts from. So
			// "log -R -S -rB1" first lists the RCS files that hold revisions on the branch.
			final String       remoteLocation = root.getLocalRoot().getFolderSyncInfo().getRemoteLocation() + "/"; //$NON-NLS-1$
			final List<String> filesOnBranch  = new ArrayList<String>();
			collectStatus(Command.LOG.execute(
				session,
				Command.NO_GLOBAL_OPTIONS,
				new Command.LocalOption[] { Log.RCS_FILE_NAMES_ONLY, new Command.LocalOption("-S") { }, Log.makeRevisionOption(this.getTag().getName()) }, //$NON-NLS-1$
				this.getStringArguments(resources),
				new CommandOutputListener() {
					@Override public IStatus
					messageLine(String line, ICVSRepositoryLocation location, ICVSFolder commandRoot, IProgressMonitor monitor) {
						// "/repo/module/dir/Attic/a.txt,v" becomes "dir/a.txt".
						if (line.startsWith(remoteLocation) && line.endsWith(",v")) { //$NON-NLS-1$
							filesOnBranch.add(line.substring(remoteLocation.length(), line.length() - 2).replaceFirst("(^|/)Attic/", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
						}
						return OK;
					}
				},
				Policy.subMonitorFor(monitor, 15)
			));
			if (this.errorsOccurred()) return;

			// For a tag named "B1" this sends "admin -o :B1", which removes the branch's
			// revisions.
			if (!filesOnBranch.isEmpty()) collectStatus(Command.ADMIN.execute(
				session,
				Command.NO_GLOBAL_OPTIONS,
				new Command.LocalOption[] { new Command.LocalOption("-o", ":" + this.getTag().getName()) { } }, //$NON-NLS-1$
				filesOnBranch.toArray(new String[filesOnBranch.size()]),
				null,
				Policy.subMonitorFor(monitor, 30)
			));
			// Removing the name is skipped if removing the revisions failed, so the name stays
			// while revisions may remain.
			if (this.errorsOccurred()) return;

			// The name is glued to the flag, giving "-nB1" for "B1". Without a ":rev" part, CVS
			// deletes that symbolic name.
			collectStatus(Command.ADMIN.execute(
				session,
				Command.NO_GLOBAL_OPTIONS,
				new Command.LocalOption[] { new Command.LocalOption("-n" + this.getTag().getName()) { } }, //$NON-NLS-1$
				this.getStringArguments(resources),
				null,
				Policy.subMonitorFor(monitor, 45)
			));
			if (this.errorsOccurred()) return;

		} finally {
			session.close();
		}
	}
}
