package com.valrenia.codegen

/**
 * Interface implemented by sealed subclasses of `Guards` nested classes in Proxy classes
 */
interface Guard
