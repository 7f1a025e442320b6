package com.pelrofen.mars.data.repository

import android.content.ContentResolver
import android.provider.ContactsContract
import android.util.Log

import com.pelrofen.mars.data.model.Contact

/**
 * Загружает контакты из телефонной книги.
 * Фильтрует:
 * - Контакты с меньше чем 10 цифрами в номере
 * - Дубли по номеру (одно и то же имя с разными номерами — тоже разные контакты)
 */
class ContactRepository(
    private val contentResolver: ContentResolver
) {
    fun loadContacts(): List<Contact> {
        val contacts = mutableListOf<Contact>()
        // Храним ключи "id:номер", чтобы не дублировать одинаковый номер
        val seenNumbers = mutableSetOf<String>()

        try {
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            // A null cursor yields an empty list. Rows arrive sorted by display name.
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            ) ?: return contacts

            cursor.use {
                val idIndex = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                val nameIndex = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phoneIndex = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)

                while (it.moveToNext()) {
                    val id = it.getString(idIndex) ?: ""
                    val name = it.getString(nameIndex)?.ifBlank { "Без имени" } ?: "Без имени"
                    val rawPhone = it.getString(phoneIndex) ?: ""

                    // Нормализуем номер: убираем всё кроме цифр и +
                    val normalized = rawPhone.replace("[^0-9+]".toRegex(), "")
                    // Only digits count toward the ten, so a leading plus does not.
                    val digits = normalized.replace("[^0-9]".toRegex(), "")

                    // Пропускаем заведомо невалидные номера (меньше 10 цифр)
                    if (digits.length < 10) continue

                    // Дедупликация: один и тот же номер у контакта учитывается один раз
                    val uniqueKey = "$id:$normalized"
                    if (uniqueKey in seenNumbers) continue
                    seenNumbers.add(uniqueKey)

                    contacts.add(Contact(id = uniqueKey, name = name, phone = normalized))
                }
            }
        } catch (e: SecurityException) {
            Log.e("ContactRepository", "Нет разрешения на чтение контактов!", e)
        } catch (e: Exception) {
            Log.e("ContactRepository", "Ошибка при загрузке контактов", e)
        }

        // Failures are logged, not rethrown. The caller gets the rows read before the error,
        // possibly none.
        return contacts
    }
}
