/*
 * Runs one device task through a plug-in task executor and reports one result to the server.
 * executeAsync creates the executor and wires its message, detail and data events to logging and
 * server reports. It then starts a worker that runs the task and a monitor that waits for it. The
 * two share mResult, guarded by its own lock, and two latches: mSignal, released by the worker or
 * by abortAsync, and mTaskCompletionSignal, released only by the worker. The monitor enforces the
 * task timeout and cancels through the token, then calls onComplete, which reports the result and
 * notifies the completion listeners.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.IDeviceTaskExecutor;
import com.ralrito.agent.extension.IDeviceTaskExecutorMessageEventArgs;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultDataEventArgs;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultDetailEventArgs;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.task.DeviceTaskImpl;
import com.ralrito.agent.task.OnDeviceTaskExecutorMessageListener;
import com.ralrito.agent.task.OnDeviceTaskExecutorResultDataListener;
import com.ralrito.agent.task.OnDeviceTaskExecutorResultDetailListener;
import com.ralrito.client.DeviceTask;
import com.ralrito.client.DeviceTaskResult;
import com.ralrito.client.DeviceTaskResultData;
import com.ralrito.client.DeviceTaskResultDataCollection;
import com.ralrito.client.DeviceTaskResultDetail;
import com.ralrito.client.ServerException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceTaskExecutor extends Actioner {
	
	/**
	 * Null when the device is not connected; the worker then reports Aborted without running the
	 * executor.
	 */
	private ISmartDevice mDevice;
	private DeviceTask mTask;
	/**
	 * Released when the worker finishes or when abortAsync runs; the monitor waits on it for the
	 * task timeout.
	 */
	private CountDownLatch mSignal = new CountDownLatch(1);
	/**
	 * Released only by the worker, so waiters learn that the executor has actually returned, not
	 * just that the task was aborted.
	 */
	private CountDownLatch mTaskCompletionSignal = new CountDownLatch(1);
	private DeviceTaskResult mResult;
	/**
	 * Cleared on timeout or abort so that a later executor result or exception cannot overwrite
	 * the Timeout or Aborted status already written; the worker reads it under the mResult lock.
	 */
	private boolean mTakeTaskExecutorResult = true;
	private IDeviceTaskExecutor mExecutor;
	/* Execution Context */
	private ExecutionContext mExecutionContext;
	/**
	 * Its token is passed into execute; cancelling it is how timeout and abort ask the executor to
	 * stop.
	 */
	private CancellationTokenSource mCancellationTokenSource = new CancellationTokenSource();

	private EventHelper<OnTaskCompletedListener, TaskCompletedEventArgs> mTaskCompletedListeners = new EventHelper<OnTaskCompletedListener, TaskCompletedEventArgs>();

	/**
	 * Pre-fills the result with the task and subscription ids, so each report, including the early
	 * Aborted ones from executeAsync, identifies the task.
	 */
	public DeviceTaskExecutor(AgentCore agentCore, ExecutionContext ctx,
			ISmartDevice device, DeviceTask task) {
		super(String.format("Device task executor"), agentCore);
		this.mExecutionContext = ctx;
		this.mTask = task;
		this.mDevice = device;
		this.mResult = new DeviceTaskResult();
		this.mResult.setDeviceTaskId(mTask.getId());
		this.mResult.setSubscriptionId(mTask.getSubscriptionId());
	}

	/**
	 * Taken from the task's job execution id, not the task id.
	 */
	public String getExecutionId() {
		return mTask.getJobExecutionId();
	}

	private Thread mWorkerThread = new Thread() {

		public void run() {
			// With no device the result becomes Aborted with one abort, and execution is skipped.
			// The executor is still closed; it is non-null here because executeAsync returns
			// before starting threads when creation fails.
			if (DeviceTaskExecutor.this.mDevice == null) {
				DeviceTaskExecutor.this.mResult
						.setResultLevel(com.ralrito.client.ResultLevel.Aborted);
				DeviceTaskExecutor.this.mResult.setAbortCount(1);
				DeviceTaskExecutor.this.mResult
						.setMessage("Device is not connected or in an error state.");
				try {
					mExecutor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				try {

					// Blocks until the executor finishes or reacts to the cancellation token.
					DeviceTaskExecutionResult r = mExecutor.execute(
							mExecutionContext, DeviceTaskExecutor.this.mDevice,
							new DeviceTaskImpl(DeviceTaskExecutor.this.mTask),
							mCancellationTokenSource.getToken());
					synchronized (DeviceTaskExecutor.this.mResult) {
						// The executor's counts and message are copied only while no timeout or
						// abort has claimed the result. The level is converted between the two
						// ResultLevel types through its byte value.
						if (mTakeTaskExecutorResult) {
							DeviceTaskExecutor.this.mResult.setAbortCount(r
									.getAbortCount());
							DeviceTaskExecutor.this.mResult.setErrorCode(r
									.getErrorCode());
							DeviceTaskExecutor.this.mResult.setFailCount(r
									.getFailCount());
							DeviceTaskExecutor.this.mResult.setPassCount(r
									.getPassCount());
							DeviceTaskExecutor.this.mResult.setSkipCount(r
									.getSkipCount());
							DeviceTaskExecutor.this.mResult.setMessage(r
									.getMessage());
							DeviceTaskExecutor.this.mResult.setResultLevel(com.ralrito.client.ResultLevel
									.fromByte(r.getResultLevel().value()));
						}
					}

					if (r.getResultLevel() == com.ralrito.agent.extension.ResultLevel.Passed) {

						sendMessage(
								DeviceTaskExecutor.this.mDevice == null ? "?"
										: DeviceTaskExecutor.this.mDevice
												.getId(),
								MessageType.Debug,
								"Task '%s' completed. Result:%s (TaskId=%s)",
								DeviceTaskExecutor.this.mTask.getName(),
								r.getResultLevel().toString(),
								DeviceTaskExecutor.this.mTask.getId());

					} else {

						sendMessage(
								DeviceTaskExecutor.this.mDevice == null ? "?"
										: DeviceTaskExecutor.this.mDevice
												.getId(),
								MessageType.Debug,
								"Task '%s' completed. Result:%s, Message:%s (TaskId=%s)",
								DeviceTaskExecutor.this.mTask.getName(),
								r.getResultLevel().toString(), r.getMessage(),
								DeviceTaskExecutor.this.mTask.getId());
					}

				} catch (TaskCancelledException e) {

					// Cancellation leaves mResult as the monitor or abortAsync set it; only a
					// debug message is logged.
					sendMessage(
							DeviceTaskExecutor.this.mDevice == null ? "?"
									: DeviceTaskExecutor.this.mDevice.getId(),
							MessageType.Debug,
							"Task '%s' has been cancelled. (TaskId=%s)",
							DeviceTaskExecutor.this.mTask.getName(),
							DeviceTaskExecutor.this.mTask.getId());

				} catch (RuntimeException | Error e) {

					e.printStackTrace();
					// A runtime exception or error becomes one failure with a message like
					// "java.lang.IllegalStateException: bad state", again only if the result is
					// still the executor's to write.
					synchronized (DeviceTaskExecutor.this.mResult) {
						if (mTakeTaskExecutorResult) {
							DeviceTaskExecutor.this.mResult.setFailCount(1);
							DeviceTaskExecutor.this.mResult
									.setResultLevel(com.ralrito.client.ResultLevel.Failed);
							DeviceTaskExecutor.this.mResult.setMessage(e
									.getClass().getName()
									+ ": "
									+ e.getMessage());
						}
					}

					sendMessage(
							DeviceTaskExecutor.this.mDevice == null ? "?"
									: DeviceTaskExecutor.this.mDevice.getId(),
							MessageType.Debug,
							"Exception  occured in task '%s'. (TaskId=%s)",
							DeviceTaskExecutor.this.mTask.getName(),
							DeviceTaskExecutor.this.mTask.getId());

				}  finally {

					try {
						// This branch closes the executor on success, cancellation and failure
						// alike; close errors are printed and ignored.
						mExecutor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			// Both latches are released whichever branch ran: the first frees the monitor early,
			// and the second answers waitForTaskComplete.
			DeviceTaskExecutor.this.mSignal.countDown();
			DeviceTaskExecutor.this.mTaskCompletionSignal.countDown();

		}

	};

	private Thread mMonitorThread = new Thread() {

		public void run() {

			try {
				// Waits the task timeout in minutes; a timeout of 10 waits up to 10 minutes. True
				// means the worker finished or abortAsync released the latch.
				if (!DeviceTaskExecutor.this.mSignal.await(
						DeviceTaskExecutor.this.mTask.getTimeout(),
						TimeUnit.MINUTES)) {

					// The flag is cleared in the same lock that writes Timeout, so the worker
					// cannot copy its result in between.
					synchronized (DeviceTaskExecutor.this.mResult) {
						DeviceTaskExecutor.this.mTakeTaskExecutorResult = false;
						DeviceTaskExecutor.this.mResult.setAbortCount(1);
						DeviceTaskExecutor.this.mResult
								.setResultLevel(com.ralrito.client.ResultLevel.Timeout);
						DeviceTaskExecutor.this.mResult.setMessage(String.format(
								"Task did not complete within %d minute(s).",
								DeviceTaskExecutor.this.mTask.getTimeout()));
					}

					sendMessage(
							DeviceTaskExecutor.this.mDevice == null ? "?"
									: DeviceTaskExecutor.this.mDevice.getId(),
							MessageType.Debug,
							"Task '%s' execution timeout. Cancelling the execution... (TaskId=%s)",
							DeviceTaskExecutor.this.mTask.getName(),
							DeviceTaskExecutor.this.mTask.getId());

					// Cancels the token so the executor can stop, typically by throwing
					// TaskCancelledException.
					DeviceTaskExecutor.this.abortExecutor();

					sendMessage(
							DeviceTaskExecutor.this.mDevice == null ? "?"
									: DeviceTaskExecutor.this.mDevice.getId(),
							MessageType.Debug,
							"Waiting 2 minutes for task '%s' to cancel its execution... (TaskId=%s)",
							DeviceTaskExecutor.this.mTask.getName(),
							DeviceTaskExecutor.this.mTask.getId());

					// Waits a grace period of 120 seconds on the worker-only latch; the outcome is
					// only logged.
					if (waitForTaskComplete(60 * 2)) {

						sendMessage(
								DeviceTaskExecutor.this.mDevice == null ? "?"
										: DeviceTaskExecutor.this.mDevice
												.getId(),
								MessageType.Debug,
								"Cancelling task '%s' succeeded. (TaskId=%s)",
								DeviceTaskExecutor.this.mTask.getName(),
								DeviceTaskExecutor.this.mTask.getId());
					} else {

						sendMessage(
								DeviceTaskExecutor.this.mDevice == null ? "?"
										: DeviceTaskExecutor.this.mDevice
												.getId(),
								MessageType.Warning,
								"Cancelling task '%s' timeout. Shutting it down. (TaskId=%s)",
								DeviceTaskExecutor.this.mTask.getName(),
								DeviceTaskExecutor.this.mTask.getId());
					}
				}

				// Runs after a timely finish, after an abort, and after a timeout whether or not
				// cancelling succeeded. An executor still running cannot change the reported
				// Timeout, because the flag is already cleared. An interrupt skips this call, so
				// no result is reported.
				onComplete();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * The latches are single-use, so one instance serves one run.
	 */
	public void executeAsync() {

		try {
			// A NoClassDefFoundError from missing dependencies and a null executor both end as
			// Aborted "Unsupported task type.". That result is reported at once through
			// onComplete, and neither thread is started.
			mExecutor = mAgentCore.getPlatformServices().createTaskExecutor(
					mTask.getTaskTypeId(), mAgentCore);
		} catch (NoClassDefFoundError e) {
			// Dependency missing
			mResult.setAbortCount(1);
			mResult.setResultLevel(com.ralrito.client.ResultLevel.Aborted);
			mResult.setMessage("Unsupported task type.");

			sendMessage(
					mDevice == null ? "?" : mDevice.getId(),
					MessageType.Error,
					"Failed to create task executor. One or more of the dependencies are missing. TaskTypeId=%s, %s:%s",
					mTask.getTaskTypeId(), e.getClass().getName(),
					e.getMessage());
			onComplete();
			return;
		}

		if (mExecutor == null) {
			mResult.setAbortCount(1);
			mResult.setResultLevel(com.ralrito.client.ResultLevel.Aborted);
			mResult.setMessage("Unsupported task type.");

			sendMessage(
					mDevice == null ? "?" : mDevice.getId(),
					MessageType.Warning,
					"Task type '%s' is unsupported. (TaskId=%s, TaskTypeId=%s)",
					mTask.getName(), mTask.getId(), mTask.getTaskTypeId());

			onComplete();
			return;
		}

		// Listeners are registered before the worker starts, so events raised during execute are
		// forwarded.
		mExecutor
				.addMessageListener(new OnDeviceTaskExecutorMessageListener() {

					@Override
					public void onMessage(
							IDeviceTaskExecutorMessageEventArgs eventArgs) {
						String message = null;
						// With progress, the message reads like "'Flash' executor: writing
						// Progress: 40%. (TaskId=7)"; without progress, that part is left out.
						if (eventArgs.getProgress() != null) {
							message = String.format(
									"'%s' executor: %s Progress: %d%%. (TaskId=%s)",
									mTask.getName(), eventArgs.getMessage(),
									eventArgs.getProgress(), mTask.getId());
						} else {
							message = String.format("'%s' executor: %s (TaskId=%s)",
									mTask.getName(), eventArgs.getMessage(), mTask.getId());
						}

						sendMessage(
								mDevice == null ? "?" : mDevice.getId(),
								MessageType.Info, message);
					}

				});
		
		mExecutor.addResultDetailListener(new OnDeviceTaskExecutorResultDetailListener(){

			@Override
			public void onResultDetail(IDeviceTaskExecutorResultDetailEventArgs eventArgs) {
				
				// Each detail event is reported to the server at once, with the event label sent
				// as the message. Report failures are printed and not passed back to the executor.
				try {
					DeviceTaskResultDetail detail = new DeviceTaskResultDetail();
					detail.setSubscriptionId(mTask.getSubscriptionId());
					detail.setTaskExecutionId(mTask.getJobTaskExecutionId());
					detail.setType(eventArgs.getType());
					detail.setResult(com.ralrito.client.ResultLevel.fromByte(eventArgs.getResult().value()));
					detail.setMessage(eventArgs.getLabel());
				    getDeviceManager().reportDeviceTaskResultDetail(detail);
				    
				} catch (ServerException | SecurityException | IOException e) {
					e.printStackTrace();
				}
			
				
			}
			
		});
		
		mExecutor.addResultDataListener(new OnDeviceTaskExecutorResultDataListener(){

			@Override
			public void onResultData(IDeviceTaskExecutorResultDataEventArgs eventArgs) {
				
				try {
					DeviceTaskResultDataCollection detail = new DeviceTaskResultDataCollection();
					detail.setSubscriptionId(mTask.getSubscriptionId());
					detail.setTaskExecutionId(mTask.getJobTaskExecutionId());
					detail.setType(eventArgs.getType());
					detail.setLabel(eventArgs.getLabel());
					
					// Null or empty data leaves the collection's data unset; otherwise each item's
					// name, unit and value are copied one to one.
					if (eventArgs.getData() != null && eventArgs.getData().length > 0)
					{
						DeviceTaskResultData data[] = new DeviceTaskResultData[eventArgs.getData().length];
						
						for (int i=0; i< eventArgs.getData().length; i++)
						{
							data[i] = new DeviceTaskResultData();
							data[i].setName(eventArgs.getData()[i].getName());
							data[i].setUnit(eventArgs.getData()[i].getUnit());
							data[i].setValue(eventArgs.getData()[i].getValue());
						}
						detail.setData(data);
					}
				    getDeviceManager().reportDeviceTaskResultData(detail);
				    
				} catch (ServerException | SecurityException | IOException e) {
					e.printStackTrace();
				}
			
				
			}
			
		});

		// Both run on the agent core's executor; the monitor starts after the worker is handed
		// over.
		mAgentCore.getExecutor().execute(mWorkerThread);
		mAgentCore.getExecutor().execute(mMonitorThread);
	}

	/**
	 * Clears the flag and cancels the token without touching mResult; callers write the status
	 * themselves.
	 */
	private void abortExecutor() {
		mTakeTaskExecutorResult = false;
		mCancellationTokenSource.cancel();
	}

	/**
	 * Marks the result Aborted under its lock and then releases mSignal. The monitor then wakes
	 * and reports at once, without waiting for the executor to return.
	 */
	public void abortAsync() {
		synchronized (mResult) {
			abortExecutor();
			mResult.setAbortCount(1);
			mResult.setResultLevel(com.ralrito.client.ResultLevel.Aborted);
			mResult.setMessage("Task was aborted.");
		}
		mSignal.countDown();
	}

	/**
	 * The completion event fires even when reporting the result fails.
	 */
	private void onComplete() {
		try {
			this.getDeviceManager().reportDeviceTaskResult(mResult);
		} catch (ServerException | SecurityException | IOException e) {
			e.printStackTrace();
		}

		mTaskCompletedListeners.fireEvent(new TaskCompletedEventArgs(mTask
				.getDeviceId(), mTask.getId(), mTask.getName()));
	}

	public void addOnTaskCompletedListener(OnTaskCompletedListener listener) {
		this.mTaskCompletedListeners.addListener(listener);
	}

	/**
	 * Returns true once the worker has finished, and false on timeout or interrupt; the interrupt
	 * is swallowed.
	 */
	public boolean waitForTaskComplete(int timeoutInSeconds) {
		try {
			return this.mTaskCompletionSignal.await(timeoutInSeconds,
					TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}
}
