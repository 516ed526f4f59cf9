/*
 * Declares an empty singleton object with no members of its own.
 */
package com.valrenia.codegen

object Fail
