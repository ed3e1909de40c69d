/*
 * Checks this bundle's popup menu contributions against an exact table. Each action id must map to
 * its delegate class, the object type it is contributed for, and its menu path, with no action
 * missing or extra. It then checks that every static field of Messages was given its text.
 */
package de.brilavex.cvstools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class PluginContributionsIT {

    @Test public void
    eachActionIsContributedWhereItsJobIsOfferedAndEveryMessageHasItsText() throws Exception {
        Map<String, String> contributions = new HashMap<String, String>();
        for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
            // Contributions of other bundles to the same extension point are skipped.
            if (!Activator.PLUGIN_ID.equals(contribution.getContributor().getName())) continue;
            for (IConfigurationElement action : contribution.getChildren("action")) {
                // A missing attribute is joined as the text "null", which then fails the
                // comparison.
                contributions.put(action.getAttribute("id"), String.join(" ",
                    action.getAttribute("class"),
                    contribution.getAttribute("objectClass"),
                    action.getAttribute("menubarPath")
                ));
            }
        }
        // The local actions target resource mappings and share one menu path; the remote actions
        // target remote CVS resources and differ only in their group.
        String local  = "org.eclipse.core.resources.mapping.ResourceMapping team.main/group2";
        String remote = "org.eclipse.team.internal.ccvs.core.ICVSRemoteResource";
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("de.brilavex.cvstools.actions.repositoryProvider", "de.brilavex.cvstools.actions.CustomRepositoryProviderAction " + local);
        expected.put("de.brilavex.cvstools.actions.deleteTag", "de.brilavex.cvstools.actions.DeleteTagAction " + local);
        expected.put("de.brilavex.cvstools.actions.deleteBranchLocal", "de.brilavex.cvstools.actions.DeleteBranchAction " + local);
        expected.put("de.brilavex.cvstools.actions.repositoryLocation", "de.brilavex.cvstools.actions.CustomRepositoryLocationAction " + remote + " miscGroup");
        expected.put("de.brilavex.cvstools.actions.deleteTagInRepository", "de.brilavex.cvstools.actions.DeleteTagInRepositoryAction " + remote + " tagGroup");
        expected.put("de.brilavex.cvstools.actions.deleteRevisions", "de.brilavex.cvstools.actions.DeleteRevisionsAction org.eclipse.team.internal.ccvs.core.filehistory.CVSFileRevision additions");
        // Comparing whole maps ignores order and fails on any action added or removed without this
        // table being updated.
        assertEquals(expected, contributions);

        for (Field field : Messages.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            String text = (String) field.get(null);
            // NLS fills a field that has no matching key with a text starting "NLS missing
            // message", which this assertion catches.
            assertFalse(field.getName() + ": " + text, text.startsWith("NLS missing message"));
        }
    }
}
