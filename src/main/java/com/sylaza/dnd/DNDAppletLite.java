/*
 * Applet that hosts a drag-and-drop upload panel, builds the upload URL from applet parameters and
 * shows a message or a loaded page in an editor pane. The constructor runs a privileged setup
 * action, then wires the drop handler and layout. The applet lifecycle then calls init, which
 * fills config for the panel, and start, which fills the editor. Clicked links open through the
 * applet context.
 */
package com.sylaza.dnd;

import java.net.URL;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;

public class DNDAppletLite extends javax.swing.JApplet implements HyperlinkListener {
	public unnamed.UploadDropPanel panel;
	private String sessionId;
	private String banner = "Drop Upload Lite. Version 4.10";
	private String copyright = "Copyright (c) 2003-2009 Sample Works (Pvt) Ltd.";
	private String homepage = "http://www.sample-works.example/";
	private String message = "Select the files to be uploaded, then Drag and Drop them into this box.";
	public JEditorPane editor;
	private unnamed.AppletParams config = new unnamed.AppletParams();
	public unnamed.DropHandler dropHandler = new unnamed.DropHandler(this);
	
	public DNDAppletLite() {		
	    // The setup action must assign panel and editor, since the lines below dereference both.
	    java.security.AccessController.doPrivileged(new unnamed.AppletSetupAction(this));
		
		panel.setDropHandler( dropHandler );

		getContentPane().setLayout( new java.awt.BorderLayout() );
		getContentPane().add( panel.getScrollPane(), "Center" );
		editor.addHyperlinkListener(this);
	}
	
	public void init() {
        System.out.println(banner);
        System.out.println(copyright);
        System.out.println(homepage);

		// A fresh Properties and the applet reference are set before the first getSetting call
		// below.
		config.properties = new java.util.Properties();
		config.applet = this;
		
		if (config.getSetting("message") != null)
			message = config.getSetting("message");
		
		String url = "http://203.0.113.10/upload.php";
		
		if (config.getSetting("url") != null)
			url = config.getSetting("url"); 
		
		sessionId = config.getSetting("session_id");
		
		// Joins with & when a query already exists, else with ?: id 7 turns upload.php?a=1 into
		// upload.php?a=1&session_id=7.
		if (sessionId != null) {
			if (url.indexOf('?') != -1) {
				url = url + "&session_id=" + sessionId;
			} else {
				url = url + "?session_id=" + sessionId;
			}
		}
		
		config.setSetting("url", url);
        
		panel.setAuthToken(config.getSetting("chap"));
		if (config.getSetting("extra_header") != null)
			config.setSetting("extra_header", config.getSetting("extra_header"));
					
		panel.setSettings( config );
	}
	
	public void start() 
	{
		super.start();
		try 
		{
			// Text that is not an http or https URL jumps to the catch and is shown as plain text,
			// as is a URL that fails to load.
			if (!message.startsWith("http://") && 
				!message.startsWith("https://"))
			{
				throw new Exception();
			}
			editor.setPage(new java.net.URL( message ));
		} catch (Exception e) {		
			editor.setText( message );
		}
		editor.repaint();
		repaint();
	}
	
	//* HyperlinkListener Interface
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		URL url = e.getURL();		
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
		
			return; // Ignore
		
		// Try to find the target
		javax.swing.text.Element ele = e.getSourceElement();
		
		String target = null;
		
		// Looks for the a tag attribute, whose value is itself an attribute set, and reads its
		// target; the last match wins.
		if (ele instanceof javax.swing.text.AbstractDocument.AbstractElement)
		{
			Enumeration en = ele.getAttributes().getAttributeNames();
			
			while (en.hasMoreElements())
			{
				Object attrObj = en.nextElement();
				if (!attrObj.toString().equals("a") && !attrObj.toString().equals("A"))
				{
					continue;
				}
				AttributeSet attrs = (AttributeSet)((javax.swing.text.AbstractDocument.AbstractElement) ele).getAttribute(attrObj);
				
				Enumeration targetAttr = attrs.getAttributeNames();
				while (targetAttr.hasMoreElements())
				{
					Object key = targetAttr.nextElement();
					if (!key.toString().equals("target") && !key.toString().equals("TARGET"))
					{
						continue;
					}
					
					target = attrs.getAttribute(key).toString();
				}
			}
		}
		
		if (target != null)
		{
			getAppletContext().showDocument(url, target);
		}
		else
		{
			getAppletContext().showDocument(url);
		}
	}
}
