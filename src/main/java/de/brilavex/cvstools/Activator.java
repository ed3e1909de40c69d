/*
 * Plug-in activator that registers two title images in the shared JFace image registry when the
 * class is loaded, keeps the running plug-in instance in a static field from start to stop, and
 * writes throwables to the plug-in log under PLUGIN_ID. Dialogs fetch the images with
 * JFaceResources.getImage, using the two title constants as keys.
 */
package de.brilavex.cvstools;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public
class Activator extends AbstractUIPlugin {

    /**
     * Image registry keys, not message keys; the same string must be used for registering and for
     * looking up the image.
     */
    public static final String CVS_REPOSITORY_TITLE = "cvs_repository_title"; //$NON-NLS-1$
    public static final String CVS_LOCAL_TITLE      = "cvs_local_title";      //$NON-NLS-1$

    public static final String PLUGIN_ID            = "de.brilavex.cvstools";   //$NON-NLS-1$

    static {
        // Runs once when the class is loaded, before any instance exists, so the images can be
        // looked up even before start has been called; only descriptors are registered here, and
        // the registry creates each image when it is first requested.
        final ImageRegistry registry = JFaceResources.getImageRegistry();

        registry.put(
            CVS_LOCAL_TITLE,
            ImageDescriptor.createFromFile(Activator.class, "/images/cvs_local_title.gif") //$NON-NLS-1$
        );

        registry.put(
            CVS_REPOSITORY_TITLE,
            ImageDescriptor.createFromFile(Activator.class, "/images/cvs_repository_title.gif") //$NON-NLS-1$
        );
    }

    // The shared instance.
    private static Activator plugin;

    /**
     * The constructor.
     */
    public
    Activator() {
    }

    /**
     * This method is called upon plug-in activation.
     */
    public void
    start(BundleContext context) throws Exception {
        super.start(context);
        // Published only after super.start has finished, so getDefault never hands out a
        // half-started plug-in.
        plugin = this;
    }

    /**
     * This method is called when the plug-in is stopped.
     */
    public void
    stop(BundleContext context) throws Exception {
        // Cleared before the superclass shuts down, so getDefault returns null from here on.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     */
    public static Activator
    getDefault() {
        return plugin;
    }

    /**
     * Logs at ERROR severity with the fixed message "Exception" and the throwable attached; the
     * call goes through getDefault, so it needs the plug-in to be started.
     */
    public static void
    error(Throwable throwable) {
        getDefault().getLog().log(new Status(
            Status.ERROR,
            PLUGIN_ID,
            "Exception",            //$NON-NLS-1$
            throwable
        ));
    }
}
