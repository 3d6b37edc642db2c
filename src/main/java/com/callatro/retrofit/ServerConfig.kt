/*
 * Resolves the three addresses once, when the object is first used, so a property set after that
 * has no effect.
 */
package com.callatro.retrofit

/**
 * The chat server's addresses. The system property callatro.server, when set, points all of them
 * at one server (the REST API, Socket.IO and the uploaded files), e.g. the stub on this machine.
 */
object ServerConfig {
    /**
     * Null when the property is absent, which selects each fixed default below.
     */
    private val server: String? = System.getProperty("callatro.server")

    val apiBaseUrl: String = server ?: "https://chat-server.example/"
    val socketUrl: String = server ?: "https://chat-server.example/"
    val fileBaseUrl: String = server ?: "https://files.example/"
}
