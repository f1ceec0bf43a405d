/*
 * Holds fixed strings for reporting: event names, parameter keys and parameter values, each a
 * public static final String grouped by screen or feature. No code in the class reads or combines
 * them. The only derived group is the photo safe events, which are built at compile time by
 * joining the PHOTOSAFE prefix to a suffix. Every field is a compile-time constant, so Java copies
 * its text into each class that reads it, and an edited value reaches a caller only after that
 * caller is recompiled.
 */
package ru.pelraro.mystats;

/**
 * Has no explicit constructor, so Java supplies a public no-argument one; an instance would carry
 * no state, and every field is reached through the class name.
 */
public class FlurryConst {

    //API KEY
    public static final String API_KEY = "YOUR_FLURRY_API_KEY";

    //Регистрация
    public static final String EVENT_REG_STARTED = "Регистрация: старт (не анрег)";
    /**
     * Most values here are Cyrillic text, so the compiler must read this file in the encoding it
     * was saved in; otherwise these strings come out as different characters and any name matched
     * against them no longer matches.
     */
    public static final String EVENT_REG_SUCCESS = "Регистрация: успешно (не анрег)";
    public static final String EVENT_SYSTEM_APP_LAUNCH = "Запуск сис. приложения";
    public static final String EVENT_SYSTEM_APP_REGISTER = "Регистрация из сис. приложения";

    //Анрег
    public static final String EVENT_UNREG_START = "Анрег: вход";
    /**
     * Each name in this group repeats the "Анрег: " prefix as literal text instead of building it
     * from a shared constant as the photo safe group does, so renaming the prefix means editing
     * all nine literals by hand.
     */
    public static final String EVENT_UNREG_REG = "Анрег: вход в регистрацию";
    public static final String EVENT_UNREG_REG_SUCCESS = "Анрег: регистрация успешна";
    public static final String EVENT_UNREG_FEED = "Анрег: лента";
    public static final String EVENT_UNREG_VIDEO = "Анрег: видео";
    public static final String EVENT_UNREG_MUSIC = "Анрег: музыка";
    public static final String EVENT_UNREG_FRIENDS = "Анрег: друзья";
    public static final String EVENT_UNREG_GROUPS = "Анрег: группы";
    public static final String EVENT_UNREG_GAMES = "Анрег: игры";
    public static final String EVENT_UNREG_INTERESTS = "Анрег: интересы";

    //Навигация
    public static final String EVENT_LANGUAGE = "Язык";
    /**
     * Navigation names are bare titles with no group prefix, so they are told apart from other
     * groups only by their wording; for example "Видео" here differs from "Анрег: видео" only by
     * that prefix.
     */
    public static final String EVENT_FEED = "Лента";
    public static final String EVENT_MESSAGES = "Сообщения";
    public static final String EVENT_NOTIFICATIONS = "Уведомления";
    public static final String EVENT_AGENT = "Агент Mail.ru";
    public static final String EVENT_MY_PROFILE = "Мой профиль";
    public static final String EVENT_MAIL_RU = "Почта Mail.ru";
    public static final String EVENT_MY_FRIENDS = "Мои друзья";
    public static final String EVENT_SEARCH = "Найти друзей";
    public static final String EVENT_SUGGEST = "Инфоблок";
    public static final String EVENT_ALL_FRIENDS = "Друзья пользователя";
    public static final String EVENT_COMMON_FRIENDS = "Общие друзья";
    public static final String EVENT_GAME_CATALOG = "Каталог игр";
    public static final String EVENT_GUESTS = "Мои гости";
    public static final String EVENT_VIDEO = "Видео";
    public static final String EVENT_MUSIC = "Музыка";

    //Лента
    public static final String EVENT_POST = "Пост";
    /**
     * Feed events sit apart from the post type values further down; this class holds no link
     * between an event and the parameter keys sent with it.
     */
    public static final String EVENT_PHOTO_OPENNED = "Просмотр фото";
    public static final String EVENT_LIKE_DISLIKE = "Нравится / Не нравится";
    public static final String EVENT_ADD_COMMENT = "Добавление комментария";
    public static final String EVENT_VIEW_COMMENTS = "Просмотр комментариев";

    //Шара
    public static final String EVENT_SHARE_OPEN = "Шара: открытие";
    public static final String EVENT_SHARE_CREATE = "Шара: создание";

    //Игры
    public static final String EVENT_APPS = "Приложения";
    public static final String EVENT_GAME = "Открыта игра";

    //Анкета
    public static final String EVENT_ANKETA_VIEW = "Анкета: просмотр";
    public static final String EVENT_ANKETA_EDIT_AVA = "Анкета: установка аватара";
    public static final String EVENT_ANKETA_EDIT_COVER = "Анкета: установка обложки";
    public static final String EVENT_ANKETA_EDIT_GENERAL = "Анкета: редактирование инфо";
    public static final String EVENT_ANKETA_EDIT_EDU = "Анкета: редактирование образования";
    public static final String EVENT_ANKETA_EDIT_JOB = "Анкета: редактирование работы";

    //Профиль
    public static final String EVENT_USER_PROFILE = "Профиль";

