/*
 * Package-private callback for showing a banner with a title, a message and a numeric style.
 */
package com.dalrenor.utilities;

interface NotificationListener {
    void showNotification(String title, String msg, int style);
}
