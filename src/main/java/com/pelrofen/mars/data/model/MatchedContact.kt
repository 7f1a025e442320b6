/*
 * Pairs a Contact with its MarsUser when one was found.
 */
package com.pelrofen.mars.data.model

data class MatchedContact(
    val contact: Contact,
    val marsUser: MarsUser?
) {
    /**
     * Recomputed on each read, so it always follows marsUser.
     */
    val isRegisteredInMars: Boolean get() = marsUser != null
}