    //Видео
    public static final String EVENT_SWITCH_VIDEO_QUALITY = "Клик: изменение качества ролика";
    /**
     * The eight click events here each spell out "Клик" at the start of the literal, while the
     * pause and seek events below use "Клик: " with a colon, so the two sets do not share one
     * exact prefix.
     */
    public static final String EVENT_CLICK_VIDEO_FROM_ALBUM = "Клик по ролику из альбома";
    public static final String EVENT_CLICK_RECOMMENDED_VIDEO = "Клик по рекоммендованному ролику";
    public static final String EVENT_CLICK_RELATED_VIDEO = "Клик по похожему ролику";
    public static final String EVENT_CLICK_VIDEO_ALBUM = "Клик по видеоальбому с экрана видео пользователя";
    public static final String EVENT_CLICK_VIDEO_ALBUM_FROM_ALBUMS = "Клик по видеоальбому с экрана видеоальбомов";
    public static final String EVENT_CLICK_USERS_VIDEO = "Клик по ролику с экрана видео пользователя";
    public static final String EVENT_CLICK_FOUND_VIDEO = "Клик по ролику из поиска по всему видео";
    public static final String EVENT_CLICK_VIDEO_FROM_TOP = "Клик по ролику из видеотопа";
    public static final String EVENT_VIDEO_PAUSE = "Клик: пауза видеоплеера";
    public static final String EVENT_VIDEO_SEEK = "Клик: перемотка в видеоплеере";


    /**
     * The six display events from here down each begin with "Показ: " written into the literal,
     * with no shared constant behind it.
     */
    public static final String EVENT_VIDEO_TOP = "Показ: Видеотоп";
    public static final String EVENT_VIDEO_ALBUMS_LIST = "Показ: Список видео-альбомов";
    public static final String EVENT_VIDEOS_FROM_ALBUM = "Показ: Список роликов в альбоме";
    public static final String EVENT_USERS_VIDEOS = "Показ: Видео пользователя";
    public static final String EVENT_VIDEO_SEARCH_RESULTS = "Показ: Результаты поиска по всем роликам";
    public static final String EVENT_VIDEO_PLAYER = "Показ: Видеоплеер";


    //Фотомагия
    public static final String EVENT_PHOTO_MAGIC = "Фотомагия";

    //Фотопоток
    public static final String EVENT_PHOTO_STREAM = "Фотопоток";

    //Язык
    public static final String PARAM_LANG_CODE = "Код языка";

    //Музыкальный трек
    public static final String EVENT_MUSIC_TRACK_LOADED = "Музыкальный трек загружен";

    //Вирал
    public static final String EVENT_VIRAL_STEP_1_READY = "A: Viral step 1 ready";
    /**
     * These viral names are in English and each starts with "A: " typed into the text, while
     * EVENT_VIRAL_MESSAGE_SENT below is Cyrillic and has no such prefix, so a filter on "A: "
     * would miss that one event.
     */
    public static final String EVENT_VIRAL_SELECT_ALL_STEP_2 = "A: Viral select all (step 2)";
    public static final String EVENT_VIRAL_DESELECT_ALL_STEP_2 = "A: Viral deselect all (step 2)";
    public static final String EVENT_VIRAL_STEP_2_SELECTED = "A: Viral step 2 checkbox selected";
    public static final String EVENT_VIRAL_STEP_2_DESELECTED = "A: Viral step 2 checkbox deselected";
    public static final String EVENT_VIRAL_STEP_2_READY = "A: Viral step 2 ready";
    public static final String EVENT_VIRAL_SELECT_ALL_STEP_3 = "A: Viral select all (step 3)";
    public static final String EVENT_VIRAL_DESELECT_ALL_STEP_3 = "A: Viral deselect all (step 3)";
    public static final String EVENT_VIRAL_STEP_3_SELECTED = "A: Viral step 3 checkbox selected";
    public static final String EVENT_VIRAL_STEP_3_DESELECTED = "A: Viral step 3 checkbox deselected";
    public static final String EVENT_VIRAL_STEP_3_READY = "A: Viral step 3 ready";
    public static final String EVENT_VIRAL_AB_SEARCH = "A: Viral search from AB";
    public static final String EVENT_VIRAL_AB_SEARCH_ALERT = "A: Viral search from AB (alert)";
    public static final String EVENT_VIRAL_AB_SEARCH_LATER_ALERT = "A: Viral search from AB later (alert)";
    public static final String EVENT_VIRAL_STEP_1_ALERT_SKIP = "A: Viral skip step 1 (alert)";
    public static final String EVENT_VIRAL_STEP_1_ALERT_CONTINUE = "A: Viral continue step 1 (alert)";
    public static final String EVENT_VIRAL_STEP_3_ALERT_SKIP = "A: Viral skip step 3 (alert)";
    public static final String EVENT_VIRAL_STEP_3_ALERT_CONTINUE = "A: Viral continue step 3 (alert)";
    /**
     * Unlike the rest of its group, this value carries neither the "A: " prefix nor English text.
     */
    public static final String EVENT_VIRAL_MESSAGE_SENT = "Отправлено сообщение виральному контакту";



