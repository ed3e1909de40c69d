/*
 * Holds the plug-in's user-visible strings as public static fields, which NLS fills in from the
 * resource bundle named by BUNDLE_NAME when the class is loaded. Each field receives the bundle
 * value whose key equals the field name, so renaming a field also means renaming its key in the
 * bundle.
 */
package de.brilavex.cvstools;

import org.eclipse.osgi.util.NLS;

public
class Messages extends NLS {

    // SUPPRESS CHECKSTYLE JavadocVariable:40
    
    private static final String BUNDLE_NAME = "de.brilavex.cvstools.messages"; //$NON-NLS-1$
    
    /**
     * These fields must stay public, static and non-final String fields, because NLS assigns them
     * by reflection, matching field names to keys; the numeric suffix only tells apart several
     * strings that share the same prefix.
     */
    public static String CustomRepositoryLocationAction_0;
    public static String CustomRepositoryLocationOperation_0;
    public static String CustomRepositoryProviderAction_0;
    public static String CustomRepositoryProviderOperation_0;
    public static String CustomRepositoryProviderOperation_1;
    public static String CustomRepositoryProviderOperation_2;
    
    public static String CVSCommandDialog_0;
    public static String CVSCommandDialog_1;
    public static String CVSCommandDialog_2;
    public static String CVSCommandDialog_3;
    public static String CVSCommandDialog_4;
    public static String CVSCommandDialog_5;
    public static String CVSCommandDialog_6;
    
    public static String DeleteBranchAction_0;
    public static String DeleteBranchAction_1;
    public static String DeleteBranchAction_2;
    public static String DeleteBranchAction_3;
    
    public static String DeleteBranchOperation_0;
    
    public static String DeleteRevisionAction_0;
    public static String DeleteRevisionAction_1;
    
    public static String DeleteRevisionsOperation_0;
    
    public static String DeleteTagAction_0;
    public static String DeleteTagAction_1;
    
    public static String DeleteTagInRepositoryAction_0;
    public static String DeleteTagInRepositoryAction_1;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Never instantiated; the class only carries the static fields.
     */
    private Messages() {}
}
