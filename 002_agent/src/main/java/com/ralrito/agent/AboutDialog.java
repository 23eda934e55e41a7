/*
 * Shows a modal About box with a title, fixed text lines and two clickable contact labels, and
 * closes itself when OK is pressed. The constructor builds the whole layout: a title strip at the
 * top, an OK button strip at the bottom and an absolutely positioned center panel. Clicking the
 * contact or website label hands a URI to the platform desktop, which opens the mail client or the
 * browser. The title and button text come from Resources, so those keys must exist in the bundle.
 */
package com.ralrito.agent;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 9072818595987726185L;
	private final JPanel titlePanel = new JPanel();

	public AboutDialog() 
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(AboutDialog.class.getResource("/com/sun/java/swing/plaf/windows/icons/Inform.gif")));
		setType(Window.Type.POPUP);
		setResizable(false);
		// Application modality blocks input to every other window of the application, so a
		// caller's setVisible(true) does not return until dispose runs.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle(Resources.getString("COMMON_ABOUT"));

		setModal(true);
		setSize(450, 300);
		getContentPane().setLayout(new BorderLayout());
		titlePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(titlePanel, BorderLayout.NORTH);
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));

		JLabel lblTitle = new JLabel("Agent for Sample Suite");
		lblTitle.setHorizontalAlignment(SwingConstants.RIGHT);
		titlePanel.add(lblTitle);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Resources.getString("COMMON_OK"));
		okButton.addActionListener(this);
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Making OK the default button lets Enter close the dialog through the same
		// actionPerformed path.
		getRootPane().setDefaultButton(okButton);

		JPanel contentPanel = new JPanel();
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager each label keeps the bounds set below; y values of 10, 31, 56,
		// 119 and 138 stack the labels top-down inside the fixed 450 by 300 window, which is why
		// the dialog is not resizable.
		contentPanel.setLayout(null);

		JLabel lblVersion = new JLabel("Version: 1.0.0");
		lblVersion.setBounds(10, 10, 414, 11);
		contentPanel.add(lblVersion);

		JLabel lblCopyright1 = new JLabel("© 2017 Sample Suite.");
		lblCopyright1.setBounds(10, 31, 414, 15);
		contentPanel.add(lblCopyright1);

		JLabel lblCopyright2 = new JLabel("All rights reserved.");
		lblCopyright2.setBounds(10, 56, 414, 15);
		contentPanel.add(lblCopyright2);
		
		JLabel lblSupport = new JLabel("<html>" + "Contact: <a href=\\\"\\\">support@samplesuite.example</a></html>");
		lblSupport.setBounds(10, 119, 414, 15);
		// The href is empty, so the link text alone does nothing; this listener opens the mail
		// client on any click inside the label's bounds.
		lblSupport.addMouseListener(new MouseAdapter()
		{
		    @Override
			public void mouseClicked(MouseEvent event)
		    {
		        // A bad URI or a failed launch is only printed, and the dialog stays open.
		        try 
		        {
		        	Desktop.getDesktop().mail(new URI("mailto:support@samplesuite.example"));
		        }
		        catch (URISyntaxException | IOException e) 
		        {
		        	e.printStackTrace();
		        }
		    }
		});
		contentPanel.add(lblSupport);
		
		JLabel lblWebsite = new JLabel("<html>" + "Website: <a href=\\\"\\\">http://www.samplesuite.example/</a></html>");
		lblWebsite.setBounds(10, 138, 414, 15);
		lblWebsite.addMouseListener(new MouseAdapter()
		{
		    @Override
			public void mouseClicked(MouseEvent event)
		    {
		        try 
		        {
		        	Desktop.getDesktop().browse(new URI("http://www.samplesuite.example"));
		        }
		        catch (URISyntaxException | IOException e) 
		        {
		        	e.printStackTrace();
		        }
		    }
		});
		contentPanel.add(lblWebsite);
	}

	/**
	 * Only the OK button registers this listener, so every action here means close; dispose
	 * releases the dialog and ends the modal wait.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.dispose();
	}
}
