// Stand-in for the language runtime's error ids.
package com.valrenia.npl.lang.runtime

object Errors {
    fun requireId(elementName: String, snippet: String): String = "$elementName:require:$snippet"

    fun guardId(elementName: String, snippet: String): String = "$elementName:guard:$snippet"
}
