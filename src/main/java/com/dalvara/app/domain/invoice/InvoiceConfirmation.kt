/*
 * True only for a marked invoice the server has not confirmed.
 */
package com.dalvara.app.domain.invoice

fun isLocalUnconfirmedInvoice(hasServerConfirmationMarker: Boolean, serverConfirmed: Boolean): Boolean =
    hasServerConfirmationMarker && !serverConfirmed
