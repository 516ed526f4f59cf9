@file:JvmName("ProxyGeneratorKt")

package com.valrenia.codegen

/**
 * Group and class name given to constructor guards.
 */
internal const val create = "Create"
