package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs one action of an AsyncLoaderBackgroundImpl on a worker thread and delivers its result.
 * It does not start by itself: callers call forceLoad() after initLoader/restartLoader, so a
 * request (e.g. question/add) is sent once per call and no result is kept for re-delivery.
 */
public class JSONAsyncLoader<T> extends AsyncTaskLoader<T> {
    private final AsyncLoaderBackgroundImpl mBackgroundImpl;
    private final AsyncInputOperations mInput;

    public JSONAsyncLoader(Context context, AsyncLoaderBackgroundImpl backgroundImpl, AsyncInputOperations input) {
        super(context);
        mBackgroundImpl = backgroundImpl;
        mInput = input;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground() {
        return (T) mBackgroundImpl.performBackground(mInput);
    }
}
