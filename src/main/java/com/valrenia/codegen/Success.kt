/*
 * Wraps one value of any type, and equal wrappers hold equal values.
 */
package com.valrenia.codegen

data class Success<T>(val value: T)
