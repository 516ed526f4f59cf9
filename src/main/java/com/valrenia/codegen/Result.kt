/*
 * Pairs a success flag with a payload of any type, compared by value as a data class.
 */
package com.valrenia.codegen

data class Result<T>(val success: Boolean, val payload: T)
