/*
 * Command-line entry point that parses launch arguments into one shared instance, creates and
 * signs in an agent, and keeps it running until told to stop. run registers a shutdown hook,
 * optionally starts a thread that watches the parent process, queues sign-in on the AWT event
 * queue and then blocks reading console commands. After sign-in, start builds the hidden window in
 * Windows mode, wires agent events to the console and window, and starts the agent on the
 * executor. The quit command, the Exit menu, the hook and the parent monitor all call exit, which
 * stops a started agent and clears it so later calls do nothing.
 */
package com.ralrito.agent;

import com.ralrito.agent.task.GenUtil;
import com.ralrito.client.ConnectionContext;
import com.ralrito.client.ServerException;

import java.awt.EventQueue;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.OS;
import org.apache.commons.exec.PumpStreamHandler;

public class PCAgentApplication
{
	/**
	 * Created eagerly; create fills in this same object and returns it, and getInstance hands out
	 * the same one.
	 */
	private static PCAgentApplication sInstance = new PCAgentApplication();
	public static PCAgentApplication getInstance()
	{
		return sInstance;
	}

	public static void main(String[] args)
	{
		create(args).run();
	}

	/**
	 * Argument layout: 0 mode name, 1 application root, 2 data root, 3 core version, 4 and 5
	 * passed to ConnectionContext.init, 6 parent pid (0 turns monitoring off), 7 app id, 8 app
	 * secret, then optional ids. Each failed check prints a message and calls System.exit, so the
	 * method returns only when the counts are valid.
	 */
	public static PCAgentApplication create(String[] arguments)
	{
		if(arguments.length < 9)
		{
			System.out.println("Required application arguments are not provided.");
			System.exit(ExitCode.ERROR_INVALID_ARGUMENTS);
		}

		try
		{
			sInstance.mMode = AppMode.valueOf(arguments[0]);
		}catch(IllegalArgumentException e)
		{
			System.out.println("Invalid application mode.");
			System.exit(ExitCode.ERROR_INVALID_ARGUMENTS);
		}

		if(sInstance.mMode == AppMode.Docker && arguments.length < 10)
		{
			System.out.println("Required application arguments are not provided.");
			System.exit(ExitCode.ERROR_INVALID_ARGUMENTS);
		}
		
		sInstance.mApplicationRoot = arguments[1];
		sInstance.mApplicationDataRoot = arguments[2];
		sInstance.mAgentCoreVersion = arguments[3];
		ConnectionContext.init(arguments[4], arguments[5]);

		sInstance.mParentPid = Integer.parseInt(arguments[6]);
		sInstance.mAgentAppId = arguments[7];
		sInstance.mAgentAppSecret = arguments[8];
		// With exactly 10 arguments, index 9 is the hardware id in Docker mode and the serial
		// number otherwise.
		if(arguments.length > 9)
		{
			if(sInstance.mMode == AppMode.Docker)
			{
				sInstance.mAgentHardwareId = arguments[9];
			}
			else
			{
				sInstance.mAgentSerialNumber = arguments[9];
			}
		}

		// With 11 arguments, Docker reads the serial number from index 9 and the hardware id from
		// index 10, replacing the value set above; other modes accept at most 10 and exit.
		if(arguments.length > 10)
		{
			if(sInstance.mMode == AppMode.Docker)
			{
				sInstance.mAgentSerialNumber = arguments[9];
				sInstance.mAgentHardwareId = arguments[10];
			}
			else
			{
				System.out.println("Required application arguments are not provided.");
				System.exit(ExitCode.ERROR_INVALID_ARGUMENTS);
			}
		}

		return sInstance;
	}
	
	private PCAgentApplication()
	{
	}

	private int mParentPid = 0;
	private String mAgentSerialNumber;
	private String mAgentHardwareId;
	private String mAgentAppId;
	private String mAgentAppSecret;

	private AppMode mMode;
	// Set by the shutdown hook: System.exit blocks for good while shutdown hooks run.
	private volatile boolean mShuttingDown;

	IAgent mAgent;
	MainWindow mMainWindow;
	SimpleDateFormat mDateFormtter = new SimpleDateFormat("MM-dd HH:mm:ss");

	private String mApplicationRoot;
	private String mApplicationDataRoot;
	private String mAgentCoreVersion;
	private ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(2);
	
	public ScheduledExecutorService getExecutorService()
	{
		return mExecutor;
	}

