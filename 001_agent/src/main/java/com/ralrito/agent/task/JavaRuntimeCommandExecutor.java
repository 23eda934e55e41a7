/*
 * Runs an external program in a child process and drains its standard output and standard error
 * into two files on background threads. start launches the process from a single command string or
 * an argument array, starts one writer thread per stream, and submits a waitFor task whose Future
 * marks the exit. execute calls start and then polls that Future every five seconds until the
 * process ends or cancellation is requested. kill destroys the process and waits for both writers.
 * start must run, directly or through execute, before hasExited is called.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.extension.ICancellationToken;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Executes an external command with redirects to stdout/stderror to given files.
 */
public class JavaRuntimeCommandExecutor
{
    /**
     * Set only by the single-string constructor; Runtime.exec splits this string on whitespace, so
     * arguments that contain spaces need the array form.
     */
    private String mCommand;
    /**
     * Set by the array and list constructors, and passed to Runtime.exec as separate arguments
     * with no shell parsing.
     */
    private String[] mCommands;
    private String mStdOutOutputFile;
    private String mStdErrorOutputFile;
    private Process mProcess = null;
    private Integer mReturnCode;
    Thread mStdOutWriterThread = null;
    Thread mStdErrorWriterThread = null;
    Future<?> mCheckExitedThread = null;

    JavaRuntimeCommandExecutor(String command, String stdOutOutputFile, String stdErrorOutputFile)
    {
        if(command == null || command.isEmpty())
        {
            throw new IllegalArgumentException("'command' cannot be null or empty.");
        }
        mCommand = command;
        mStdOutOutputFile = stdOutOutputFile;
        mStdErrorOutputFile = stdErrorOutputFile;
    }

    JavaRuntimeCommandExecutor(String[] commands, String stdOutOutputFile, String stdErrorOutputFile)
    {
        if(commands == null || commands.length == 0)
        {
            throw new IllegalArgumentException("'commands' cannot be null or empty.");
        }
        mCommands = commands;
        mStdOutOutputFile = stdOutOutputFile;
        mStdErrorOutputFile = stdErrorOutputFile;
    }

    JavaRuntimeCommandExecutor(List<String> commands, String stdOutOutputFile, String stdErrorOutputFile)
    {
        if(commands == null || commands.size() == 0)
        {
            throw new IllegalArgumentException("'commands' cannot be null or empty.");
        }
        // The list is copied into a new array, so later changes to the caller's list do not reach
        // the command.
        mCommands = new String[commands.size()];
        commands.toArray(mCommands);
        mStdOutOutputFile = stdOutOutputFile;
        mStdErrorOutputFile = stdErrorOutputFile;
    }

    /**
     * Copies a process stream into destFile in 100 KiB chunks until end of stream. Open and I/O
     * errors are printed, not thrown, so the writer thread just ends and the output file may be
     * missing or short.
     */
    private void saveOutput(InputStream inputStream, String destFile)
    {
        int BUFFER = 100 * 1024;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream destOutputStream = null;
        try
        {
            byte data[] = new byte[BUFFER];

            fileOutputStream = new FileOutputStream(destFile);
            destOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
            int currentByte;
            while ((currentByte = inputStream.read(data, 0, BUFFER)) != -1)
            {
                destOutputStream.write(data, 0, currentByte);
            }
            destOutputStream.flush();

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the buffered wrapper also closes the FileOutputStream under it, so the raw
            // stream is closed directly only when the wrapper was never made.
            if (destOutputStream != null)
            {
                GenUtil.safeClose(destOutputStream);
            }
            else if (fileOutputStream != null)
            {
                GenUtil.safeClose(fileOutputStream);
            }
            if (inputStream != null)
            {
                GenUtil.safeClose(inputStream);
            }
        }
    }

    /** Execute the external command in a child process, and return immediately. */
    public void start() throws IOException
    {
        // Each instance runs its command once; a second start throws IllegalStateException.
        if(mProcess != null)
        {
            throw new IllegalStateException("Already started.");
        }

        // execute the command
        if(mCommand != null)
        {
            mProcess = Runtime.getRuntime().exec(mCommand);
        }
        else if(mCommands != null)
        {
            mProcess = Runtime.getRuntime().exec(mCommands);
        }

        // Both streams are drained at the same time on separate threads, because a child whose
        // unread pipe buffer fills can block and never exit.
        mStdOutWriterThread = new Thread(new Runnable(){
            @Override
            public void run()
            {
                saveOutput(mProcess.getInputStream(), mStdOutOutputFile);
            }
        });
        mStdOutWriterThread.start();

        mStdErrorWriterThread = new Thread(new Runnable(){
            @Override
            public void run()
            {
                saveOutput(mProcess.getErrorStream(), mStdErrorOutputFile);
            }
        });
        mStdErrorWriterThread.start();

        // waitFor runs on its own executor so that hasExited and execute can poll the Future
        // instead of blocking. The executor is shut down once the task is in, so its thread ends
        // with it.
        ExecutorService checkExitedExecutor = Executors.newSingleThreadScheduledExecutor();
        mCheckExitedThread = checkExitedExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The exit code is stored here; an interrupted wait, as from cancel(true),
                    // leaves mReturnCode null.
                    mReturnCode = mProcess.waitFor();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        });
        checkExitedExecutor.shutdown();
    }

    /** Execute the external command in a child process, and wait for it to finish.
     * @throws IOException */
    public void execute(ICancellationToken cancellationToken, Runnable onCancellation, Runnable onWaiting) throws IOException
    {
        // Each pass of the loop checks for cancellation, checks for exit, calls onWaiting and
        // sleeps 5 s. For a 12 s process, onWaiting runs at about 0, 5 and 10 s, and the exit is
        // seen at the 15 s check.
        start();
        while (true)
        {
            if (cancellationToken.isCancellationRequested())
            {
                // onCancellation runs before the process is destroyed and the waitFor task is
                // cancelled.
                onCancellation.run();
                mProcess.destroy();
                mCheckExitedThread.cancel(true);
                return;
            }
            if(mCheckExitedThread.isDone())
            {
                break;
            }

            onWaiting.run();
            // idle while process is working
            GenUtil.sleep(5*1000);
        }

        mProcess.destroy();
    }

    /** Kill a currently running child command process forcibly and wait for its output to be written. */
    public void kill()
    {
        // Destroying the process first lets both writer threads reach end of stream, so the joins
        // below can return.
        if(mProcess != null)
        {
            mProcess.destroy();
        }

        if(mStdOutWriterThread != null && mStdOutWriterThread.isAlive())
        {
            try
            {
                mStdOutWriterThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if(mStdErrorWriterThread != null && mStdErrorWriterThread.isAlive())
        {
            try
            {
                mStdErrorWriterThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // The waitFor task is cancelled only while it is still running; a finished task keeps the
        // return code it recorded.
        if(mCheckExitedThread != null && !mCheckExitedThread.isDone())
        {
            mCheckExitedThread.cancel(true);
        }
    }

    public boolean hasExited()
    {
        // Throws NullPointerException if called before start, because the Future is created there.
        return mCheckExitedThread.isDone();
    }

    /** Get the return code of the the execution. */
    public int getReturnCode()
    {
        // Prefers the code captured by waitFor, and otherwise asks the process, whose exitValue
        // throws IllegalThreadStateException while it is still running. Returns 0 if the command
        // was never started.
        if(mReturnCode != null)
        {
            return mReturnCode;
        }
        if(mProcess != null)
        {
            return mProcess.exitValue();
        }
        return 0;
    }
}
