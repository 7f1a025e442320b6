package com.pelrofen.mars.data.repository

import com.pelrofen.mars.data.model.Contact
import com.pelrofen.mars.data.model.MarsUser
import com.pelrofen.mars.data.model.MatchedContact

class ContactMatcherRepository(
    private val marsUserRepository: MarsUserRepository
) {
    /**
     * Сопоставляет локальные контакты с пользователями Mars.
     * Фильтрует дубли и невалидные номера ДО отправки запроса.
     */
    suspend fun matchContacts(localContacts: List<Contact>): List<MatchedContact> {
        // 1. Отбираем контакты с уникальными и валидными номерами
        val validContacts = localContacts.filter { it.phone.isNotBlank() }
            .distinctBy { contact ->
                // Дедупликация по последним 10 цифрам
                contact.phone.filter { it.isDigit() }.takeLast(10)
            }
            .filter { contact ->
                // Фильтруем заведомо невалидные (меньше 10 цифр)
                contact.phone.filter { it.isDigit() }.length >= 10
            }

        val phoneList = validContacts.map { it.phone }

        // 2. Ищем совпадения среди пользователей Mars
        val marsUsers = if (phoneList.isNotEmpty()) {
            marsUserRepository.findUsersByPhones(phoneList)
        } else {
            emptyList()
        }

        // Keying on the last ten digits makes "+7 912 345-67-89" and "89123456789" both map to
        // "9123456789". If two users share a key, the later one wins.
        val marsUsersMap = marsUsers.associateBy { user ->
            user.phoneNormalized.filter { it.isDigit() }.takeLast(10)
        }

        // 3. Сопоставляем
        return validContacts.map { contact ->
            val lastTen = contact.phone.filter { it.isDigit() }.takeLast(10)
            MatchedContact(
                contact = contact,
                marsUser = marsUsersMap[lastTen]
            )
        }
    }
}
