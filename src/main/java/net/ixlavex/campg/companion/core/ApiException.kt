package net.ixlavex.campg.companion.core

import java.io.IOException

/** API 비정상 응답을 상태 코드와 함께 담는 예외. */
class ApiException(val status: Int, message: String) : IOException(message) {
    /** 지금 같은 입력으로 다시 보내면 성공할 수 있는 종류인가 — 네트워크, 5xx, 속도 제한. */
    val transient: Boolean
        get() = status == 0 || status == 408 || status == 429 || status >= 500
}
