package com.dormemex.soap;

/**
 * Broadcast to the UI as the "message" extra of a "serviceToActivity" intent; it travels as a
 * Serializable enum.
 */
public enum Message
{
    INIT,           // Init Message

    PLAY,           // Play Message
    PAUSE,          // Pause Message

    UPDATE_TIMER,   // Update the timer display
}
