/*
 * Builds a chat translation call. The text, from and to keys go into a JSON body that is posted to
 * a URL containing the game index. The reply's data.translations object is copied into a string
 * map.
 */
package com.galvivo.protocol.chat

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import java.util.HashMap

internal class Translate : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_text)
        jsonBody.put(HiveKeys.KEY_from)
        jsonBody.put(HiveKeys.KEY_to)
    }

    var gameIndex = -1

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.HiveChat.channel + "/${this.gameIndex}/translate"
        this.coreRequest.method = Request.MethodType.POST
        this.coreRequest.contentType = Request.ContentType.JSON
        this.coreRequest.body = this.jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    lateinit var response: TranslateResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = TranslateResponse(coreResponse)
    }

    internal class TranslateResponse(coreResponse: Response) : ChatResponse(coreResponse) {
        var translations = HashMap<String, String>()

        init {
            try {
                // This checks the core Response's success rather than ChatResponse.isSuccess. As a
                // result, translations are copied even when the chat code is not 0.
                if (coreResponse.isSuccess) {
                    val data = contentJSONObject.optJSONObject("data")
                    if (null != data) {
                        val translations = data.optJSONObject("translations")
                        if (null != translations) {
                            // Every key is copied with optString, so non-string values become
                            // their string form. For example, {"fr":"bonjour"} yields
                            // translations["fr"] = "bonjour". The local val shadows the field,
                            // which is why this is used.
                            translations.keys().forEach { this.translations[it] = translations.optString(it) }
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.protocolLog("$ex", Logger.LogType.Warning)
                // Only resultMessage records the failure. code and any translations copied before
                // the exception are left as they are.
                resultMessage = "[Exception] $ex"
            }
        }
    }
}
