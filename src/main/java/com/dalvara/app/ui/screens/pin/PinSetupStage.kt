package com.dalvara.app.ui.screens.pin

/**
 * Represents which phase of protection-PIN setup is active.
 */
enum class PinSetupStage { Enter, Confirm, SetupComplete }
