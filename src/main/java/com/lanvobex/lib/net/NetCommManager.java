package com.lanvobex.lib.net;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.net.NetCommRequest.RequestType;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Singleton class for batch managing network communications.
 */
public class NetCommManager {

	public static final String CLASS_NAME = "NetCommManager";

	// Private static reference
	private static NetCommManager sInstance = new NetCommManager();

	// Timeout 60 seconds
	protected static int sTimeoutConnection = 60000;
	// Wait for data 2 minutes
	protected static int sTimeoutSocket = 120000;
	
	protected LinkedBlockingQueue<RequestTask> mMainTasks = new LinkedBlockingQueue<RequestTask>();
	
	private boolean mExecuting = false; 

	/**
	 * Constructor.
	 */
	private NetCommManager() {

	}

	/**
	 * Get reference to singleton instance.
	 * 
	 * @return The instance of the singleton.
	 */
	public static NetCommManager getInstance() {
		return sInstance;
	}

	/**
	 * Deny cloning of the object by throwing exception at cloning attempt.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public boolean equals(Object o) {
		return false;
	}

	/**
	 * Add a request to queue.
	 * @param pRequest
	 * @param pParser
	 * @param pListener
	 */
	public synchronized void addRequest(NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener) {
		addRequest(pRequest, pParser, pListener, new DefaultHttpClientProvider());
	}
	
	/**
	 * Add a network communication request to queue.
	 * 
	 * Listener object is notified in case the request state changes.
	 * <ul>
	 * 	<li>When the request execution is started</li>
	 *	<li>When the request is completed successfully</li>
	 *	<li>When failure occurs</li>
	 * </ul>
	 * 
	 * Expects for the <p>pRequest</p>, <p>pParser</p> objects to be initialized. In case any of them are null, an IllegalArgumentException is thrown.
	 * 
	 * <b>Note:</b> In case the queue is empty the request is executed straight away.
	 * 
	 * @param pRequest Request object to be processed.
	 * @param pParser Parser for processing the server's response.
	 * @param pListener Listener object to be notified of changes.
	 * @param httpClientProvider Provider of the HTTP client used for the request.
	 */
	public synchronized void addRequest(NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener, IHttpClientProvider httpClientProvider) {
	    // If insufficient parameters, fail.
	    if ( (pRequest == null) || (pParser == null) || ((pRequest.getType() == RequestType.NOT_DEFINED)) )
	    {
	    	AppLog.msg(CLASS_NAME, "cannot make a request, missing parameters");
	    	throw new IllegalArgumentException("NetCommManager cannot make a request, missing parameters");
	    }
	    else
	    {
			
			RequestTask task = new RequestTask(pRequest, pParser, pListener, httpClientProvider);
			
			try {
				pRequest.setTag("TAG_REQUEST_TASK", task);
				
				mMainTasks.put(task);
			} catch (InterruptedException e) {
				AppLog.msg(CLASS_NAME, e.getMessage());
			}catch (NullPointerException e) {
				AppLog.msg(CLASS_NAME, e.getMessage());
			}
			executeQueuedTasks(false);
	    }
	}
	
	/**
	 * Executes a network communication request immediately.
	 * 
	 * Listener object is notified in case the request state changes.
	 * <ul>
	 * 	<li>When the request execution is started</li>
	 *	<li>When the request is completed successfully</li>
	 *	<li>When failure occurs</li>
	 * </ul>
	 * 
	 * Expects for the <p>pRequest</p>, <p>pParser</p> objects to be initialized. In case any of them are null, an IllegalArgumentException is thrown.
	 * 
	 * @param pRequest Request object to be processed.
	 * @param pParser Parser for processing the server's response.
	 * @param pListener Listener object to be notified of changes.
	 */
	public synchronized void executeRequest(NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener) {
		executeRequest(pRequest, pParser, pListener, new DefaultHttpClientProvider());
	}
	
