// Stand-in for the Baidu speech-translation SDK, which is not served: it neither records nor asks
// Baidu's server. What the microphone hears is handed to it through TransAsrClient.speech, and the
// "translation" is that text marked with the two language codes it was asked for.
package com.baidu.translate.asr

import android.content.Context

class TransAsrConfig(appId: String, secretKey: String) {
    // The stand-in sends no partial results and plays or speaks nothing, so these change nothing.
    fun setPartialCallbackEnabled(enabled: Boolean) {}
    fun setAutoPlayTts(autoPlay: Boolean) {}
    fun setTtsEnglishType(type: Int) {}
    fun setRecognizeStartAudioRes(resId: Int) {}
}

class RecognizeResult(val asrResult: String, val transResult: String)

fun interface RecognizeListener {
    fun onRecognized(error: Int, result: RecognizeResult?)
}

class TransAsrClient(context: Context?, private var config: TransAsrConfig?) {
    private var listener: RecognizeListener? = null
    private var session: Pair<String?, String?>? = null

    fun setRecognizeListener(listener: RecognizeListener) {
        this.listener = listener
    }

    fun setConfig(config: TransAsrConfig?) {
        this.config = config
    }

    fun startRecognize(from: String?, to: String?) {
        session = from to to
    }

    fun stopRecognize() {
        val (from, to) = session ?: return
        val heard = speech
        session = null
        speech = ""
        listener?.onRecognized(0, RecognizeResult(heard, if (heard.isEmpty()) "" else "[$from→$to] $heard"))
    }

    fun cancelRecognize() {
        session = null
        speech = ""
    }

    fun destroy() {
        cancelRecognize()
        listener = null
    }

    companion object {
        /** What the microphone hears next. */
        @JvmStatic
        var speech = ""
    }
}
