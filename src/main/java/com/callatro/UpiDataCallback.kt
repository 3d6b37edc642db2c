/*
 * Declares the listener that receives two strings on success through onDataReceived, or an error
 * string through onError.
 */
package com.callatro

interface UpiDataCallback {
    fun onDataReceived(qrUpi: String, upiId: String)
    fun onError(error: String)
}
