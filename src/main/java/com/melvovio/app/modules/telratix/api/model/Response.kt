package com.melvovio.app.modules.telratix.api.model

import com.melvovio.app.modules.telratix.api.model.resultdata.NoteData

/** A wrapped list reply: {"results":{"data":[...],"total":n,"limit":n,"offset":n}}. */
class Response<T>(val results: Results<T>) {
    val data: List<T> get() = results.data
}

class Results<T>(val data: List<T>, val total: Int? = null, val limit: Int? = null, val offset: Int? = null)

/** A reply whose body is only read as success. */
class SimpleResponse(val success: Boolean? = null)

class NoteResponse(val notes: List<NoteData>)

class AddNoteResponse(val note: NoteData? = null)
