/*
 * Zero-argument callback that asks the given view model to refresh the workspace when invoked.
 */
package com.dalvara.app

import com.dalvara.app.ui.viewmodel.NativeSessionViewModel

internal class RefreshWorkspaceFunction(val viewModel: NativeSessionViewModel, ) : Function0<Unit> {
    override fun invoke() {
      viewModel.refreshWorkspace()
    }
}
