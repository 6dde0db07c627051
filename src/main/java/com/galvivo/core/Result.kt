/*
 * Pairs a status Code with a message that defaults to the code's name; a code with a non-negative
 * value, only Success here, counts as success.
 */
package com.galvivo.core

data class Result(
    var code: Code = Code.Success
) {
    var message: String = code.name

    constructor(code: Code, message: String?) : this(code) {
        // Null or blank falls back to the name, e.g. Result(Code.Timeout, "") has message
        // "Timeout".
        this.message = if (message.isNullOrBlank()) code.name else message
    }

    enum class Code(val value: Int){
        Success(0),
        Failed(-100),
        InvalidParameters(-101),
        DecryptionFailed(-102),
        Canceled(-200),
        Timeout(-300),
        NotConnected(-400),
        Unknown(-9999)
    }

    val isFailure: Boolean
        get() = isSuccess.not()

    val isSuccess: Boolean
        get() = code.value >= 0

    override fun toString(): String {
        return "Result(code=$code, message=$message)"
    }
}
