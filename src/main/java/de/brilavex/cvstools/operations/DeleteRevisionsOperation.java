package de.brilavex.cvstools.operations;

import de.brilavex.cvstools.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFile;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.Policy;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.ui.operations.RepositoryLocationOperation;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Deletes the selected file revisions from the repository ("admin -o"), one revision per admin call.
 */
public
class DeleteRevisionsOperation extends RepositoryLocationOperation {

	public
	DeleteRevisionsOperation(IWorkbenchPart part, ICVSRemoteResource[] remoteResources) {
		super(part, remoteResources);
	}

	@Override protected void
	execute(
		ICVSRepositoryLocation cvsRepositoryLocation,
		ICVSRemoteResource[]   remoteResources,
		IProgressMonitor       monitor
	) throws CVSException {
		// Each file gets 100 ticks, 10 for opening the session and 90 for the admin command, so
		// two files make 200.
		monitor.beginTask(null, 100 * remoteResources.length);
		try {
			for (ICVSRemoteResource remoteResource : remoteResources) {
				// Every selected resource must be a remote file; anything else fails this cast.
				ICVSRemoteFile remoteFile = (ICVSRemoteFile) remoteResource;
				String         revision;
				try {
					revision = remoteFile.getRevision();
				} catch (TeamException te) {
					// Wrapped because execute may only throw CVSException.
					throw CVSException.wrapException(te);
				}

				// The session's local root is the file's remote parent folder, so the file itself
				// can be the argument although it is not checked out.
				Session session = new Session(cvsRepositoryLocation, remoteFile.getParent(), true);
				session.open(Policy.subMonitorFor(monitor, 10), true /*execute requests*/);
				try {
					// For revision "1.4" this sends "admin -o1.4". A refusal of the server (e.g. a
					// branch point) is collected and reported when the operation ends.
					collectStatus(Command.ADMIN.execute(
						session,
						Command.NO_GLOBAL_OPTIONS,
						new Command.LocalOption[] { new Command.LocalOption("-o" + revision) { } }, //$NON-NLS-1$
						new ICVSResource[] { remoteFile },
						null,
						Policy.subMonitorFor(monitor, 90)
					));
				} finally {
					// Closed even when the command throws, so no connection stays open while the
					// next file is handled.
					session.close();
				}
			}
		} finally {
			// Ends the task also when a file fails and the remaining files are skipped.
			monitor.done();
		}
	}

	@Override protected String
	getTaskName() { return Messages.DeleteRevisionsOperation_0; }

	/**
	 * Runs in the caller's thread, so that the caller sees the revisions gone when run() returns.
	 */
	@Override protected boolean
	canRunAsJob() { return false; }
}
