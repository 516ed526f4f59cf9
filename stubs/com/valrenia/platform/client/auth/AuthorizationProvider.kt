// Stand-in for the engine client's source of credentials; the library only hands it on.
package com.valrenia.platform.client.auth

interface AuthorizationProvider