	/**
	 * Runs on the event queue thread. Each failure type maps to its own localized message and exit
	 * code; the specific catches come before Exception so it does not absorb them. start is
	 * reached only when init throws nothing.
	 */
	private void initializeAndStartAgent()
	{
		String message = null;
		int errorCode = 0;
		mAgent = AgentFactory.createAgent(mApplicationRoot, mApplicationDataRoot, mAgentCoreVersion);
		try
		{
			mAgent.init(mAgentSerialNumber, mAgentHardwareId, mAgentAppId, mAgentAppSecret);
		} catch (SecurityException e)
		{
			e.printStackTrace();
			message = Resources.getString("MSG_TIP_INCORRECT_CREDENTIALS");
			errorCode = ExitCode.ERROR_INVALID_CREDENTIALS;
		} catch (ServerException e)
		{
			e.printStackTrace();
			message = Resources.getString("MSG_SERVER_ISSUE");
			errorCode = ExitCode.ERROR_BAD_NET_RESP;
		} catch (IOException e)
		{
			e.printStackTrace();
			message = Resources.getString("MSG_NETWORK_ISSUE");
			errorCode = ExitCode.ERROR_UNEXP_NET_ERR;
		} catch (TimeoutException e)
		{
			e.printStackTrace();
			message = Resources.getString("MSG_SIGNIN_TIMEOUT");
			errorCode = ExitCode.WAIT_TIMEOUT;
		}catch (Exception e)
		{
			e.printStackTrace();
			message = Resources.getString("MSG_UNEXPECTED_ISSUE");
			errorCode = ExitCode.ERROR_UNKNOWN;
		}

		if(message != null)
		{			
			System.out.println(message);
			System.exit(errorCode);
		}

		start();
	}

