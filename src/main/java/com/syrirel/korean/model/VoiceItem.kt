package com.syrirel.korean.model

/** One row of the voice list: the recognised text and its translation. */
class VoiceItem(val asrResult: String?, val transResult: String?)
