package com.dalvara.app.data.repository

/**
 * A server answer that is not a success. Not an IOException, so callers do not take it for a lost connection.
 */
class ApiException(val status: Int, override val message: String) : Exception(message)
