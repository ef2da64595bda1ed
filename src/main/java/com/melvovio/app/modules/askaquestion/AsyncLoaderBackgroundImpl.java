package com.melvovio.app.modules.askaquestion;

/**
 * The work a JSONAsyncLoader does on its worker thread.
 */
public interface AsyncLoaderBackgroundImpl {
    Object performBackground(AsyncInputOperations asyncInputOperations);
}
