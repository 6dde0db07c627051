package com.galvivo.protocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.OauthToken
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ProtocolRequest를 상속하는 T의 요청을 실행합니다.
 *
 * @param createT 원하는 T 를 생성하는 함수.
 * @property protocol(get) T의 래퍼런스 반환.<br>
 * @property retryNetwork Request의 retry 정책.(기본 설정은 Configuration.retryNetwork)<br>
 * @property autoRefreshOauthToken Request의 토큰 자동 갱신 여부.(기본 true)<br>
 */
class Protocol<T : ProtocolRequest> constructor(createT: () -> T) {

  private val x: T = createT()

  /**
   * 변수로 설정된 T의 객체를 반환합니다.<br>
   */
  val protocol: T get() = x

  var retryNetwork = Configuration.retryNetwork

  /**
   * Request의 토큰 자동 갱신을 사용하는지 여부를 설정합니다.<br>
   */
  var autoRefreshOauthToken = true

  fun request(): T = innerRequest()


  private fun innerRequest(): T {
    // Refresh ahead of time when the token expires within 60. The result is ignored, because a 401
    // below still triggers one more refresh.
    if (autoRefreshOauthToken
      && protocol.isExpireOauthToken(60)
    ) {
      protocol.refreshOauthToken()
    }
    // Transport retries and the mirror run first. The 401 handling only sees the final response.
    protocol.toResponse(refreshOauthTokenAndRequest(mirrorUrl(protocol.toCoreRequest())))
    return protocol
  }

  private fun mirrorUrl(coreRequest: Request): Response {
    // Without a connection, no request is sent and a NotConnected response is returned.
    if (Platform.readNetworkType() == "notConnected") {
      return Response(
        request = coreRequest,
        result = Result(Result.Code.NotConnected, "Network not connected.")
      ).apply { Logger.protocolLog("[HiveProtocol] Network not connected. $this", Logger.LogType.Warning) }
    }

    // 미러 URL 직접 사용 설정이면 미러 요청을 함께 보내고,
    // 아니면 요청 실패시 미러 URL로 다시 요청함.
    var netBuilderMirror: Request? = null
    if (Configuration.isMirrorUrlDirect) {
      val mirrorRequestUrl = UrlManager.getMirrorUrl(coreRequest.url)
      if (mirrorRequestUrl != null) {
        netBuilderMirror = coreRequest.copyMirrorInstance(mirrorRequestUrl)
      }
    }

    var response = retryNetwork(coreRequest, netBuilderMirror)

    // Fall back to the mirror only if it was not already sent as the B request. With no mirror
    // URL, the original failure is returned.
    if (!response.isSuccess && netBuilderMirror == null) {
      val mirrorRequestUrl = UrlManager.getMirrorUrl(coreRequest.url)
        ?: return response
      val mirrorRequest = coreRequest.copyMirrorInstance(mirrorRequestUrl)
      Logger.protocolLog("\n[HiveProtocol] Mirror Url: $mirrorRequestUrl", Logger.LogType.Warning)
      if (Logger.logEnable) {
        // A Toast must be shown from the main looper.
        Handler(Looper.getMainLooper()).post {
          Toast.makeText(
            HiveCoreInitializer.initContext,
            "[HIVEProtocol] Mirror Url: " + mirrorRequestUrl,
            Toast.LENGTH_LONG
          ).show()
        }
      }
      response = retryNetwork(coreRequest, mirrorRequest)
    }
    return response
  }

  private fun refreshOauthTokenAndRequest(response: Response): Response {
    if (autoRefreshOauthToken && response.httpStatusCode == 401) {
      // Cleared before refreshing, so a second 401 cannot loop. It also turns off proactive
      // refresh for later calls on this instance.
      autoRefreshOauthToken = false
      if (protocol.refreshOauthToken()) {
        Logger.protocolLog(
          "[HiveProtocol] Refresh OAuth-Token and 2nd Request.", Logger.LogType.Debug
        )
        return mirrorUrl(protocol.toCoreRequest())
      }
    }
    return response
  }

