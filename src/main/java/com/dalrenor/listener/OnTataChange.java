package com.dalrenor.listener;

import com.dalrenor.model.Tata;

/**
 * Changes of one Tata, reported through its TataMessageLogic: the on-board state, a new session,
 * a new name from the server, the Bluetooth link going down or up, and the periodic update that
 * runs while a session is open.
 */
public interface OnTataChange {

    void onBoardChange(Tata tata);

    void onSessionChange(Tata tata);

    void onNameChanged(Tata tata);

    void onDisconnected(Tata tata);

    void onConnected(Tata tata);

    void onPeriodicallyUpdate(Tata tata);
}