	/**
	 * Executes a network communication request immediately.
	 * 
	 * Listener object is notified in case the request state changes.
	 * <ul>
	 * 	<li>When the request execution is started</li>
	 *	<li>When the request is completed successfully</li>
	 *	<li>When failure occurs</li>
	 * </ul>
	 * 
	 * Expects for the <p>pRequest</p>, <p>pParser</p> objects to be initialized. In case any of them are null, an IllegalArgumentException is thrown.
	 * 
	 * @param pRequest Request object to be processed.
	 * @param pParser Parser for processing the server's response.
	 * @param pListener Listener object to be notified of changes.
	 * @param httpClientProvider Provider of the HTTP client used for the request.
	 */
	public synchronized void executeRequest(NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener, IHttpClientProvider httpClientProvider) {
	    // If insufficient parameters, fail.
	    if ( (pRequest == null) || (pParser == null) || ((pRequest.getType() == RequestType.NOT_DEFINED)) )
	    {
	    	AppLog.msg(CLASS_NAME, "cannot make a request, missing parameters");
	    	throw new IllegalArgumentException("NetCommManager cannot make a request, missing parameters");
	    }
	    else
	    {
			RequestTask task = new RequestTask(true, pRequest, pParser, pListener, httpClientProvider);
			pRequest.setTag("TAG_REQUEST_TASK", task);
			
			task.execute();
	    }
	}

    
	/**
	 * Executes tasks in the stack.
	 * @param pExecuteNext Execute the next task even if a task is presently executing.
	 */
	synchronized public void executeQueuedTasks(boolean pExecuteNext){
		if ( !mExecuting || pExecuteNext)
		{
			if ( mMainTasks.size() > 0 )
			{
				RequestTask task; 
				task = mMainTasks.peek();
				
				if (task != null){
					try{
						if (!task.isCancelled()){
							task.execute();
							mExecuting = true;
						}
					} catch ( IllegalStateException e){
						
					}
				} else {
					AppLog.msg(CLASS_NAME, "task is null");
					mExecuting = false;
					mMainTasks.poll();
				}
				
				if ( !mExecuting && !mMainTasks.isEmpty() )
				{
					// Nothing was started but tasks remain queued, so try again
					executeQueuedTasks(true);
				}
			} else {
				AppLog.msg(CLASS_NAME, "nothing to execute");
				mExecuting = false;
			}
		}
	}

	/**
	 * Cancels all currently loaded tasks
	 */
	public synchronized void cancelAllRequestsInQueue(){
		Iterator<RequestTask> i = mMainTasks.iterator();
		
		while ( i.hasNext() ){
			RequestTask task = i.next();
			
			if (task != null){
				if (!task.isCancelled()){
					task.cancel();
				}
			}
		}
		
		mMainTasks.clear();
		mExecuting = false;
	}
	
	/**
	 * Cancel this request if it is in the queue.
	 * @param pRequest The request we want to cancel
	 */
	public synchronized void cancelRequest(NetCommRequest pRequest){
		if (requestExistsInQueue(pRequest)){
			Iterator<RequestTask> i = mMainTasks.iterator();

			RequestTask taskToRemove = null;
			while ( i.hasNext() ){
				RequestTask task = i.next();

				if (task != null){
					if (task.getRequest() == pRequest){
						taskToRemove = task;
						taskToRemove.cancel();
						i.remove();
					}
				}
			}
			
			if (taskToRemove != null){
				mMainTasks.remove(taskToRemove);
				}
				
			
			if ( mMainTasks.isEmpty() )
			{
				mExecuting = false;
			}
		}
	}

	/**
	 * Cancels all requests that are of the pRequestClass
	 * @param pRequestClass All requests of this type will be stopped
	 */
	public synchronized void cancelRequest(Class<?> pRequestClass){
		if (pRequestClass != null){
			ArrayList<RequestTask> tasksToRemove = new ArrayList<RequestTask>();
			Iterator<RequestTask> i = mMainTasks.iterator();

			while ( i.hasNext() ){
				RequestTask task = i.next();

				if (task != null){
					if (task.getRequest().getClass() == pRequestClass){
						tasksToRemove.add(task);
						
						task.cancel();
					}
				}
			}
			
			i = tasksToRemove.iterator();
			while ( i.hasNext() ){
				mMainTasks.remove(i.next());
			}
			tasksToRemove.clear();
			
			if ( mMainTasks.isEmpty() )
			{
				mExecuting = false;
			}
		}
		
	}
	
	synchronized public boolean requestExistsInQueue( NetCommRequest pRequest){
		RequestTask tagRequestTask = (RequestTask) pRequest.getTag("TAG_REQUEST_TASK");
		return tagRequestTask != null && mMainTasks.contains(tagRequestTask);
	}

