/*
 * Lets the user run a CVS command chosen in a CVSCommandDialog against the selected workspace
 * resources. The static map ties each local command name to the Command that executes it. execute
 * opens the dialog, converts the chosen options into GlobalOption and LocalOption objects, and
 * runs a CustomRepositoryProviderOperation over the selection in a background Job. Selection and
 * dialog values are captured on the calling thread, and the job only uses these captured values.
 */
package de.brilavex.cvstools.actions;

import de.brilavex.cvstools.Activator;
import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.dialogs.CVSCommandDialog;
import de.brilavex.cvstools.operations.CustomRepositoryProviderOperation;
import de.brilavex.cvstools.util.SimpleCommand;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Command.GlobalOption;
import org.eclipse.team.internal.ccvs.core.client.Command.LocalOption;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.core.client.Update;
import org.eclipse.team.internal.ccvs.ui.actions.WorkspaceTraversalAction;
import org.eclipse.team.internal.ccvs.ui.console.CVSConsoleFactory;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This action allows to execute a custom CVS command on the selected local resources, with all the local CVS
 * commands in one dialog.
 *
 * @see CVSCommandDialog
 */
public
class CustomRepositoryProviderAction extends WorkspaceTraversalAction {

    /**
     * The CVS commands that can be executed on local resources, by command name.
     */
    public static final SortedMap<String, Command> ALL_LOCAL_COMMANDS;

    static {
        // Sorted by name, so the dialog lists the local commands alphabetically.
        SortedMap<String, Command> m = new TreeMap<String, Command>();

        m.put("add",           Command.ADD);
        m.put("admin",         Command.ADMIN);
        m.put("annotate",      Command.ANNOTATE);
        m.put("commit",        Command.COMMIT);
        m.put("diff",          Command.DIFF);
        // edit, history, ls, release, unedit and the watch commands use no Command constant here,
        // so each is a SimpleCommand built from its request name.
        m.put("edit",          new SimpleCommand("edit"));
        m.put("editors",       Command.EDITORS);
        m.put("history",       new SimpleCommand("history"));
        m.put("log",           Command.LOG);
        m.put("ls",            new SimpleCommand("ls"));
        m.put("release",       new SimpleCommand("release"));
        m.put("remove",        Command.REMOVE);
        m.put("status",        Command.STATUS);
        m.put("tag",           Command.TAG);
        m.put("unedit",        new SimpleCommand("unedit"));
        // Update variant whose filterLocalOptions returns the user's local options exactly as
        // given, instead of running the Update base class's own filtering.
        m.put("update",        new Update() {
            @Override protected LocalOption[]
            filterLocalOptions(Session session, GlobalOption[] globalOptions, LocalOption[] localOptions) {
                return localOptions;
            }
        });
        m.put("version",       Command.VERSION);
        m.put("watch-add",     new SimpleCommand("watch-add"));
        m.put("watch-off",     new SimpleCommand("watch-off"));
        m.put("watch-on",      new SimpleCommand("watch-on"));
        m.put("watch-remove",  new SimpleCommand("watch-remove"));
        m.put("watchers",      new SimpleCommand("watchers"));

        // Read-only view, shared by the dialog setup and the command lookup in execute.
        ALL_LOCAL_COMMANDS = Collections.unmodifiableSortedMap(m);
    }

    /**
     * Created by the first execute and reused afterwards.
     */
    private CVSCommandDialog cvsCommandDialog;

    @Override
    public String
    getId() {
        return "de.brilavex.cvstools.actions.repositoryProvider";
    }

    @Override
    protected void
    execute(IAction action) throws InvocationTargetException, InterruptedException {

        // Captured before the dialog opens and held in a final local, so the job runs on exactly
        // this selection.
        final IResource[] resources = this.getSelectedResources();

        CVSCommandDialog cc = this.cvsCommandDialog;
        if (cc == null) {
            // The dialog gets the local title image and the local command names, in map key order.
            this.cvsCommandDialog = (
                cc
                = new CVSCommandDialog(
                    this.getShell(),
                    JFaceResources.getImage(Activator.CVS_LOCAL_TITLE),
                    ALL_LOCAL_COMMANDS.keySet().toArray(new String[0])
                )
            );
        }
        // Anything but OK ends the action without running a command.
        if (cc.open() != Dialog.OK) return;

        // Collect the global options.
        List<GlobalOption> globalOptions = new ArrayList<GlobalOption>();
        for (String[] go : cc.getGlobalOptions()) {
            // Each global option array contributes only its second element, as the option text.
            globalOptions.add(new GlobalOption(go[1]) {});
        }

        // Determine the selected command.
        final Command command = ALL_LOCAL_COMMANDS.get(cc.getCommand());

        // Collect the local options.
        List<LocalOption> localOptions = new ArrayList<LocalOption>();
        for (String[] lo : cc.getLocalOptions()) {
            // The second element is the option and the optional third element is its argument,
            // otherwise null; for example {x, "-D", "yesterday"} gives -D with argument yesterday.
            localOptions.add(new LocalOption(lo[1], lo.length >= 3 ? lo[2] : null) {});
        }

        // Read here, on the calling thread, together with the options, before the job is created.
        final List<String> extraArguments = cc.getExtraArguments();

        Job job = new Job(Messages.CustomRepositoryProviderAction_0) {

            @Override
            protected IStatus
            run(IProgressMonitor monitor) {

                // Shows the CVS console so that the command output is visible.
                CVSConsoleFactory.showConsole();

                IWorkbenchPart targetPart = CustomRepositoryProviderAction.this.getTargetPart();

                CustomRepositoryProviderOperation operation = new CustomRepositoryProviderOperation(
                    targetPart,
                    globalOptions,
                    command,
                    localOptions,
                    extraArguments,
                    resources,
                    false
                );
                try {
                    operation.execute(monitor);
                } catch (CVSException cvse) {
                    // Failures become an ERROR status that carries the exception, instead of being
                    // thrown out of the job.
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
        // Binding the progress dialog before schedule lets it track the job from its very first
        // moment.
        PlatformUI.getWorkbench().getProgressService().showInDialog(this.getShell(), job);
        job.schedule();
    }
}
