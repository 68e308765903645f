/*
 * Submits feedback and loads the feedback cells kept under a mail address; each call reports
 * through a callback that may be null.
 */
package com.telnevia.data.remote.source

import com.telnevia.data.DataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.entity.Feedback

interface FeedbackDataSource : DataSource {
    fun submitFeedback(mail: String, content: String, type: String?, fid: Int, tid: Int, callback: OperateCallback?)

    fun getFeedback(mail: String, callback: LoadCallback<List<Feedback.Cell>>?)
}
