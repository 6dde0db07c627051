package com.galvivo.core

import androidx.annotation.Keep

/**
 * 엔진 코어에 대한 정보를 제공합니다.
 */
@Keep
object Information {
    /**
     * 엔진 코어의 버전명입니다.
     */
    const val Version = "26.4.0"
}
