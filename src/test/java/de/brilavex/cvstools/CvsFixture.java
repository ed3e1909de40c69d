package de.brilavex.cvstools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.util.KnownRepositories;
import org.eclipse.team.internal.ccvs.ui.CVSUIPlugin;
import org.eclipse.team.internal.ccvs.ui.operations.CheckoutSingleProjectOperation;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.junit.rules.ExternalResource;

/**
 * Shared by the job tests, not a test itself: a fresh repository made with the real cvs, reached
 * through the ext connection method and stubs/cvs-rsh, with its module checked out as the CVS-shared
 * project "module", made anew for each test as a JUnit rule. Runs this bundle's actions as the
 * workbench does and answers their dialogs.
 */
public final class CvsFixture extends ExternalResource {

    /**
     * module/a.txt at 1.1 to 1.5 and module/b.txt at 1.1 to 1.3; the version tag T1 and the branch
     * B1 at 1.3, with one commit on B1 (1.3.2.1 of a.txt).
     */
    private static final String MAKE_REPOSITORY = String.join("\n",
        "cvs -d \"$REPO\" init",
        "echo UserAdminOptions=aAbceIklLmnNostuU >> \"$REPO/CVSROOT/config\"",
        "mkdir import && cd import && echo alpha > a.txt && echo beta > b.txt",
        "cvs -Q -d \"$REPO\" import -m initial module vendor start",
        "cd .. && cvs -Q -d \"$REPO\" checkout -d wc module && cd wc",
        "for i in 2 3; do echo $i >> a.txt; echo $i >> b.txt; cvs -Q commit -m r$i; done",
        "cvs -Q tag T1 && cvs -Q tag -b B1 && cvs -Q update -r B1",
        "echo b1 >> a.txt && cvs -Q commit -m onbranch && cvs -Q update -A",
        "for i in 4 5; do echo $i >> a.txt; cvs -Q commit -m r$i; done"
    );

    /**
     * Both are taken when the rule is created, which needs a running workbench with an active
     * window.
     */
    public final IProject         project = ResourcesPlugin.getWorkspace().getRoot().getProject("module");
    public final IWorkbenchPage   page    = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    public File                   repository;
    public ICVSRepositoryLocation location;

    @Override protected void before() throws Exception {
        File dir = Files.createTempDirectory("cvstools").toFile();
        this.repository = new File(dir, "repository");
        // "sh -e" stops at the first failing step, and run() turns that into an IOException. The
        // script's UserAdminOptions line lets the test user run admin options such as -o.
        run(dir, "sh", "-ec", "REPO=" + this.repository + "\n" + MAKE_REPOSITORY);

        // The CVS UI plug-in is started first, since its start sets the rsh command from its preferences.
        CVSUIPlugin.getPlugin();
        // The test launch must set cvstools.rsh; the ext connection method runs that command.
        CVSProviderPlugin.getPlugin().setCvsRshCommand(System.getProperty("cvstools.rsh"));
        // Registered so that views and operations find the location; after() disposes of it again.
        this.location = KnownRepositories.getInstance().addRepository(
            CVSRepositoryLocation.fromString(":ext:user@localhost:" + this.repository),
            true
        );
        // Runs in this thread, so the project is checked out and shared when before() returns.
        new CheckoutSingleProjectOperation(null, this.location.getRemoteFolder("module", null), this.project, null, false)
            .run(new NullProgressMonitor());
    }

    @Override protected void after() {
        try {
            // Deletes the project's content on disk as well, and forces the deletion.
            this.project.delete(true, true, null);
        } catch (CoreException e) {
            // after() cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
        KnownRepositories.getInstance().disposeRepository(this.location);
    }

    /**
     * @return What the repository holds now: the output of "cvs rlog" for the path
     */
    public String rlog(String path) throws IOException, InterruptedException {
        // Reads the repository directly by its local path, not through the ext method, so the
        // result does not depend on the plug-in.
        return run(this.repository.getParentFile(), "cvs", "-d", this.repository.getPath(), "rlog", path);
    }

    private static String run(File dir, String... command) throws IOException, InterruptedException {
        // Standard error is merged into the output, so a failure message includes cvs's complaint.
        // All output is read before waitFor, so the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
        return output;
    }

    /**
     * Creates the delegate of this bundle's popup menu action from plugin.xml, hands it the part and
     * the selection, and runs it, as the workbench does when the menu item is chosen.
     */
    public static void runAction(String id, IWorkbenchPart part, Object... selection) throws Exception {
        for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
            for (IConfigurationElement action : contribution.getChildren("action")) {
                // Only the first action with the id runs; an unknown id ends in
                // IllegalArgumentException.
                if (!id.equals(action.getAttribute("id"))) continue;
                IObjectActionDelegate delegate = (IObjectActionDelegate) action.createExecutableExtension("class");
                // A plain Action stands in for the menu item that the delegate may enable or
                // disable.
                IAction                proxy    = new Action() {};
                // The part is set before the selection, in the order the workbench uses.
                delegate.setActivePart(proxy, part);
                delegate.selectionChanged(proxy, new StructuredSelection(selection));
                delegate.run(proxy);
                return;
            }
        }
        throw new IllegalArgumentException(id);
    }

    /**
     * Answers the next dialog of the class from the event loop that the dialog runs: the step is
     * repeated every 100 ms, for one minute at most, until it returns true.
     */
    public static void answer(Class<?> dialogClass, Predicate<Shell> step) {
        // Must be called on the UI thread, where Display.getCurrent() is not null.
        Display display  = Display.getCurrent();
        long    deadline = System.currentTimeMillis() + 60000;
        // Timers also run in a modal dialog's own event loop, so the answer can come while the
        // action is blocked in open().
        display.timerExec(100, new Runnable() {
            @Override public void run() {
                for (Shell shell : display.getShells()) {
                    // A JFace window stores itself as its shell's data. A step that returns false
                    // leaves the timer running for another try.
                    if (shell.isVisible() && dialogClass.isInstance(shell.getData()) && step.test(shell)) return;
                }
                // After the deadline the timer is not re-armed, and the dialog is left open.
                if (System.currentTimeMillis() < deadline) display.timerExec(100, this);
            }
        });
    }

    /**
     * @return The controls of the class below the parent, in the order of the widget tree
     */
    public static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) result.add(type.cast(child));
            // Depth first, with a match listed before its own children, so index 0 is the first
            // match in the tree.
            if (child instanceof Composite) result.addAll(controls((Composite) child, type));
        }
        return result;
    }

    /**
     * Presses the enabled button with the label (mnemonics aside), as a click would.
     *
     * @return Whether there was one
     */
    public static boolean press(Shell shell, String label) {
        for (Button button : controls(shell, Button.class)) {
            // "&" is dropped so that "&Yes" matches "Yes". Disabled buttons are skipped, so
            // pressing a disabled OK returns false.
            if (button.isEnabled() && button.getText().replace("&", "").equals(label)) {
                // The Selection event runs the button's listeners as a click would.
                button.notifyListeners(SWT.Selection, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches events until no job runs or waits any more, so that the operation scheduled by an
     * action has ended.
     */
    public static void waitForJobs() throws InterruptedException {
        Display display  = Display.getCurrent();
        long    deadline = System.currentTimeMillis() + 120000;
        // Events keep being dispatched because jobs may wait for the UI thread, and the loop
        // sleeps only when the queue is empty. After two minutes it gives up without failing.
        while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < deadline) {
            if (!display.readAndDispatch()) Thread.sleep(20);
        }
        while (display.readAndDispatch());
    }
}
