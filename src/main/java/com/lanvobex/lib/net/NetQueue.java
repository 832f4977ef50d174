/*
 * Runs network requests one at a time through the NetCommManager singleton, in the order they were
 * added. addRequest appends to three parallel lists and blockQueue marks the queue as complete;
 * both, under mLock, start a short-lived worker thread that takes the head entry and hands it to
 * NetCommManager with a wrapping listener. A success starts the next worker; a failure runs
 * onFailure and starts nothing. onSuccess runs once the queue is blocked and empty, so blockQueue
 * comes after the last addRequest, which would then throw.
 */
package com.lanvobex.lib.net;

import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class NetQueue
{
	public static final String CLASS_NAME = "NetQueue";

	/**
	 * The entries at one index of these three lists form one queued request, so they are added and
	 * removed together.
	 */
	private ArrayList<NetCommRequest> mNetCommRequests = new ArrayList<NetCommRequest>();
	private ArrayList<NetCommParser> mNetCommParsers = new ArrayList<NetCommParser>();
	private ArrayList<INetCommManagerListener> mListeners = new ArrayList<INetCommManagerListener>();
	/**
	 * Non-null while a worker is dequeuing; with mInRequest it keeps at most one worker or request
	 * active.
	 */
	private Thread mThread = null;
	private boolean mInRequest = false;
	private ReentrantLock mLock = new ReentrantLock();

	private boolean mQueueBlocked = false;
	private int mRequestsDone = 0;

	private Runnable mOnFailure;
	private Runnable mOnSuccess;
	private INetQueueProgress mOnProgress;

	/** onFailure is run when a request fails; onSuccess is run once a blocked queue has no requests left */
	public NetQueue(Runnable onFailure, Runnable onSuccess, INetQueueProgress onProgress){
		mOnFailure = onFailure;
		mOnSuccess = onSuccess;
		mOnProgress = onProgress;
	}

	public void addRequest(NetCommRequest acRequest, NetCommParser acParser, INetCommManagerListener acListener)
	{
		mLock.lock();
		try {
			if(mQueueBlocked){
				throw new IllegalStateException("Queue is already blocked");
			}
			mNetCommRequests.add(acRequest);
			mNetCommParsers.add(acParser);
			mListeners.add(acListener);
			startIfNotRunning();
		} finally {
			mLock.unlock();
		}
	}

	public void blockQueue(){
		mLock.lock();
		try {
			mQueueBlocked = true;
			startIfNotRunning();
		} finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Caller must hold mLock. Does nothing while a worker exists or a request is in flight; the
	 * succeeding request calls it again.
	 */
	private void startIfNotRunning()
	{
		AppLog.msg(CLASS_NAME, "Trying next thread");
		if (mThread == null && !mInRequest) {
			AppLog.msg(CLASS_NAME, "Starting thread");
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppLog.msg(CLASS_NAME, "Aquiring lock");
					mLock.lock();
					AppLog.msg(CLASS_NAME, "Ready to start");
					try {
						if (mNetCommRequests.size() == 0) {
							mOnProgress.onProgress(mRequestsDone, mRequestsDone);
							if(mQueueBlocked){
								new Thread(mOnSuccess).start();
							}
							return;
						}
						// Progress is (done, done + remaining): with 2 done and 3 queued this
						// reports (2, 5) before the head is taken.
						mOnProgress.onProgress(mRequestsDone, mRequestsDone+ mNetCommParsers.size());
						final NetCommRequest request = mNetCommRequests.remove(0);
						final NetCommParser parser = mNetCommParsers.remove(0);
						final INetCommManagerListener listener = mListeners.remove(0);
						mInRequest = true;

						// The caller's listener runs first and the queue bookkeeping sits in
						// finally, so the queue state is updated even if that listener throws.
						NetCommManager.getInstance().addRequest(request, parser, new INetCommManagerListener() {
							@Override
							public void onRequestStarted(NetCommRequest acRequest) {
								AppLog.msg(CLASS_NAME, "Starting request");
								listener.onRequestStarted(acRequest);
							}

							@Override
							public void onRequestSuccess(NetCommRequest acRequest, Object acResult) {
								AppLog.msg(CLASS_NAME, "Request successful");
								try {
									listener.onRequestSuccess(acRequest, acResult);
								} finally {
									// The lock waits for the worker to clear mThread.
									mLock.lock();
									try {
										mRequestsDone ++;
										mOnProgress.onProgress(mRequestsDone, mRequestsDone + mNetCommRequests.size());
										mInRequest = false;
										// In the example above this reports (3, 5), then starts
										// the worker for the next entry.
										startIfNotRunning();
									} finally {
										mLock.unlock();
									}
								}
							}

							@Override
							public void onRequestFailure(NetCommRequest acRequest, Failure aeFailure) {
								AppLog.msg(CLASS_NAME, "Request failed");
								try {
									listener.onRequestFailure(acRequest, aeFailure);
								} finally {
									mLock.lock();
									// Clearing the flag lets a later addRequest or blockQueue
									// start a worker; remaining entries stay queued because
									// nothing is started here.
									mInRequest = false;
									mLock.unlock();
									new Thread(mOnFailure).start();
								}
							}
						});
						
					} finally {
						AppLog.msg(CLASS_NAME, "Thread nulled");
						// Cleared before unlocking, so a success callback waiting on mLock can
						// start the next worker.
						mThread = null;
						mLock.unlock();
					}
				}
			});
			mThread.start();
		}
	}
}
