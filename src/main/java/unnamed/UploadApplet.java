/*
 * Applet that loads its settings from a properties file, shows an HTML upload panel, and lets the
 * user pick files to upload through a file chooser opened by a button or a click. init reads the
 * properties, wires up the panel, context menu and hyperlink handling, and decides how browsing is
 * offered. start then loads the initial message page into the panel on the Swing event thread.
 * Settings are read through AppletParams, so a properties value takes precedence over an applet
 * parameter with the same name. Activated links open in the frame named by the anchor's target, or
 * where the browser chooses.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

public final class UploadApplet extends JApplet implements HyperlinkListener {
    private String userAgent = "";
    private String companyName = "Sample Software Ltd.";
    private String serverHost = "upload.service.example/";
    /**
     * Both URLs are built from serverHost during field initialisation, so they depend on the field
     * order above; the message setting replaces initUrl in init.
     */
    private String initUrl = "http://" + serverHost + "demo/initdemo.php";
    private String uploadUrl = "http://" + serverHost + "demo/upload.php";
    private JFileChooser fileChooser = null;
    private ActionListener browseListener;
    private AppletParams params;
    private Messages messages;
    private String propsFileName;
    private JButton browseButton;
    private ContextMenu contextMenu;
    /**
     * ContextMenu clears popupEnabled on any click that is not a right click; browseEnabled lets a
     * left click open the chooser.
     */
    protected boolean popupEnabled;
    protected boolean browseEnabled;
    private PreviewPanel previewAccessory;
    private boolean busy;
    private UploadDropPanel panel;

    public UploadApplet() {
        this.busy = false;
        this.contextMenu = new ContextMenu(this);
        this.browseListener = new BrowseAction(this);
        this.params = new AppletParams();
        this.messages = new Messages();
        this.propsFileName = "thinupload.properties";
        this.browseButton = new JButton();
        this.popupEnabled = false;
        this.browseEnabled = false;
    }

    public final void init() {
        super.init();
        System.out.println(this.userAgent);
        System.out.println(this.companyName);
        System.out.println("http://" + this.serverHost);

        Properties props = new Properties();

        // Any failure to find, open or parse the file is swallowed. props is then left empty or
        // partly loaded, and the missing settings come from applet parameters.
        try {
            String propsFile = this.getParameter("props_file");
            // When props_file is missing or empty, the file is looked for under the code base path
            // over http, using port 80 when the code base names no port.
            if (propsFile == null || propsFile.equals("")) {
                final URL codeBase = this.getCodeBase();
                final int port = (codeBase.getPort() == -1) ? 80 : codeBase.getPort();
                final String base = "http://" + codeBase.getHost() + ":" + port + codeBase.getPath();
                propsFile = base + "/" + this.propsFileName;
            }

            final URL url = new URL(propsFile);
            final InputStream in = url.openStream();
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // The applet's own agent string is only the default now that properties come first.
            if (this.getParameter("UA") == null) {
                props.put("UA", this.userAgent);
            }
        } catch (Exception ex) {
        }

        // params must hold both the applet and the properties before setSettings hands it to the
        // panel, because getSetting reads the properties without a null check.
        this.params.applet = this;
        this.params.properties = props;
        // The panel is also kept in a field because chooseAndUpload and start use it later.
        final UploadDropPanel panel = this.panel = new UploadDropPanel();
        panel.setHyperlinkListener(this);
        panel.setSettings(this.params);
        // The context menu is added to the panel's menu and also registered as a mouse listener on
        // the HTML pane; that listener is how right and left clicks reach it.
        panel.addToMenu(this.contextMenu);
        panel.getHtmlPane().addMouseListener(this.contextMenu);
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(panel.getScrollPane(), "Center");

        if (this.params.getSetting("message") != null) {
            this.initUrl = this.params.getSetting("message");
        }

        // chap is null when the setting is absent and is passed on as it is.
        final String chap = this.params.getSetting("chap");
        panel.setAuthToken(chap);

        // Any value of browse, even "no", sets up the file chooser; isEnabled then decides whether
        // a click opens it.
        if (this.params.getSetting("browse") != null) {
            this.enableBrowse();
        }
    }

    // Sets up the file chooser and either a browse button or click-to-browse.
    private void enableBrowse() {
        if (this.fileChooser == null) {
            this.fileChooser = new JFileChooser();
        }
        this.previewAccessory = new PreviewPanel();
        this.fileChooser.setMultiSelectionEnabled(true);
        this.fileChooser.setAcceptAllFileFilterUsed(true);
        this.fileChooser.setDialogTitle(Messages.getMessage("upload"));
        this.fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        this.fileChooser.setAccessory(this.previewAccessory);
        this.fileChooser.addPropertyChangeListener(this.previewAccessory);
        // A browse button takes precedence. When browse_button is yes or 1, a button labelled with
        // browse_text, or with the translated default, is placed at the bottom, and
        // click-to-browse stays off.
        if (this.params.isEnabled("browse_button")) {
            final String text = this.params.getSetting("browse_text");
            if (text != null && !text.equals("")) {
                this.browseButton.setText(text);
            } else {
                this.browseButton.setText(Messages.getMessage("browse"));
            }
            this.browseButton.addActionListener(this.browseListener);
            this.getContentPane().add(this.browseButton, "South");
            return;
        }
        if (this.params.isEnabled("browse")) {
            this.browseEnabled = true;
        }
    }

    /**
     * Reached from the browse button and from left clicks; fileChooser must already exist, and
     * only enableBrowse creates it.
     */
    protected final void chooseAndUpload() {
        final int returnVal = this.fileChooser.showDialog(null, Messages.getMessage("upload"));
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final File[] files = this.fileChooser.getSelectedFiles();
        final ArrayList list = new ArrayList();
        // When getSelectedFiles gives null or an empty array, the single selected file is used
        // instead, if there is one.
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; ++i) {
                final File file = files[i];
                list.add(file);
            }
        } else {
            final File selected = this.fileChooser.getSelectedFile();
            if (selected != null) {
                list.add(selected);
            }
        }

        if (list.size() > 0) {
            // The wait cursor shows only while uploadFiles runs on this thread; setting null
            // restores the inherited cursor.
            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            this.panel.uploadFiles(list);
            this.setCursor(null);
        }
    }

    @Override
    public final void hyperlinkUpdate(final HyperlinkEvent he) {
        final URL url = he.getURL();
        if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // The target comes from the source element's attributes. Each attribute named a or A
            // holds the anchor's own attribute set, where target or TARGET gives the frame name,
            // and the last match wins.
            final Element ele = he.getSourceElement();
            String target = null;
            if (ele instanceof AbstractDocument.AbstractElement) {
                final AbstractDocument.AbstractElement ae = (AbstractDocument.AbstractElement) ele;
                final Enumeration e = ae.getAttributes().getAttributeNames();
                while (e.hasMoreElements()) {
                    final Object o = e.nextElement();
                    if (o.toString().equals("a") || o.toString().equals("A")) {
                        final AttributeSet att = (AttributeSet) ae.getAttribute(o);
                        final Enumeration enu = att.getAttributeNames();
                        while (enu.hasMoreElements()) {
                            final Object ob = enu.nextElement();
                            if (ob.toString().equals("target") || ob.toString().equals("TARGET")) {
                                target = att.getAttribute(ob).toString();
                            }
                        }
                    }
                }
            }
            if (target != null) {
                this.getAppletContext().showDocument(url, target);
            } else {
                // Without a target, the applet context decides where to show the page.
                this.getAppletContext().showDocument(url);
            }
        }
    }

    @Override
    public final void start() {
        super.start();
        // The message is shown as the Lite applet shows it: a page when it is an http(s) URL.
        this.panel.pageText = this.initUrl;
        // The page is loaded on the event thread after start returns, so pageText must be set
        // before the loader is queued.
        SwingUtilities.invokeLater(new PageLoader(this.panel));
        this.repaint();
    }

    public final String getUploadUrl() {
        return this.uploadUrl;
    }

    public final JButton getBrowseButton() {
        return this.browseButton;
    }
}
