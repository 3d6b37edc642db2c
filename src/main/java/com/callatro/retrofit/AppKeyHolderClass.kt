/*
 * Supplies the fixed app_key value that every chat request carries.
 */
package com.callatro.retrofit

/** Identifies this app to the chat server, which refuses requests with another app_key. */
class AppKeyHolderClass {
    val appKey: String = "callatro-android"
}