    //Параметры
    public static final String PARAM_DEVICE = "device";
    /**
     * Parameter keys mix plain ASCII words such as "device" with Cyrillic words such as "Тип", so
     * their casing and script follow no single pattern.
     */
    public static final String PARAM_LOGIN = "login";
    public static final String PARAM_SHARE_TYPE = "share_type";
    public static final String PARAM_POST_TYPE = "Тип";
    public static final String PARAM_JUMP_RESULT = "Результат";


    /**
     * These two photo safe keys are lowercase ASCII and are not joined to the PHOTOSAFE prefix,
     * unlike the photo safe event names.
     */
    public static final String PARAM_PHOTOSAFE_DISPLAY = "display";
    public static final String PARAM_PHOTOSAFE_GROUP = "group";

    //Значения
    public static final String VALUE_OPEN_APP = "Переход в приложение";
    /**
     * Nothing in this class ties a VALUE_ constant to a particular PARAM_ key; any pairing comes
     * only from the code that uses them.
     */
    public static final String VALUE_INSTALL_APP = "Переход на утановку приложения";
    public static final String VALUE_NO_APP = "Отказ от установки приложения";
    public static final String VALUE_POST_PHOTO = "Фото";
    public static final String VALUE_POST_TEXT = "Статус";


    // Фотосейф
    public static final String PHOTOSAFE = "Фотосейф: ";
    /**
     * PARAM_ID and PARAM_UID sit in the photo safe section but are bare keys without the PHOTOSAFE
     * prefix.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_UID = "uid";
    /**
     * Joining two constants still yields a compile-time constant, so this field is the single
     * string "Фотосейф: включен", built from the prefix plus "включен". All fifteen events from
     * here through the move-to-album one take the same prefix, so one edit to PHOTOSAFE renames
     * every one of them.
     */
    public static final String EVENT_PHOTOSAFE_ENABLE = PHOTOSAFE + "включен";
    public static final String EVENT_PHOTOSAFE_DISABLE = PHOTOSAFE + "выключен";
    public static final String EVENT_PHOTOSAFE_FILTER_SELECTED = PHOTOSAFE + "выбрал группировку";
    public static final String EVENT_PHOTOSAFE_DISPLAY_FORMAT_SELECTED = PHOTOSAFE + "выбрал режим отображения";
    public static final String EVENT_PHOTOSAFE_AUTOUPLOAD_ENABLE = PHOTOSAFE + "автозагрузка включена";
    public static final String EVENT_PHOTOSAFE_AUTOUPLOAD_DISABLE = PHOTOSAFE + "автозагрузка выключена";
    public static final String EVENT_PHOTOSAFE_UPLOAD_START = PHOTOSAFE + "загрузка фото началась";
    public static final String EVENT_PHOTOSAFE_UPLOAD_FINISH = PHOTOSAFE + "загрузка фото закончилась";
    public static final String EVENT_PHOTOSAFE_REMOVE_PHOTO = PHOTOSAFE + "юзер удалил фото";
    public static final String EVENT_PHOTOSAFE_CELLULAR_ENABLE = PHOTOSAFE + "сотовая загрузка включена";
    public static final String EVENT_PHOTOSAFE_CELLULAR_DISABLE = PHOTOSAFE + "сотовая загрузка выключена";
    public static final String EVENT_PHOTOSAFE_USER_ADD_PHOTOS = PHOTOSAFE + "юзер добавил фото";
    public static final String EVENT_PHOTOSAFE_PUBLISH_FROM_PHOTOSAFE = PHOTOSAFE + "опубликовал из фотосейфа";
    public static final String EVENT_PHOTOSAFE_CREATE_ALBUM_FROM_PHOTOSAFE = PHOTOSAFE + "создал альбом";
    public static final String EVENT_PHOTOSAFE_MOVE_TO_ALBUM_FROM_PHOTOSAFE = PHOTOSAFE + "поместил фото в альбом";

    // Альбомы
    public static final String EVENT_ALBUMS = "Альбомы";
    /**
     * Album events repeat "Альбом: " in each of the nine literals from here down, while
     * EVENT_ALBUMS uses the plural "Альбомы" with no colon, so matching on the prefix picks up
     * these nine events but not EVENT_ALBUMS.
     */
    public static final String EVENT_ALBUMS_CREATE = "Альбом: создан";
    public static final String EVENT_ALBUMS_PUBLISH = "Альбом: опубликовал фото в ленте";
    public static final String EVENT_ALBUMS_ADD_PHOTO_SAFE = "Альбом: добавил фото из фотосейфа";
    public static final String EVENT_ALBUMS_ADD_PHOTO = "Альбом: добавил фото из телефона";
    public static final String EVENT_ALBUMS_REMOVE_PHOTO = "Альбом: удалил фото";
    public static final String EVENT_ALBUMS_DELETE = "Альбом: удален";
    public static final String EVENT_ALBUMS_SHARE_PHOTO = "Альбом: пошарил фото";
    public static final String EVENT_ALBUMS_SHARE_ALBUM = "Альбом: пошарил альбом";
    public static final String EVENT_ALBUMS_MOVE = "Альбом: переместил фото";
}
