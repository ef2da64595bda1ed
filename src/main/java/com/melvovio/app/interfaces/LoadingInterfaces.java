package com.melvovio.app.interfaces;

/**
 * Callbacks that background tasks report their progress to. They are called on the UI thread.
 */
public class LoadingInterfaces {

	/**
	 * A task that only reports that it finished, e.g. a download into the database.
	 */
	public interface LoadingCallback {
		void loadingStarted();

		void loadingCompleted();

		void loadingError(String error);
	}

	/**
	 * A task that creates a conversation and reports its id.
	 */
	public interface CreateConversationCallback {
		void loadingStarted();

		void loadingCompleted(String conversationid);

		void loadingError(String error);
	}

	/**
	 * A file upload that reports the public URL of the uploaded file.
	 */
	public interface ImageUploadCallback {
		void loadingStarted();

		void loadingCompleted(String url);

		void uploadError(String error);
	}
}
