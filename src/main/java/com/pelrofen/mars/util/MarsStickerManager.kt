package com.pelrofen.mars.util

/**
 * Every cover and sticker URL is this base plus one path segment and 512.webp, so changing the
 * base moves all of them at once. The base is the setting "mars.stickers.url".
 */
private val EMOJI_CDN = System.getProperty("mars.stickers.url", "https://fonts.gstatic.com/s/e/notoemoji/latest")

/**
 * Fixed in-memory catalog. Packs and stickers keep the order they are listed in here.
 */
object MarsStickerManager {
    /**
     * Sticker ids are not consecutive within a pack, so no id can be derived from a list position.
     * Each cover URL is the same as one of that pack's sticker URLs.
     */
    val availablePacks = listOf(
        MarsStickerPack(
            id = "mars_expedition",
            name = "База Альфа",
            coverUrl = "$EMOJI_CDN/1f680/512.webp", // Ракета
            stickers = listOf(
                MarsSticker("s_exp_1", "$EMOJI_CDN/1f680/512.webp"), // Ракета
                MarsSticker("s_exp_2", "$EMOJI_CDN/1f30d/512.webp"), // Земля (Европа)
                MarsSticker("s_exp_5", "$EMOJI_CDN/1f30b/512.webp"), // Вулкан
                MarsSticker("s_exp_6", "$EMOJI_CDN/1f525/512.webp"), // Оранжевое пламя
                MarsSticker("s_exp_8", "$EMOJI_CDN/1f4a5/512.webp"), // Звезда взрыва
                MarsSticker("s_exp_9", "$EMOJI_CDN/1f4ab/512.webp"), // Головокружение/голограмма
                MarsSticker("s_exp_10", "$EMOJI_CDN/2728/512.webp"), // Искры/блеск
                MarsSticker("s_exp_12", "$EMOJI_CDN/1f52e/512.webp") // Кристальный шар
            )
        ),
        MarsStickerPack(
            id = "mars_aliens",
            name = "Внеземное",
            coverUrl = "$EMOJI_CDN/1f47d/512.webp", // Пришелец
            stickers = listOf(
                MarsSticker("s_aln_1", "$EMOJI_CDN/1f47d/512.webp"), // Пришелец
                MarsSticker("s_aln_2", "$EMOJI_CDN/1f6f8/512.webp"), // НЛО
                MarsSticker("s_aln_3", "$EMOJI_CDN/1f47e/512.webp"), // Космический монстр
                MarsSticker("s_aln_4", "$EMOJI_CDN/1f916/512.webp"), // Робот
                MarsSticker("s_aln_5", "$EMOJI_CDN/1f9e0/512.webp"), // Мозг
                MarsSticker("s_aln_6", "$EMOJI_CDN/1f47b/512.webp"), // Призрак
                MarsSticker("s_aln_7", "$EMOJI_CDN/1f480/512.webp"), // Череп
                MarsSticker("s_aln_9", "$EMOJI_CDN/1f419/512.webp"), // Осьминог
                MarsSticker("s_aln_10", "$EMOJI_CDN/1f32a/512.webp") // Торнадо
            )
        ),
        MarsStickerPack(
            id = "mars_quantum",
            name = "Квант-Вайб",
            coverUrl = "$EMOJI_CDN/1f92f/512.webp", // Взрывающаяся голова
            stickers = listOf(
                MarsSticker("s_qtm_1", "$EMOJI_CDN/1f92f/512.webp"), // Взрывающаяся голова
                MarsSticker("s_qtm_2", "$EMOJI_CDN/1f60e/512.webp"), // Солнцезащитные очки
                MarsSticker("s_qtm_3", "$EMOJI_CDN/1f929/512.webp"), // Глаза-звезды
                MarsSticker("s_qtm_4", "$EMOJI_CDN/1f975/512.webp"), // Жарко
                MarsSticker("s_qtm_5", "$EMOJI_CDN/1f976/512.webp"), // Холодно
                MarsSticker("s_qtm_6", "$EMOJI_CDN/1fae0/512.webp"), // Тающее лицо
                MarsSticker("s_qtm_7", "$EMOJI_CDN/1f92b/512.webp"), // Тс-с-с
                MarsSticker("s_qtm_8", "$EMOJI_CDN/1f914/512.webp"), // Думаю
                MarsSticker("s_qtm_9", "$EMOJI_CDN/1f973/512.webp"), // Вечеринка
                MarsSticker("s_qtm_10", "$EMOJI_CDN/1f913/512.webp"), // Задрот/очки
                MarsSticker("s_qtm_11", "$EMOJI_CDN/1f97a/512.webp"), // Упрашиваю
                MarsSticker("s_qtm_12", "$EMOJI_CDN/1f92a/512.webp") // Дурачусь
            )
        ),
        MarsStickerPack(
            id = "mars_chronicles",
            name = "Марс",
            coverUrl = "$EMOJI_CDN/1f48e/512.webp", // Алмаз
            stickers = listOf(
                MarsSticker("s_mrs_2", "$EMOJI_CDN/1f335/512.webp"), // Кактус
                MarsSticker("s_mrs_3", "$EMOJI_CDN/1f48e/512.webp"), // Алмаз
                MarsSticker("s_mrs_4", "$EMOJI_CDN/1f3d5/512.webp"), // Пейзаж/Базовый лагерь
                MarsSticker("s_mrs_7", "$EMOJI_CDN/1f321/512.webp"), // Термометр
                MarsSticker("s_mrs_10", "$EMOJI_CDN/1f50b/512.webp"), // Аккумулятор
                MarsSticker("s_mrs_11", "$EMOJI_CDN/1f463/512.webp"), // Следы
                MarsSticker("s_mrs_12", "$EMOJI_CDN/1f69c/512.webp") // Ровер/Трактор
            )
        )
    )
}
