/*
 * Checks ContactMatcherRepository against the stub's users: duplicate, short and empty numbers are
 * dropped, and the rest are matched to users by their last ten digits.
 */
package com.pelrofen.mars

import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.data.model.Contact
import com.pelrofen.mars.data.repository.ContactMatcherRepository
import com.pelrofen.mars.data.repository.MarsUserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactMatcherRepositoryTest {

    /** One contact per last ten digits (the first kept), none under ten digits, users matched by their last ten. */
    @Test fun dedupsDropsShortNumbersAndMatchesByLastTenDigits() {
        val me = TestBackend.signUp("Я")
        val zoya = TestBackend.signUp("Зоя")
        TestBackend.storeSession(me)
        // Worked case: both of Зоя's contacts end in the same ten digits, so only the first, "+7
        // …", is kept and matched to her. "123-45-67" has seven digits and the empty number none,
        // so both are dropped. The stranger's number matches no user and comes back with null.
        val ten = zoya.phone.takeLast(10)
        val zoyaPlus = Contact("1", "Зоя", "+7 (${ten.take(3)}) ${ten.drop(3)}")
        val zoyaEight = Contact("2", "Зоя дом", "8$ten")
        val short = Contact("3", "Такси", "123-45-67")
        val blank = Contact("4", "Пусто", "")
        val stranger = Contact("5", "Аня", TestBackend.newPhone())

        val matched = runBlocking {
            ContactMatcherRepository(MarsUserRepository(ApplicationProvider.getApplicationContext()))
                .matchContacts(listOf(zoyaPlus, short, zoyaEight, blank, stranger))
        }
        // The result keeps input order and carries only the surviving contacts.
        assertEquals(listOf(zoyaPlus to zoya.id, stranger to null), matched.map { it.contact to it.marsUser?.id })
    }
}