  // A 쓰레드에서 요청 후 실패하거나 5초 안에 끝나지 않으면 B 쓰레드에서 다시 요청.
  // B 쓰레드의 응답값을 우선 사용.
  private fun retryNetwork(coreRequest: Request, netBuilderMirror: Request? = null): Response {
    if (retryNetwork) {
      val hashCode = this.hashCode()

      // Daemon threads, so a stuck request never keeps the process alive.
      val httpRetryThreadA = RetryHandlerThread("httpRetryThread_$hashCode-A").apply { isDaemon = true }
      val httpRetryThreadB = RetryHandlerThread("httpRetryThread_$hashCode-B").apply { isDaemon = true }

      runCatching {
        httpRetryThreadA.start()
        httpRetryThreadB.start()

        // getLooper waits for the started thread, so the threads must be started before the
        // handlers are built.
        val httpHandlerA = httpRetryThreadA.threadHandler
        val httpHandlerB = httpRetryThreadB.threadHandler

        val atomicRetryReq = AtomicBoolean(true)

        //Request-B를 실행하기위한 runnable
        val httpRetryRunnable = Runnable {
          // getAndSet lets B run at most once, whether A's failure or the 5-second timer fires
          // first.
          if (atomicRetryReq.getAndSet(false)) {
            //B쓰레드에서 요청 후 결과를 response에 set
            httpRetryThreadB.response = Network.sync(netBuilderMirror ?: coreRequest)
            // Quitting both loopers lets both join calls below return.
            httpRetryThreadA.quit()
            httpRetryThreadB.quit()
          }
        }

        //Request-A를 실행
        httpHandlerA.post {
          val responseRunA = Network.sync(coreRequest)
          if (responseRunA.isSuccess) {
            //성공하였으면 B쓰레드 종료
            httpRetryThreadB.quit()
          }
          else {
            //실패한경우
            httpHandlerB.post(httpRetryRunnable)
          }
          // A's response is kept even after B starts. The return value prefers B.
          httpRetryThreadA.response = responseRunA
          httpRetryThreadA.quit()

        }.also { success ->
          if (!success) {
            Logger.protocolLog(
              "[HiveProtocol] retryNetwork $hashCode-A handler post failed.",
              Logger.LogType.Warning
            )
          }
        }

        //Request-B를 실행(drop-able)
        httpHandlerB.postDelayed(httpRetryRunnable, 5000L).also { success ->
          if (!success) {
            Logger.protocolLog(
              "[HiveProtocol] retryNetwork $hashCode-B handler postDelayed failed.",
              Logger.LogType.Warning
            )
          }
        }

        //쓰레드 응답값 대기
        runCatching { httpRetryThreadA.join() }
        runCatching { httpRetryThreadB.join() }
      }.also {
        it.exceptionOrNull()?.let { error ->
          Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode Exception: $error", Logger.LogType.Warning)
        }
      }

      runCatching { httpRetryThreadA.interrupt() }
      runCatching { httpRetryThreadB.interrupt() }

      // B wins over A. If neither stored a response, for example after a failed post, a Failed
      // result is returned.
      return httpRetryThreadB.response ?: httpRetryThreadA.response ?: Response(
        request = coreRequest,
        result = Result(Result.Code.Failed)
      )
    }
    else return Network.sync(netBuilderMirror ?: coreRequest)
  }

  private inner class RetryHandlerThread(name: String) : HandlerThread(name) {
    private var mHandler: Handler? = null
    // Named apart on the JVM from HandlerThread.getThreadHandler(), which it would otherwise override.
    @get:JvmName("getRetryThreadHandler")
    val threadHandler get() = mHandler ?: Handler(looper).also { mHandler = it }
    var response: Response? = null
  }

  /**
   * Request시 사용할 토큰정보를 설정합니다.<br>
   */
  fun setOauthToken(token: OauthToken) = apply {
    protocol.setOauthToken(token)
  }

  /**
   * ProtocolRequest를 상속하는 Protocol에서 Request시 요청 Header를 설정합니다.<br>
   */
  fun setHeader(name: String, value: String) = apply {
    x.setHeader(name, value)
  }

  /**
   * 요청시 요청 Param을 key: name로 설정합니다.<br>
   */
  fun setParam(name: String, value: Any?) = apply {
    x.setParam(name, value)
  }

  /**
   * ProtocolRequest 를 상속한 객체의 생성시, 파라미터 설정 여부를 반환합니다.<br>
   */
  fun hasParam(name: String) = x.hasParam(name)

  /**
   * ProtocolRequest 를 상속한 객체의 생성시, 파라미터 설정 값이 없는 경우를 반환합니다.<br>
   */
  fun isNull(name: String) = x.isNull(name)

  // 별도 쓰레드에서 요청 후 결과를 callback으로 전달
  fun request(callback: (T) -> Unit) {
    // The callback runs on this background thread, not the main thread. The thread quits after the
    // callback returns.
    val serviceThread = HandlerThread("ProtocolRequestThread_${hashCode()}").also { it.isDaemon = true }
    serviceThread.start()
    Handler(serviceThread.looper).post {
      callback(innerRequest())
      serviceThread.quit()
    }
  }

  /**
   * HiveKeys 타입을 이용하여 요청 Header값을 설정합니다.
   */
  fun setHeader(key: HiveKeys, value: String) = apply {
    x.setHeader(key, value)
  }

  /**
   * HiveKeys 타입을 이용하여 요청 Param값을 설정합니다.
   */
  fun setParam(key: HiveKeys, value: Any?) = apply {
    x.setParam(key, value)
  }

  /**
   * HiveKeys 타입을 이용하여 요청 파라미터설정 여부를 반환합니다.<br>
   */
  fun hasParam(key: HiveKeys) = x.hasParam(key)

  /**
   * HiveKeys 타입을 이용하여 파라미터 설정값이 없는 경우를 반환합니다.<br>
   */
  fun isNull(key: HiveKeys) = x.isNull(key)

  /**
   * ProtocolRequest 를 상속한 요청 객체의 String표현을 반환합니다.<br>
   */
  override fun toString() = protocol.toString()

  companion object {
    // T의 기본 생성자로 요청 객체를 생성
    inline operator fun <reified T : ProtocolRequest> invoke(): Protocol<T> =
      Protocol { T::class.java.getDeclaredConstructor().newInstance() }
  }
}
