/*
 * Renders one cached record as a card in a lazy list and wires a tap on it to open that record's
 * details. The record is looked up by the lazy index, and the current section is read from shared
 * state. The tap handler passes the record, view model, session, online flag and the shared title,
 * source-record and visibility states on to homeScreenRecordOpenAction.
 */
package com.dalvara.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.ui.components.NativeRecordCard
import com.dalvara.app.ui.navigation.MobileSection
import com.dalvara.app.ui.viewmodel.NativeErpViewModel

// Lazy list item: a cached record card that opens the record details when tapped.
internal class RecordCardItemContent(
    private val items: List<CachedRecordEntity>,
    private val selected: MutableState<MobileSection>,
    private val erpViewModel: NativeErpViewModel,
    private val session: NativeSession,
    private val online: Boolean,
    private val detailsTitle: MutableState<String>,
    private val detailSourceRecord: MutableState<CachedRecordEntity?>,
    private val showDetails: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or the lookup throws.
        val entity = items[index]
        val section = selected.value
        // Keyed on the section state holder rather than its value, so switching sections alone
        // does not rebuild the handler; the three detail states are not keys.
        val openRecord = remember(
            entity,
            selected,
            erpViewModel,
            session,
            online,
        ) {
            object : Function0<Unit> {
                override fun invoke() {
                    homeScreenRecordOpenAction(
                        entity,
                        erpViewModel,
                        session,
                        online,
                        selected,
                        detailsTitle,
                        detailSourceRecord,
                        showDetails,
                    )
                }
            }
        }
        // openRecord is the tap handler that opens the record details.
        NativeRecordCard(
            entity,
            section,
            openRecord,
        )
    }
}
