/*
 * Lets the user run a CVS command chosen in a CVSCommandDialog against the selected remote
 * repository resources. A static sorted map links each command name offered in the dialog to the
 * Command object that executes it. execute reads the chosen name, the global and local options and
 * the extra arguments from the dialog, turns the options into GlobalOption and LocalOption
 * objects, and passes everything together with the selection to a
 * CustomRepositoryLocationOperation that runs in a background Job. The dialog is created on the
 * first execute, and the same instance is reused on every later call.
 */
package de.brilavex.cvstools.actions;

import de.brilavex.cvstools.Activator;
import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.dialogs.CVSCommandDialog;
import de.brilavex.cvstools.operations.CustomRepositoryLocationOperation;
import de.brilavex.cvstools.util.SimpleCommand;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSStatus;
import org.eclipse.team.internal.ccvs.core.CVSTag;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.client.CheckoutWithOverwrite;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Command.GlobalOption;
import org.eclipse.team.internal.ccvs.core.client.Command.LocalOption;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.ui.actions.CVSAction;
import org.eclipse.team.internal.ccvs.ui.console.CVSConsoleFactory;
import org.eclipse.team.internal.ccvs.ui.operations.ReconcileProjectOperation;
import org.eclipse.team.internal.ccvs.ui.operations.RepositoryLocationOperation;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This action allows to execute a custom CVS command on the selected CVS repository resources.
 *
 * @see CVSCommandDialog
 */
public
class CustomRepositoryLocationAction extends CVSAction {

    /**
     * The CVS commands that can be executed on repository resources, by command name.
     */
    public static final SortedMap<String, Command> ALL_REPOSITORY_COMMANDS;

    static {
        // A TreeMap keeps the names sorted, so the array built from keySet presents the commands
        // to the dialog in alphabetical order.
        SortedMap<String, Command> m = new TreeMap<String, Command>();

        // Checkout variant that, after the usual overwrite checkout, reconciles every checked-out
        // project with its remote folder.
        m.put("checkout", new CheckoutWithOverwrite() {
            @Override
            protected IStatus
            commandFinished(
                Session                     session,
                GlobalOption[]              globalOptions,
                LocalOption[]               localOptions,
                ICVSResource[]              cvsResources,
                IProgressMonitor            monitor,
                IStatus                     status
            ) throws CVSException {
                // A server error status is passed back as is, skipping both the base class
                // handling and the reconciliation below.
                if (status.getCode() == CVSStatus.SERVER_ERROR) {
                    return status;
                }

                status = super.commandFinished(session, globalOptions, localOptions, cvsResources, monitor, status);
                // Only resources whose workspace counterpart is a project are reconciled;
                // checked-out files and plain folders are skipped.
                for (ICVSResource cvsr : cvsResources) {
                    IResource resource = cvsr.getIResource();
                    if (resource instanceof IProject) {
                        // The remote folder is looked up at the same repository-relative path on
                        // the default tag, in the session's repository location.
                        ICVSRemoteFolder cvsRemoteFolder = session.getCVSRepositoryLocation().getRemoteFolder(cvsr.getRepositoryRelativePath(), CVSTag.DEFAULT);
                        try {
                            // Runs synchronously on the command's progress monitor, once per
                            // project.
                            new ReconcileProjectOperation(null, (IProject) resource, cvsRemoteFolder).run(monitor);
                        } catch (InterruptedException e) {
                            // An interruption ends the loop at once, so any remaining projects are
                            // left unreconciled and the command reports cancel.
                            return Status.CANCEL_STATUS;
                        } catch (InvocationTargetException ite) {
                            // Any other failure of the reconciliation leaves commandFinished as a
                            // CVSException.
                            throw CVSException.wrapException(ite);
                        }
                    }
                }

                return status;
            }
        });

        // export, rannotate and rlog use no Command constant here, so each is a SimpleCommand
        // built from its request name.
        m.put("export",        new SimpleCommand("export"));
        m.put("import",        Command.IMPORT);
        m.put("rannotate",     new SimpleCommand("rannotate"));
        m.put("rlog",          new SimpleCommand("rlog"));
        m.put("rdiff",         Command.RDIFF);
        // The request behind the command rls is "rlist"; the server knows no request "rls".
        m.put("rls",           new SimpleCommand("rlist"));
        m.put("rtag",          Command.RTAG);
        m.put("version",       Command.VERSION);

        // Read-only view, so no caller can alter the table that both the dialog and execute rely
        // on.
        ALL_REPOSITORY_COMMANDS = Collections.unmodifiableSortedMap(m);
    }

