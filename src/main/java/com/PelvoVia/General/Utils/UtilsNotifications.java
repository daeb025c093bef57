package com.PelvoVia.General.Utils;

/**
 * \~russian Инструменты, классы для работы с уведомлениями
 *          <p>
 *          \~english Tools, classes for understanding with notifications
 */
public class UtilsNotifications {
    /**
     * Vibration choice for notifications: none, a short pattern or a long one.
     */
    public static enum CRNotifyVibrate {
        NoVibrate, Short, Long
    }
}
