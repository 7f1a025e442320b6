/*
 * JSON body naming one message, sent under the key message_id.
 */
package com.pelrofen.mars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageIdRequest(
    @SerialName("message_id") val messageId: String
)
