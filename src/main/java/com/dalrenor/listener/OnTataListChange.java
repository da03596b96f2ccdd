package com.dalrenor.listener;

import com.dalrenor.model.Tata;

import java.util.ArrayList;

/**
 * Changes of the user's Tata list held by PersistenceMng. The list passed is a copy of the list
 * after the change.
 */
public interface OnTataListChange {

    void onTataAddedInList(ArrayList<Tata> tataList, Tata tata);

    void onTataRemoveInList(ArrayList<Tata> tataList, Tata tata);

    void onRemoveAllTata();
}