    /**
     * Created lazily by execute and then kept for all later calls of this action.
     */
    private CVSCommandDialog cvsCommandDialog;

    @Override
    public boolean
    isEnabled() {
        // Enabled as soon as at least one remote resource is selected.
        return this.getSelectedRemoteResources().length >= 1;
    }

    @Override
    public String
    getId() {
        return "de.brilavex.cvstools.actions.repositoryLocation";
    }

    @Override
    protected void
    execute(IAction action) throws InvocationTargetException, InterruptedException {

        // The selection is taken before the dialog opens and is held in a final local, so the job
        // works on exactly these resources.
        final ICVSRemoteResource[] remoteResources = this.getSelectedRemoteResources();

        CVSCommandDialog cc = this.cvsCommandDialog;
        if (cc == null) {
            // The dialog is shown with the repository title image and the command names in map key
            // order.
            this.cvsCommandDialog = (
                cc
                = new CVSCommandDialog(
                    this.getShell(),
                    JFaceResources.getImage(Activator.CVS_REPOSITORY_TITLE),
                    ALL_REPOSITORY_COMMANDS.keySet().toArray(new String[0])
                )
            );
        }
        // Cancel or closing the dialog ends the action without running anything.
        if (cc.open() != Dialog.OK) return;

        // Collect the global options.
        List<GlobalOption> globalOptions = new ArrayList<GlobalOption>();
        for (String[] go : cc.getGlobalOptions()) {
            // Only the second element of each global option array is used, as the option text.
            globalOptions.add(new GlobalOption(go[1]) {});
        }

        // Determine the selected command.
        final Command command = ALL_REPOSITORY_COMMANDS.get(cc.getCommand());

        // Collect the local options.
        List<LocalOption> localOptions = new ArrayList<LocalOption>();
        for (String[] lo : cc.getLocalOptions()) {
            // The second element is the option and the third, when there is one, its argument; for
            // example {x, "-r", "1.2"} gives option -r with argument 1.2, and {x, "-l"} gives -l
            // with a null argument.
            localOptions.add(new LocalOption(lo[1], lo.length >= 3 ? lo[2] : null) {});
        }

        // All dialog values are collected here, before the job starts, so the job never touches
        // the dialog.
        final List<String> extraArguments = cc.getExtraArguments();

        Job job = new Job(Messages.CustomRepositoryLocationAction_0) {

            @Override
            protected IStatus
            run(IProgressMonitor monitor) {

                // Brings up the CVS console, where the command's output appears.
                CVSConsoleFactory.showConsole();

                IWorkbenchPart targetPart = CustomRepositoryLocationAction.this.getTargetPart();

                RepositoryLocationOperation operation = new CustomRepositoryLocationOperation(
                    targetPart,
                    globalOptions,
                    command,
                    localOptions,
                    extraArguments,
                    remoteResources,
                    false
                );
                try {
                    operation.execute(monitor);
                } catch (CVSException cvse) {
                    // A CVSException and an interruption are both reported as an ERROR status
                    // carrying the exception, which lets the job framework show it; the job itself
                    // does not throw.
                    return new Status(
                        Status.ERROR,
                        Activator.PLUGIN_ID,
                        "Exception", //$NON-NLS-1$
                        cvse
                    );
                } catch (InterruptedException ie) {
                    return new Status(
                        Status.ERROR,
                        Activator.PLUGIN_ID,
                        "Exception", //$NON-NLS-1$
                        ie
                    );
                }
                return Status.OK_STATUS;
            }
        };
        // The progress dialog is bound to the job before it is scheduled, so the dialog follows
        // the job from its start.
        PlatformUI.getWorkbench().getProgressService().showInDialog(this.getShell(), job);
        job.schedule();
    }
}