	public void run()
	{
		// The hook runs when the JVM begins to exit, including after System.exit or an external
		// termination; it acts only while an agent exists, and it sets the flag before exit so the
		// stopped listener skips its own System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				if(mAgent != null)
				{
					String message = "The process is ternimated.";
					if(mMainWindow != null)
					{
						mMainWindow.appendLog(message);
					}

					System.out.println(message);
					mShuttingDown = true;
					exit();
				}
			}
		});

		if(mParentPid != 0)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Each time the parent is missing and maxRetry is above zero, exit is called
					// and maxRetry drops by one; starting from 4, the first four misses call exit
					// and the fifth forces System.exit(0). A check runs every 30 seconds, and each
					// check may itself wait up to 30 seconds.
					int maxRetry = 4;
					while(true)
					{
						try
						{
							while(true)
							{
								if(!isProcessRunning(mParentPid, 30, TimeUnit.SECONDS))
								{
									System.out.println("Parent process exited. Exiting...");
									
									if(maxRetry > 0)
									{
										exit();
									}
									else
									{
										System.exit(0);
									}

									maxRetry--;
								}

								GenUtil.sleep(30 * 1000);
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}					
				}
			}, "Parent Process Monitor Thread").start();

			System.out.println(String.format("Started new thread to monitor parent process. Pid=%s", mParentPid));
		}
		else
		{
			System.out.println("No parent process specified.");
		}
		
		// Sign-in is queued rather than run here because this thread goes on to block on standard
		// input.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					initializeAndStartAgent();
				} catch (Exception e)
				{
					e.printStackTrace();
					System.exit(ExitCode.ERROR_UNKNOWN);
				}
			}
		});

		// Commands are trimmed and compared ignoring case; only quit leaves the loop, after which
		// the window is disposed and the JVM exits with 0.
		try (Scanner scaner = new Scanner(System.in))
		{
			while(true)
			{
				if(scaner.hasNext())
				{
					String line = scaner.nextLine();
					line = line.trim();
					if(line.equalsIgnoreCase("quit"))
					{
						exit();
						break;
					}
					else if(line.equalsIgnoreCase("show"))
					{
						if(mMainWindow != null)
						{
							mMainWindow.setVisible(true);
						}
						else
						{
							if(mMode != AppMode.Windows)
							{
								System.out.println("Application is in console mode.");
							}
						}
					}
					else if(line.equalsIgnoreCase("hide"))
					{
						if(mMainWindow != null)
						{
							mMainWindow.setVisible(false);
						}
						else
						{
							if(mMode != AppMode.Windows)
							{
								System.out.println("Application is in console mode.");
							}
						}
					}
					else
					{
						System.out.println("Unknown command: " + line);
					}
				}
			}
		}

		if(mMainWindow != null)
		{
			mMainWindow.dispose();
		}
		
		System.exit(0);
	}

	/**
	 * Does nothing unless init left the agent initialized. Listeners are attached before
	 * startAsync is queued, so the events it fires reach them.
	 */
	private void start()
	{
		if(mAgent.isInitialized())
		{
			if(mMode == AppMode.Windows)
			{
				mMainWindow = new MainWindow();
				mMainWindow.addOnClosingListener(mMainWindow.new OnClosingListener() {
					@Override
					public void onClosing(MainWindow.ClosingEventArgs args)
					{
						exit();
					}
				});
				mMainWindow.setVisible(false);
			}

			mAgent.addOnApplicationMessageListener(new OnApplicationMessageListener() {
				@Override
				public void onApplicationMessage(ApplicationMessageEventArgs event)
				{
					// Without a device id the line reads "time: letter/message", and with one it
					// reads "time: device letter/message", where time follows the MM-dd HH:mm:ss
					// pattern and letter is the type's priority letter.
					String formattedMessage = event.getDeviceId() == null ? 
							String.format("%s: %s/%s", mDateFormtter.format(new Date(event.getTime())), event.getType().getPriorityLetter(), event.getMessage()):
							String.format("%s: %s %s/%s", mDateFormtter.format(new Date(event.getTime())), event.getDeviceId() == null ? "Agent" : event.getDeviceId(), event.getType().getPriorityLetter(), event.getMessage());

					System.out.println(formattedMessage);
					// Messages at Info priority or above go to the log tab; Error and Fatal also
					// go to the error tab and to standard error below.
					if(event.getType().getPriority() >= MessageType.Info.getPriority())
					{
						if(mMainWindow != null)
						{
							mMainWindow.appendLog(formattedMessage);
						}
					}

					if(event.getType() == MessageType.Error || event.getType() == MessageType.Fatal)
					{
						if(mMainWindow != null)
						{
							mMainWindow.appendError(formattedMessage);
						}
						System.err.println(formattedMessage);
					}
				}
			});

			mAgent.addOnApplicationStoppingListener(new OnApplicationStoppingListener() {
				@Override
				public void onApplicationStopping(ApplicationStoppingEventArgs event)
				{
					String message = "Agent is stopping. Reason=" + event.getReason();
					if(mMainWindow != null)
					{
						mMainWindow.appendLog(message);
					}

					System.out.println(message);
				}
			});

			mAgent.addOnApplicationStoppedListener(new OnApplicationStoppedListener() {
				@Override
				public void onApplicationStopped(ApplicationStoppedEventArgs event)
				{
					String message = "Agent has stopped. ExitCode=" + event.exitCode();
					if(mMainWindow != null)
					{
						mMainWindow.appendLog(message);
					}

					System.out.println(message);

					// The JVM exits with the agent's own exit code, unless it is already shutting down.
					if(!mShuttingDown)
					{
						System.exit(event.exitCode());
					}
				}
			});

			mAgent.addOnApplicationStartingListener(new OnApplicationStartingListener() {
				@Override
				public void onApplicationStarting(ApplicationStartingEventArgs event)
				{
					String message = "Agent is starting...";
					if(mMainWindow != null)
					{
						mMainWindow.appendLog(message);
					}

					System.out.println(message);
				}
			});

			mAgent.addOnApplicationStartedListener(new OnApplicationStartedListener() {
				@Override
				public void onApplicationStarted(ApplicationStartedEventArgs event)
				{
					String message = "Agent has started.";
					if(mMainWindow != null)
					{
						mMainWindow.appendLog(message);
					}

					System.out.println(message);
				}
			});

			String message = "Starting agent...";
			if(mMainWindow != null)
			{
				mMainWindow.appendLog(message);
			}
			

			System.out.println(message);

			mExecutor.execute(new Runnable(){
				@Override
				public void run()
				{
					mAgent.startAsync();
				}				
			});
		}
	}

	/**
	 * Stops the agent only if it has started, then drops the reference so later calls from the
	 * hook, the monitor or the menu do nothing; an agent that never started is left in place.
	 */
	final void exit()
	{
		if(mAgent != null)
		{
			if(mAgent.isStarted())
			{
				mAgent.stop();
				mAgent = null;
			}
		}
	}
	
	/**
	 * Looks up the pid with tasklist piped into findstr on Windows and with ps -p elsewhere; both
	 * exit with 0 when the process is listed and 1 when it is not, so an exit value of 0 means
	 * running. The watchdog kills the command once it runs past the timeout.
	 */
	private boolean isProcessRunning(int pid, int timeout, TimeUnit timeunit) throws IOException
	{
		String line;
		if(OS.isFamilyWindows())
		{
			line = "cmd /c \"tasklist /FI \"PID eq " + pid + "\" | findstr " + pid + "\"";
		}
		else
		{
			line = "ps -p " + pid;
		}

		CommandLine cmdLine = CommandLine.parse(line);
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(null, null, null));
		// exit value 1 means "not found" and must not raise an exception
		executor.setExitValues(new int[]{0, 1});
		ExecuteWatchdog timeoutWatchdog = new ExecuteWatchdog(timeunit.toMillis(timeout));
		executor.setWatchdog(timeoutWatchdog);

		int exitValue = executor.execute(cmdLine);
		return exitValue == 0;
	}

	public enum AppMode
	{
		Console((byte) 0),
		Windows((byte) 1),
		Docker((byte) 3);

		private byte mValue;

		private AppMode(byte value)
		{
			mValue = value;
		}

		public byte value()
		{
			return mValue;
		}

		/**
		 * Returns the constant with the given byte value, for example 3 gives Docker, and returns
		 * null for an unmatched value such as 2.
		 */
		public static AppMode fromByte(byte value)
		{
			for (AppMode type : AppMode.values())
			{
				if (type.mValue == value)
				{
					return type;
				}
			}

			return null;
		}
	}
}
