/*
 * Media browser connection phases; CONNECTING delays commands by 500 ms.
 */
package com.branelor.media.ui;

enum StateMediaBrowser {
    CONNECT_STATE_DISCONNECTED, CONNECT_STATE_CONNECTING, CONNECT_STATE_CONNECTED, CONNECT_STATE_SUSPENDED
}