	public synchronized boolean requestClassExistsInQueue(Class<?> pRequestClass){
		for( RequestTask task : mMainTasks)
		{
			if (pRequestClass == task.getRequest().getClass()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * How long should a request wait for connection. In milliseconds.
	 * @param pTimeout
	 */
	public static void setConnectionTimeout( int pTimeout)
	{
		sTimeoutConnection = pTimeout;
	}
	
	/**
	 * How long after connection the request should wait to read data. In milliseconds.
	 * @param pTimeout
	 */
	public static void setSocketTimeout( int pTimeout)
	{
		sTimeoutSocket = pTimeout;
	}
	
	/**
	 * Get information if the mCommManager is presently in executing state.
	 * @return presently executing.
	 */
	public boolean isExecuting(){
		return mExecuting;
	}
	
	// Inner class for executing a request on its own thread
	public class RequestTask implements Runnable {
		
		private volatile boolean mCancelled;
		private boolean mSingleTask = false;
		
		private NetCommRequest mRequest;
		private NetCommParser mParser;
		private INetCommManagerListener mListener;
		private Object mResult;
		private NetCommFailure mFailure;
		private IHttpClientProvider mHttpClientProvider;

		public boolean isCancelled(){
			return mCancelled;
		}
		
		public RequestTask(	NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener,
				IHttpClientProvider httpClientProvider) {
			
			this(false, pRequest, pParser, pListener, httpClientProvider);
		}
		
		public RequestTask( boolean singleTask, NetCommRequest pRequest, NetCommParser pParser, INetCommManagerListener pListener, IHttpClientProvider httpClientProvider )
		{
			mSingleTask = singleTask;
			mRequest = pRequest;
			mParser = pParser;
			mListener = pListener;
			mResult = null;
			mFailure = null;
			mHttpClientProvider = httpClientProvider;
			
			AppLog.msg(CLASS_NAME, "Added new request: " + pRequest.toString());
		}
		
		public NetCommRequest getRequest(){
			return mRequest;
		}

		/**
		 * Post execute we notify our listeners
		 */
		protected void onPostExecute() {

			if ( !mSingleTask )
				mMainTasks.remove(this);
			
			if ( !isCancelled() )
				if ( mListener != null )
				{
					if (mResult != null) {
						mListener.onRequestSuccess(mRequest, mResult);
					} else if (mFailure != null) {
						mListener.onRequestFailure(mRequest, mFailure);
					} else {
						// Neither a result nor a failure was produced
						mListener.onRequestFailure(mRequest, new NetCommFailure(-1, NetCommFailure.NETWORK_PROBLEM));
					}
				}
			
			if (!mSingleTask){
				executeQueuedTasks(true);
			}
		}

		public void run() {
			try {
				
				if (isCancelled()) 
				{
					return;
				}
				// Make HTTP request to web service
				AbstractHttpClient client = null;
				try { 
					if (isCancelled()) return;  
					if (mListener != null) {
						mListener.onRequestStarted(mRequest);
					}
					if (isCancelled()) return;

					// Set up some HTTP parameters
					HttpParams httpParameters = new BasicHttpParams();
					
					HttpConnectionParams.setConnectionTimeout(httpParameters, sTimeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, sTimeoutSocket);
					
					HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);

					// Create the client
					
					client = mHttpClientProvider.getClient();
					client.setParams(httpParameters);

					// Initialize the variable
					HttpResponse response = null;

					if (mRequest != null)
					{
						switch (mRequest.getType())
						{
						case GET:
							response = client.execute(mRequest.get());
							break;

						case POST:
							response = client.execute(mRequest.post());
							break;

						case PUT:
							response = client.execute(mRequest.put());
							break;

						case DELETE:
							response = client.execute(mRequest.delete());
							break;
						case NOT_DEFINED:
						default:
							AppLog.msg(CLASS_NAME, "RequestType.NOT_DEFINED");
							return;
						}
					}

					if ( isCancelled() )
					{
						return;
					}

					if (response != null) {

						// Process the response
						int statusCode = response.getStatusLine().getStatusCode();

						if (statusCode != 200) {
							AppLog.msg(CLASS_NAME, "Feed encountered status code: " + statusCode);
						}

						switch (statusCode) {
							case 200:
								mResult = mParser.processResponse(response);
								break;
							case 404:
								mFailure = new NetCommFailure(statusCode, NetCommFailure.NOT_FOUND);
								break;
							case 500:
								mFailure = new NetCommFailure(statusCode, NetCommFailure.INTERNAL_SERVER_ERROR);
								break;
							default:
								mFailure = new NetCommFailure(statusCode, NetCommFailure.NETWORK_PROBLEM);
						}
					}

				} catch (UnknownHostException e) {
					AppLog.msg(CLASS_NAME, "Unknown host?", mRequest);
				} catch (ClientProtocolException e) {
					AppLog.msg(CLASS_NAME, e.getMessage());
				} catch (IOException e) {
					AppLog.msg(CLASS_NAME, e.getMessage());
				} finally {
					// Each request has its own client: release its connection.
					if (client != null) client.getConnectionManager().shutdown();
				}
			}
			finally {
				onPostExecute();
			}
		}

		public void cancel() {
			mCancelled = true;
		}

		public void execute() {
			new Thread(this).start();
		}
	}

	/**
	 * Adds a sentinel to the list which will run work after all other requests
	 * are executed.
	 * 
	 * @param runnable
	 *            to be run upon completion
	 */
	public void addSentinel(final Runnable runnable) {
		NetCommRequest request = new NetCommRequest(RequestType.GET) {

		};
		NetCommParser parser = new NetCommParser() {

			@Override
			protected Object processResponse(HttpResponse pResponse) {
				return null;
			}

		};
		INetCommManagerListener listener = new INetCommManagerListener() {

			@Override
			public void onRequestStarted(NetCommRequest pRequest) {
				if (runnable != null)
					runnable.run();
				cancelRequest(pRequest);
			}

			@Override
			public void onRequestSuccess(NetCommRequest pRequest, Object pResponse) {
			}

			@Override
			public void onRequestFailure(NetCommRequest pRequest, Failure pFailure) {
			}
		};

		addRequest(request, parser, listener);
	}
}
