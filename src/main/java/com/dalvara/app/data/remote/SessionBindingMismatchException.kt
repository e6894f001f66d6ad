/*
 * Extends IOException, so handlers catching IOException also catch this session mismatch.
 */
package com.dalvara.app.data.remote

import java.io.IOException

internal class SessionBindingMismatchException :
    IOException("The active session no longer matches the queued account")
