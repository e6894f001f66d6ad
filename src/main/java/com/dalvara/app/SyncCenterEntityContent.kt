/*
 * Lays out one queued operation as a column: its title, a caption chosen from the entity type, a
 * status label, and any stored error message. Further controls depend on the status string.
 * REQUIRES_REVIEW adds a note and, only when online for a sales invoice whose server asked for
 * approval, a retry button that passes the operation to onRetryApprovedInvoice. CONFLICT adds a
 * note and a button that only writes the operation into actionState for the caller to act on. Both
 * buttons draw their contents from the caller's retryContent and archiveContent slots.
 */
package com.dalvara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalvara.app.data.local.PendingOperationEntity

// Card content for a single pending operation in the sync center.
@Composable
internal fun ColumnScope.SyncCenterEntityContent(title: String, operation: PendingOperationEntity, label: String, isOnline: Boolean, onRetryApprovedInvoice: (PendingOperationEntity) -> Unit, actionState: MutableState<PendingOperationEntity?>, retryContent: @Composable RowScope.() -> Unit, archiveContent: @Composable RowScope.() -> Unit, ) {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          text = title,
          fontWeight = FontWeight.SemiBold
        )
        // Any entity type other than the three listed falls back to the generic caption, so
        // unknown types still render.
        Text(
          text = when (operation.entityType) {
              "sales-invoices" -> "فاتورة بيع · لا تُعد فاتورة رسمية قبل تأكيد الخادم"
              "customers" -> "عميل"
              "suppliers" -> "مورد"
              else -> "عملية محفوظة"
          },
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
          text = label,
          color = if (operation.status == "SYNCED") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Read into a local val so the null check below smart-casts it to String for Text.
        val lastErrorMessage = operation.lastErrorMessage
        if (!lastErrorMessage.isNullOrBlank()) {
          Text(
            text = lastErrorMessage,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
          )
        }
        // With a non-blank message, REQUIRES_REVIEW shows it twice: in error colour above and in
        // tertiary here. The fixed fallback appears only when the message is null.
        if ((operation.status == "REQUIRES_REVIEW")) {
          Text(
            text = operation.lastErrorMessage ?: "لم تعتمد الفاتورة بعد؛ لا تُعد مؤكدة.",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall
          )
          // All three conditions must hold. Being offline, a customers operation, or any other
          // error code hides the retry button.
          if (((isOnline && (operation.entityType == "sales-invoices")) && (operation.lastErrorCode == "SERVER_APPROVAL_REQUIRED"))) {
            TextButton(
              onClick = { onRetryApprovedInvoice(operation) },
              content = retryContent
            )
          }
        }
        if ((operation.status == "CONFLICT")) {
          Spacer(Modifier.height(8.dp))
          Text(
            text = "بيانات العملية المحلية محفوظة. لن نعيد إرسالها تلقائيًا لأن التعارض يحتاج قرارك.",
            style = MaterialTheme.typography.bodySmall
          )
          // The tap archives nothing by itself. It only stores the operation in actionState, and
          // whoever observes that state decides what happens next.
          TextButton(
            onClick = {
                actionState.value = operation
            },
            content = archiveContent
          )
        }
      }
    }
