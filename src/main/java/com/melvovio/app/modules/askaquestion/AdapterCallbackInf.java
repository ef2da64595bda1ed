/*
 * Declares twelve callbacks for question actions. Eleven take their request payload as a plain
 * Object, covering like and dislike and their removal, approve, deny, screen display, delete,
 * sending to the speaker and marking answered.
 */
package com.melvovio.app.modules.askaquestion;

public interface AdapterCallbackInf
{
	void addLikeQuestionRequest(Object mAddLikeQuestionRequestObject);

	/**
	 * The one callback that takes plain values, a question id and a list position, instead of a
	 * request object.
	 */
	void callQuestionRequest(int mQuestionId, int position);

	void removeLikeQuestionRequest(Object mAddLikeQuestionRequestObject);

	void addDisLikeQuestionRequest(Object mAddDisLikeQuestionRequestObject);

	void removeDisLikeQuestionRequest(Object addDisLikeQuestionRequestObject);

	void approveQuestionRequest(Object approveQuestionRequestObject);

	void denyQuestionRequest(Object denyQuestionRequestObject);

	void sendToScreenQuestionRequest(Object sendToScreenQuestionRequestObject);

	void removeFromScreenQuestionRequest(Object removeFromScreenQuestionRequestObject);

	void deleteQuestionRequest(Object deleteQuestionRequestObject);

	void sendToSpeakerQuestionRequest(Object sendToSpeakerQuestionRequestObject);

	void markedAnsweredRequest(Object markedAnsweredQuestionRequestObject);
}
