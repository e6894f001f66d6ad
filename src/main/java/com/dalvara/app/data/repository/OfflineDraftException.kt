/*
 * Signals an offline draft refused, carrying the message to show.
 */
package com.dalvara.app.data.repository

class OfflineDraftException(override val message: String) : Exception(message)
