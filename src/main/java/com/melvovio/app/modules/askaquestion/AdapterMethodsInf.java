package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.TCObject;

import java.util.List;

/**
 * What QuestionListFragment asks of its list adapter: show the given questions, scrolling to the
 * newly loaded page when isLoadMore.
 */
public interface AdapterMethodsInf {
    void resetList(List<TCObject> tcObjectQuestionList, boolean isLoadMore);
}
