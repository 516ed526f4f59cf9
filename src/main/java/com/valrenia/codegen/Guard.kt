package com.valrenia.codegen

internal const val guards = "Guards"

/**
 * Maximum length of a guard object's name, prefix included.
 */
internal const val MAX_MESSAGE_LENGTH_IN_LOCAL_NAME = 100

/**
 * Interface implemented by sealed subclasses of `Guards` nested classes in Proxy classes
 */
interface Guard
