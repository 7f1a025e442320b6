/*
 * Contact with name and phone; by default it is unregistered, with no linked user id.
 */
package com.pelrofen.mars.data.model

data class Contact(
    val id: String,
    val name: String,
    val phone: String,
    val isRegistered: Boolean = false,
    val marsUserId: String? = null,
    val avatarUrl: String? = null
)
