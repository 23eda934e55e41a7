/*
 * Runs an abstract action repeatedly on a java.util.Timer thread, with start, stop, pause and
 * resume all deciding their behaviour by whether mTimer is null. Each start or resume creates a
 * fresh Timer, because a cancelled one cannot be reused. Stop and pause both cancel the timer in
 * the same way.
 */
package com.ralrito.agent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 周期执行的操作实体
 */
public abstract class PeridicalTaskActioner extends Actioner{
    private int mInterval;
    private Timer mTimer;

    /**
     * interval is the period in milliseconds between runs and must be positive.
     */
    public PeridicalTaskActioner(String name, AgentCore agentCore, int interval) {
        super(name, agentCore);
        if(interval <= 0){
            throw new IllegalArgumentException("'interval' should be greater than 0.");
        }
        mInterval = interval;
    }

    protected abstract void DoAction();

    private void startInternal(){
        mTimer = new Timer();
        // The first run comes 5000 ms after scheduling, and each later run is scheduled mInterval
        // ms after the previous one actually started, so delays carry over. Exceptions are caught
        // and sent as error messages, because an exception escaping a TimerTask kills the timer
        // thread and ends all further runs.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    DoAction();
                }catch (RuntimeException e){
                    sendMessage(null, MessageType.Error, e, "Runtime exception occured.");
                }
                catch (Exception e){
                    sendMessage(null, MessageType.Error, e, "Unknown exception occured.");
                }
            }
        }, 5000, mInterval);
    }

    public synchronized void start(){
        if(mTimer != null){
            sendMessage(null, MessageType.Info, "%s is already runing.", mName);
            return;
        }

        sendMessage(null, MessageType.Info, "%s is starting...", mName);
        startInternal();
        sendMessage(null, MessageType.Info, "%s started.", mName);
    }

    protected void stopInternal(){
        if(mTimer != null){
            mTimer.cancel();
            // purge drops the cancelled task from the queue. Setting mTimer to null is what the
            // start, stop, pause and resume checks read as not running.
            mTimer.purge();
            mTimer = null;
        }
    }

    public synchronized void stop(){
        if(mTimer == null){
            sendMessage(null, MessageType.Info, "%s is not runing.", mName);
            return;
        }

        sendMessage(null, MessageType.Info, "%s is stopping...", mName);
        stopInternal();
        sendMessage(null, MessageType.Info, "%s stopped.", mName);
    }

    public synchronized void pause(){
        if(mTimer == null) {
            sendMessage(null, MessageType.Info, "%s is not runing.", mName);
            return;
        }

        sendMessage(null, MessageType.Info, "%s is pausing...", mName);
        stopInternal();
        sendMessage(null, MessageType.Info, "%s paused.", mName);
    }

    public synchronized void resume() {
        if(mTimer != null){
            sendMessage(null, MessageType.Info, "%s is already runing.", mName);
            return;
        }

        sendMessage(null, MessageType.Info, "%s is resuming...", mName);
        startInternal();
        sendMessage(null, MessageType.Info, "%s resumed.", mName);
    }
}
