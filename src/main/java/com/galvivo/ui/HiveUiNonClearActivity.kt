package com.galvivo.ui

/**
 * The HiveUiActivity launched for intents with IS_HIVE_UI_NOT_CLEAR_BACKGROUND: its window keeps an
 * opaque background (HiveNonClearTheme in the manifest).
 */
class HiveUiNonClearActivity : HiveUiActivity()
