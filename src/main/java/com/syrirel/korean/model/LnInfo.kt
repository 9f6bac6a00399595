package com.syrirel.korean.model

/** A language offered for translation: its display name and its code for the translation SDK. */
class LnInfo(val name: String, val code: String)
