/*
 * Main frame of the agent's window mode, with File and Help menus and two bottom tabs that show
 * the running log and the errors. Other code writes into the tabs through appendLog and
 * appendError, which share one trimming routine that keeps each text area to at most
 * MAX_LOG_BUFFER characters. Choosing Exit does not close the frame; it fires a closing event to
 * the listeners registered with addOnClosingListener and leaves the shutdown decision to them.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.common.IEventListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class MainWindow extends JFrame implements ActionListener
{
	public class ClosingEventArgs extends EventArgs
	{
	}

	/**
	 * As an inner class, an instance needs an enclosing window and is created as window.new
	 * OnClosingListener(); subclasses only implement onClosing.
	 */
	public abstract class OnClosingListener implements IEventListener
	{
		public abstract void onClosing(ClosingEventArgs args);

		@Override
		public void onEvent(EventArgs event)
		{
			// The assert runs only when assertions are enabled; otherwise a wrong event type fails
			// at the cast below with ClassCastException.
			assert(event instanceof ClosingEventArgs);

			onClosing((ClosingEventArgs)event);
		}
	}

	private static final long serialVersionUID = -3005076156390440003L;
	private EventHelper<OnClosingListener, ClosingEventArgs> mClosingListeners;

	public void addOnClosingListener(OnClosingListener listener)
	{
		mClosingListeners.addListener(listener);
	}

	private JPanel contentPane;
	private final JTextArea taLogs;
	private final JTextArea taErrors;
	private final JMenuItem mntmExit;
	private final JMenuItem mntmAbout;

	public MainWindow()
	{
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/com/sun/java/swing/plaf/windows/icons/JavaCup32.png")));
		mClosingListeners = new EventHelper<OnClosingListener, ClosingEventArgs>();
		
		setTitle("Sample Suite Agent");
		setBounds(100, 100, 700, 600);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu(Resources.getString("COMMON_FILE"));
		menuBar.add(mnFile);
		
		mntmExit = new JMenuItem(Resources.getString("COMMON_EXIT"));
		mntmExit.addActionListener(this);
		// Alt+X triggers Exit from the keyboard.
		mntmExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.ALT_MASK));
		mnFile.add(mntmExit);
		
		JMenu mnHelp = new JMenu(Resources.getString("COMMON_HELP"));
		menuBar.add(mnHelp);

		mntmAbout = new JMenuItem(Resources.getString("COMMON_ABOUT"));
		mntmAbout.addActionListener(this);
		mnHelp.add(mntmAbout);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		contentPane.add(tabbedPane);

		JScrollPane spLogs = new JScrollPane();
		tabbedPane.addTab(Resources.getString("COMMON_LOG"), null, spLogs, null);
		
		taLogs = new JTextArea();
		taLogs.setLineWrap(true);
		taLogs.setWrapStyleWord(true);
		spLogs.setViewportView(taLogs);

		JScrollPane spErrors = new JScrollPane();
		tabbedPane.addTab(Resources.getString("COMMON_ERROR"), null, spErrors, null);
		
		taErrors = new JTextArea();
		taErrors.setForeground(Color.RED);
		taErrors.setWrapStyleWord(true);
		taErrors.setLineWrap(true);
		spErrors.setViewportView(taErrors);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == mntmAbout)
		{
			// A new dialog is built each time; because it is modal, setVisible returns only after
			// the user dismisses it.
			AboutDialog aboutDialog = new AboutDialog();
			aboutDialog.setLocationRelativeTo(this);
			aboutDialog.setVisible(true);
		}
		else if(e.getSource() == mntmExit)
		{
			mClosingListeners.fireEvent(new ClosingEventArgs());
		}
	}
	
	private final int MAX_LOG_BUFFER = 50000;

	/**
	 * Appends the message plus a line separator; when the total would pass MAX_LOG_BUFFER, the old
	 * text and the new message are joined and cut to their last MAX_LOG_BUFFER characters, so the
	 * oldest text is dropped first. For example, 49,990 existing characters plus an 11-character
	 * message and a one-character separator give 50,002, so the first 2 characters are removed and
	 * the area ends with exactly 50,000.
	 */
	private void apendTextToControl(JTextArea textArea, String message)
	{
		message = message + System.lineSeparator();
		String currentText = textArea.getText();
		if((currentText != null) && ((currentText.length() + message.length()) > MAX_LOG_BUFFER))
		{
			message = currentText + message;
			message = message.substring(message.length() - MAX_LOG_BUFFER);
			textArea.setText("");
		}

		textArea.append(message);
		// Moving the caret to the end makes the scroll pane follow the newest line.
		textArea.setCaretPosition(textArea.getText().length());
	}

	/**
	 * Both append methods lock the same window object, so log and error writes from different
	 * threads run one at a time.
	 */
	synchronized public void appendLog(String message)
	{
		apendTextToControl(taLogs, message);
	}

	synchronized public void appendError(String message)
	{
		apendTextToControl(taErrors, message);
	}
}
