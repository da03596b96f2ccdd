package com.dalrenor.listener;

import com.dalrenor.model.Tata;

import java.util.List;

/**
 * Receives the user's Tata list from PersistenceMng once it is ready. The list is an ArrayList,
 * which callers cast to pass it on in a Bundle.
 */
public interface DataListener {

    void onDataReady(List<Tata> tataList);
}
