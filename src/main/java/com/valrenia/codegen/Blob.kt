package com.valrenia.codegen

/**
 * Binary content as a data URI.
 */
data class Blob(val contents: String)
