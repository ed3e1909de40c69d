/*
 * Lets the user pick a command from a given list and type global and local options, checking each
 * typed word against regular expressions that are loaded once from a properties resource. The
 * static initializer reads that resource, expands regex placeholders, and builds one pattern list
 * for global options plus a description, usage HTML, option patterns and extra-argument patterns
 * for each command name. Each edit of either option field and each change of the combo runs
 * updateControls. It re-parses the fields through checkOptions, colours recognised words green and
 * others red, and enables OK only when no error message results. The chosen command, the matched
 * options and the extra arguments stay in fields that callers read through the getters.
 */
package de.brilavex.cvstools.dialogs;

import de.brilavex.cvstools.Messages;
import de.brilavex.cvstools.util.StringReplacer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class CVSCommandDialog extends TitleAreaDialog {
    
    /**
     * Usage HTML shown above the command combo for the global options, read from
     * "globalOptions.usage".
     */
    private static final String GLOBAL_OPTIONS_USAGE;
    /**
     * Compiled, start-anchored patterns for global options, tried in list order against each word.
     */
    private static final Collection<Pattern> GLOBAL_OPTIONS_PATTERNS;
    /**
     * Per-command settings keyed by the names listed in "commands.names"; every combo item must be
     * a key here, because updateControls dereferences the lookup result.
     */
    private static final Map<String, CommandProperties> ALL_COMMANDS;
    
    /**
     * Items of the command combo, in the order the caller passed them.
     */
    private final String[] commands;
    /**
     * One array per recognised global option, holding the match's group 0 followed by each
     * capturing group; rebuilt on every update.
     */
    private final List<String[]> globalOptions = new ArrayList<String[]>();
    /**
     * The selected combo item, or "???" while nothing is selected.
     */
    private String command = "";
    private final List<String[]> localOptions = new ArrayList<String[]>();
    /**
     * Text matched by each extra-argument pattern, in pattern order.
     */
    private final List<String> extraArguments = new ArrayList<String>();

    private TextViewer globalOptionsTextViewer;
    private Browser globalOptionsBrowser;
    private Combo commandCombo;
    private TextViewer localOptionsTextViewer;
    private Browser usageBrowser;
    private Label commandDescriptionLabel;

    /**
     * The stylesheet URL is resolved through the workbench help system during class
     * initialization, so the workbench must already be running when this class is loaded.
     */
    public static final String HTML_HEAD = "<html><head>"
        + "<link rel='stylesheet' href='"
        + PlatformUI.getWorkbench().getHelpSystem().resolve("/org.eclipse.platform/book.css", true)
        + "' type='text/css'/>"
        + "</head>"
        + "<body bgcolor='#ffffff'>";
    public static final String HTML_FOOT = "</body></html>";
    
    /**
     * Immutable settings of one command; the extraArguments list is ordered because its patterns
     * are consumed one after another.
     */
    static class CommandProperties {
        final String description;
        final String usage;
        final Collection<Pattern> localOptions;
        final List<Pattern> extraArguments;
        
        public CommandProperties(String description, String usage, Collection<Pattern> localOptions, List<Pattern> extraArguments) {
            this.description  = description;
            this.usage        = usage;
            this.localOptions = localOptions;
            this.extraArguments = extraArguments;
        }
    }
    
    static {
        // Turns a missing key into an IllegalStateException, so any absent entry aborts class
        // initialization instead of yielding null.
        Properties properties = new Properties() { 
            @Override public String getProperty(String key) { 
                String result = super.getProperty(key);
                if (result == null) throw new IllegalStateException("Property '" + key + "' painfully missing in 'commands.properties");
                return result; 
            } 
        };
        
        // Read "commands.properties".
        try {
            final String name = "de/brilavex/cvstools/commands.properties";
            // The class loader resolves the path from the classpath root; a null stream means the
            // resource is absent and is reported as FileNotFoundException.
            InputStream is = CVSCommandDialog.class.getClassLoader().getResourceAsStream(name);
            if (is == null) throw new FileNotFoundException(name);
            try {
                properties.load(is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            // Any read failure makes the class unusable: later uses raise NoClassDefFoundError.
            throw new ExceptionInInitializerError(ioe);
        }
        
        Map<String, String> replacements = new HashMap<String, String>();
        // Tokens are split on commas and spaces, so replacement values cannot contain either;
        // tokens without '=' are ignored. For example "NUM=[0-9]+" maps "NUM" to "(?:[0-9]+)", and
        // the non-capturing group keeps the inserted text a single unit without shifting group
        // numbers.
        for (StringTokenizer st = new StringTokenizer(properties.getProperty("regex.replacements"), ", "); st.hasMoreTokens();) {
            String s = st.nextToken();
            int idx = s.indexOf('=');
            if (idx != -1) {
                String key   = s.substring(0, idx).trim();
                String value = "(?:" + s.substring(idx + 1).trim() + ")";
                replacements.put(key, value);
            }
        }
        
        // Built from the key/value map above; its replaceAll is applied to every pattern text
        // before compiling.
        final StringReplacer regexReplacements = new StringReplacer(replacements);
        
        GLOBAL_OPTIONS_USAGE = properties.getProperty("globalOptions.usage");
        GLOBAL_OPTIONS_PATTERNS = propertyToPatternList(properties, regexReplacements, "globalOptions");

        // Parse command properties.
        ALL_COMMANDS = new HashMap<String, CommandProperties>();
        // Names are whitespace-separated; each name requires the four keys
        // command.<name>.localOptions, .extraArguments, .description and .usage.
        for (StringTokenizer st = new StringTokenizer(properties.getProperty("commands.names")); st.hasMoreTokens();) {
            String cmd = st.nextToken();
            Collection<Pattern> localOptions = propertyToPatternList(properties, regexReplacements, "command." + cmd + ".localOptions");
            List<Pattern> extraArguments = propertyToPatternList(properties, regexReplacements, "command." + cmd + ".extraArguments");
            
            ALL_COMMANDS.put(cmd, new CommandProperties(
                properties.getProperty("command." + cmd + ".description"),
                properties.getProperty("command." + cmd + ".usage"),
                localOptions,
                extraArguments
            ));
        }
    }

    /**
     * Splits the property on commas only, so a pattern cannot contain a comma; an empty value
     * gives an empty list. Each regex gets a leading "^" so that find() on the remaining text only
     * succeeds at its start. List order matters: for options the first match wins, and for extra
     * arguments it fixes the sequence. A syntax error is rethrown naming the property.
     */
    private static List<Pattern> propertyToPatternList(Properties properties, StringReplacer regexReplacements, String propertyName) {
        List<Pattern> l = new ArrayList<Pattern>();
        for (StringTokenizer st = new StringTokenizer(properties.getProperty(propertyName), ","); st.hasMoreElements();) {
            try {
                final String regex = "^" + regexReplacements.replaceAll(st.nextToken());
                l.add(Pattern.compile(regex));
            } catch (PatternSyntaxException pse) {
                throw new RuntimeException("Property '" + propertyName + "'", pse);
            }
        }
        return l;
    }
    
    public CVSCommandDialog(Shell parentShell, Image titleImage, String[] commands) {
        super(parentShell);
        // Adds resizability to the default dialog shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.commands = commands;
        setTitleImage(titleImage);
    }

    @Override public void create() {
        super.create();
        // Title and shell text are set after super.create(), because the shell and title area
        // exist only from then on.
        setTitle(Messages.CVSCommandDialog_0);
        getShell().setText(Messages.CVSCommandDialog_1);
    }

    @Override protected Control createDialogArea(Composite parent) {
        Composite c = (Composite) super.createDialogArea(parent);
        
        // The main Composite.
        Composite c2;
        {
            c2 = new Composite(c, SWT.NONE);
            c2.setLayoutData(new GridData(GridData.FILL_BOTH));
            // Two columns: a caption label on the left and its control on the right; empty labels
            // fill the left cell next to the browsers and the description.
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.verticalSpacing   = 10;
            gridLayout.horizontalSpacing = 10;
            gridLayout.marginWidth       = 10;
            gridLayout.marginHeight      = 10;
            c2.setLayout(gridLayout);
        }

        {   // Horizontal rule.
            // Added to the outer composite, not the grid, so it spans the full width below it.
            new Label(c, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        
        {
            new Label(c2, SWT.NONE).setText(Messages.CVSCommandDialog_2);
            globalOptionsTextViewer = new TextViewer(c2, SWT.SINGLE | SWT.BORDER);
            globalOptionsTextViewer.setDocument(new Document());
            globalOptionsTextViewer.getControl().setLayoutData(new GridData(SWT.FILL, 0, true, false));
            // Every edit re-parses both fields but keeps the browser and description contents,
            // since the command is unchanged.
            globalOptionsTextViewer.getDocument().addDocumentListener(new IDocumentListener() {
                public void documentAboutToBeChanged(DocumentEvent event) {}
                public void documentChanged(DocumentEvent event) { updateControls(false); }
            });
        }
        
        {
            new Label(c2, SWT.NONE);
            globalOptionsBrowser = new Browser(c2, SWT.BORDER);
            GridData g = new GridData(GridData.FILL_HORIZONTAL);
            g.widthHint  = 600;
            g.heightHint = 150;
            globalOptionsBrowser.setLayoutData(g);            
        }
        
        {
            new Label(c2, SWT.NONE).setText(Messages.CVSCommandDialog_3);
            commandCombo = new Combo(c2, SWT.DROP_DOWN | SWT.READ_ONLY);
            commandCombo.setLayoutData(new GridData(SWT.FILL, 0, true, false));
            commandCombo.setItems(commands);
            // A changed selection also replaces the usage HTML and the description.
            commandCombo.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) { updateControls(true); }
            });
        }
        
        {
            new Label(c2, SWT.NONE);
            commandDescriptionLabel = new Label(c2, SWT.NONE);
            commandDescriptionLabel.setLayoutData(new GridData(SWT.FILL, 0, true, false));
        }
        
        {
            new Label(c2, SWT.NONE).setText(Messages.CVSCommandDialog_4);
            localOptionsTextViewer = new TextViewer(c2, SWT.SINGLE | SWT.BORDER);
            localOptionsTextViewer.setDocument(new Document());
            localOptionsTextViewer.getControl().setLayoutData(new GridData(SWT.FILL, 0, true, false));
            
            localOptionsTextViewer.getDocument().addDocumentListener(new IDocumentListener() {
                public void documentAboutToBeChanged(DocumentEvent event) {}
                public void documentChanged(DocumentEvent event) { updateControls(false); }
            });
        }
        
        {
            new Label(c2, SWT.NONE);
            usageBrowser = new Browser(c2, SWT.NONE);
            GridData g = new GridData(GridData.FILL_BOTH);
            g.widthHint  = 600;
            g.heightHint = 200;
            usageBrowser.setLayoutData(g);
        }
        
        commandCombo.setFocus();
        return c;
    }
    
    @Override protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);
        // Runs here rather than in createDialogArea because updateControls enables the OK button,
        // which exists only after super.createContents has built the button bar.
        updateControls(true); // Initialize the controls' state.
        return c;
    }
    
    /**
     * Recomputes the command, re-parses both option fields and sets the error message. When the
     * flag is true it also reloads both browsers and the description label for the current
     * command.
     */
    private void updateControls(boolean replaceBrowsersAndCommand) {
        int selectionIndex      = commandCombo.getSelectionIndex();
        boolean commandSelected = selectionIndex != -1;
        command = commandSelected ? commandCombo.getItem(selectionIndex) : "???";
        
        // Both option fields stay disabled until a command is chosen.
        localOptionsTextViewer.getControl().setEnabled(commandSelected);
        globalOptionsTextViewer.getControl().setEnabled(commandSelected);
        
        String message;
        if (commandSelected) {
            // Null if the selected item is not a configured command name, which would fail on the
            // field accesses below.
            CommandProperties cs = ALL_COMMANDS.get(command);
            
            // Check global options.
            message = checkOptions(globalOptionsTextViewer, GLOBAL_OPTIONS_PATTERNS, globalOptions, Collections.<Pattern>emptyList(), Collections.<String>emptyList());
            // The global check passes no extra-argument patterns, so it always returns null; the
            // message shown comes from the local check.
            if (replaceBrowsersAndCommand) {
                globalOptionsBrowser.setText(HTML_HEAD + GLOBAL_OPTIONS_USAGE + HTML_FOOT);
                commandDescriptionLabel.setText(cs.description);
            }
            
            // Check local options.
            message = checkOptions(localOptionsTextViewer, cs.localOptions, localOptions, cs.extraArguments, extraArguments);
            if (replaceBrowsersAndCommand) usageBrowser.setText(HTML_HEAD + cs.usage + HTML_FOOT);
        } else {
            globalOptionsBrowser.setText("");
            commandDescriptionLabel.setText("");
            usageBrowser.setText("");
            // Without a selection this message is shown and OK stays disabled.
            message = Messages.CVSCommandDialog_5;
        }

        setErrorMessage(message);
        // OK is enabled exactly when the last check returned null.
        getButton(OK).setEnabled(message == null);
    }

    /**
     * Check and highlight the options and extra arguments in the document of the {@code textViewer}, and collect the
     * matched ones.
     * 
     * @return An error message if not all extra arguments were given, or {@code null}
     */
    private static String checkOptions(
        TextViewer           textViewer, 
        Collection<Pattern>  allowedOptions, 
        List<String[]>       activeOptions,
        List<Pattern>        allowedExtraArguments,
        List<String>         extraArgumentsResult
    ) {
        // Both result lists are cleared first, so they always reflect only the current text.
        activeOptions.clear();
        extraArgumentsResult.clear();
        
        // Extra-argument patterns are consumed in order: each word that no option matches advances
        // this iterator once, whether or not the pattern then matches.
        Iterator<Pattern> extraArgumentsIterator = allowedExtraArguments.iterator();

        int pos = 0;
        
        TextPresentation textPresentation;
        
        // Remove all styles.
        textPresentation = new TextPresentation();
        // Resets styling across the whole document before fresh highlights are added.
        textPresentation.addStyleRange(new StyleRange(0, textViewer.getDocument().getLength(), null, null));
        textViewer.changeTextPresentation(textPresentation, false);
        
        String text = textViewer.getDocument().get();
        textPresentation = new TextPresentation();
        NEXT_CHAR:
        while (pos < text.length()) {

            // Skip whitespace.
            if (Character.isWhitespace(text.charAt(pos))) {
                ++pos;
                continue;
            }

            // Match options.
            for (Pattern allowedOption : allowedOptions) {

                // With the leading "^", the match must start at pos but need not end at
                // whitespace; any rest of the word is parsed on the next pass. Example: for "-q
                // update" and pattern "^-q", the match ends at 2, the range (0,2) turns green and
                // pos becomes 2.
                Matcher matcher = allowedOption.matcher(text.substring(pos));
                if (matcher.find()) {
                    
                    // Highlight the option.
                    int end = matcher.end();
                    // StyleRange takes start and length; end is measured from the substring, so it
                    // is already the match length.
                    textPresentation.addStyleRange(new StyleRange(pos, end, null, new Color(null, 210, 255, 210)));

                    // Collect the option.
                    String[] activeOption = new String[matcher.groupCount() + 1];
                    // Index 0 holds the whole match and later indices the capturing groups; a
                    // group that did not participate is null.
                    for (int i = 0; i < activeOption.length; ++i) activeOption[i] = matcher.group(i);
                    activeOptions.add(activeOption);

                    // Re-applies all ranges collected so far, so the highlighting builds up with
                    // each match.
                    textViewer.changeTextPresentation(textPresentation, true);
                    
                    pos += end;
                    // The first pattern in collection order that matches wins; later patterns are
                    // not tried for this position.
                    continue NEXT_CHAR;
                }
            }
            
            if (extraArgumentsIterator.hasNext()) {
                Matcher matcher = extraArgumentsIterator.next().matcher(text.substring(pos));
                if (matcher.find()) {
                    int end = matcher.end();
                    textPresentation.addStyleRange(new StyleRange(pos, end, null, new Color(null, 210, 255, 210)));

                    textViewer.changeTextPresentation(textPresentation, true);

                    // Stores the whole matched text; capturing groups of extra-argument patterns
                    // are not kept.
                    extraArgumentsResult.add(matcher.group());
                    
                    pos += end;
                    continue NEXT_CHAR;
                }
            }

            // Highlight the whole word, up to the next whitespace.
            int end;
            // Advances end to the next whitespace or the end of the text, marking the whole
            // unrecognised word red.
            for (end = pos; end < text.length() && !Character.isWhitespace(text.charAt(end)); ++end);
            textPresentation.addStyleRange(new StyleRange(pos, end - pos, null, new Color(null, 255, 210, 210)));
            pos = end;
        }
        // Final apply, so red ranges added after the last match are shown too.
        textViewer.changeTextPresentation(textPresentation, true);
        
        // Any extra-argument pattern left unconsumed yields the error message; with none left, or
        // none defined, the result is null.
        return (extraArgumentsIterator.hasNext() ? Messages.CVSCommandDialog_6 : null);
    }
    
    /**
     * Returns the field list itself, whose contents are rebuilt on each edit, so read it once the
     * dialog has closed.
     */
    public List<String[]> getGlobalOptions() {
        return this.globalOptions;
    }
    
    public String getCommand() {
        return this.command;
    }

    public List<String[]> getLocalOptions() {
        return this.localOptions;
    }

    public List<String> getExtraArguments() {
        return this.extraArguments;
    }
}
