/*
 * Converts stored chat rows into domain Chat objects, putting a fixed placeholder title in place
 * of a null one.
 */
package com.pelrofen.mars.data.mapper

import com.pelrofen.mars.data.local.entity.ChatEntity
import com.pelrofen.mars.data.model.Chat

fun ChatEntity.toDomain(): Chat {
    return Chat(
        id = id,
        title = title ?: "Без названия"
    )
}

fun List<ChatEntity>.toDomainModels(): List<Chat> {
    return map { it.toDomain() }
}
