/*
 * Four notification kinds; each selects its own popup layout and message view.
 */
package app.ui.notification;

public enum NotificationType {
    SUCCESS,
    WARNING,
    ERROR,
    INFO
}
