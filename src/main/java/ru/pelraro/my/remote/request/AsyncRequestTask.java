/*
 * Runs one server request on a background thread and reports to an AsyncRequestListener on the UI
 * thread. When setReadCache(true) is called before execution, cached data for the same type and
 * params is read first. That data is optionally passed through the given ResponseProcessor and
 * delivered via publishProgress and onDataObtainedFromCache. The network response is then cached
 * raw, parsed, post-processed and delivered as success or failure, with the task id added to the
 * params.
 */
package ru.pelraro.my.remote.request;

import android.content.Context;
import android.util.Pair;

import java.util.TreeMap;

import ru.pelraro.my.cache.DataCache;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.util.DataProccessor;
import ru.pelraro.my.remote.util.ResponseProcessor;
import ru.pelraro.my.util.DebugLog;

/**
 * <p>{@link AsyncTask}, которая выполняет запросы к серверу
 * для получения и парсинга данных.
 */
public class AsyncRequestTask extends AsyncTask<Void, Void, Pair<Exception, Object>> {

    private static final String TAG = AsyncRequestTask.class.getSimpleName();

    public static final String TASK_ID = "task_id";

    /**
     * Shared by all tasks; each constructor takes the next value, so every task created in the
     * process gets its own id.
     */
    private static int sIdGenerator = 0;

    private Context mContext;

    /**
     * Тип запроса.
     */
    private RequestType mType;

    /**
     * Дополнительные параметры запроса.
     */
    private TreeMap<String, String> mInitialParams;

    /**
     * Идентификатор запроса.
     */
    private int mId;

    /**
     * Слушатель..
     */
    private AsyncRequestListener mListener;
    
    private ResponseProcessor mDataProccessor;

    /**
     * Written on the background thread before publishProgress and read in onProgressUpdate on the
     * UI thread.
     */
    private Object mDataFromCache;

    /**
     * Defaults to false and must be set before the task runs, since doInBackground reads it once
     * at the start.
     */
    private boolean mReadCache;


    public AsyncRequestTask(Context context, RequestType type, TreeMap<String,
    		String> initialParams, AsyncRequestListener listener) {
    	this(context, type, initialParams, listener, null);
    }
    
    /**
     * Конструктор.
     *
     * @param context       context
     * @param type          тип запроса.
     * @param initialParams дополнительные параметры запроса.
     * @param listener      {@link AsyncRequestListener}.
     * @param dataProccessor обработчик данных после получения
     */
    public AsyncRequestTask(Context context, RequestType type, TreeMap<String, String> initialParams
    		, AsyncRequestListener listener, final ResponseProcessor dataProccessor) {
        mContext = context;
        mType = type;
        mInitialParams = initialParams;
        mListener = listener;
        mId = sIdGenerator++;
        mDataProccessor = dataProccessor;
    }

    @Override
    protected Pair<Exception, Object> doInBackground(Void... arg) {

        DebugLog.d(TAG, "AsyncRequestTask [" + mType + "]. started");

        Pair<Exception, String> response = null;
        Exception error = null;
        String responseStr = null;
        Object result = null;
        DataCache cache = DataCache.getInstance(mContext);
        if (mReadCache){
        	mDataFromCache = cache.readFromCache(mType, mInitialParams);
			if (mDataFromCache != null) {
				if (mDataProccessor != null) {
					// Only a supplied processor touches cached data; without one, the listener
					// gets the cached object exactly as it was read.
					mDataFromCache = mDataProccessor.processResponse(mType,
							mInitialParams, mDataFromCache);
				}
				// Hands control to onProgressUpdate on the UI thread, so cached data reaches the
				// listener before the network call finishes.
				this.publishProgress(new Void[] { null, null });
			}
        }
        // Returning null here skips the network call; onPostExecute checks isCancelled before it
        // uses the result.
        if (isCancelled()) {
            return null;
        } 

        response = MyWorldServerManager.getInstance().doRequest(mType, mInitialParams);
        error = response.first;

        // A null body becomes an empty string, so the cache and the parser always receive a
        // string.
        responseStr = response.second == null ? "" : response.second;

        if (error == null) {
            try {
                // The raw string is cached before parsing, so it stays cached even if parsing then
                // throws.
                cache.writeToCache(mType, responseStr, mInitialParams);
                MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
                result = parser.parseResult(responseStr, mType, mInitialParams);
            } catch (Exception e) {
            	DebugLog.printStackTrace(e);
                error = e;
            }
            // A supplied processor replaces the default DataProccessor. Either one still receives
            // result when parsing has set error, in which case result is null.
            if (!isCancelled()){
            	if (mDataProccessor != null) {
            		result = mDataProccessor.processResponse(mType, mInitialParams, result);
            	} else {
            		DataProccessor dataProccessor = new DataProccessor(mContext);
            		result = dataProccessor.process(mType, mInitialParams, result);
            	}
            }
        }

        DebugLog.d(TAG, "AsyncRequestTask [" + mType + "]. finishing");

        return new Pair<Exception, Object>(error, result);
    }

    public int getId() {
        return mId;
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
    	if (!isCancelled()){
    		mListener.onDataObtainedFromCache(mType, mDataFromCache, mInitialParams);
    	}
    }

    @Override
    protected void onPostExecute(Pair<Exception, Object> data) {
        if (isCancelled()) {
            return;
        }

        // The id goes into the caller's own map, so listeners can match a reply to getId(); the
        // cache callback fires earlier and does not see this entry.
        mInitialParams.put(TASK_ID, String.valueOf(mId));

        if (mListener != null) {
            if(data.first == null) {
                mListener.onRequestSuccess(mType, data.second, mInitialParams);
            } else {
                mListener.onRequestFailure(mType, data.first, mInitialParams);
            }
        }
    }
    
    public void setReadCache(boolean readCache){
    	mReadCache = readCache;
    }
}
