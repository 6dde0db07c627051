package com.galvivo

object Const {
    /**
     *  Logger에 사용될 TAG
     */
    const val TAG = "Hive"

    /**
     * A const val, so the string is copied into each caller when compiled.
     */
    const val HIVE_SDK_VERSION = "4.26.4.0"
}
