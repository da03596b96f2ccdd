package com.dalrenor.listener;

import com.dalrenor.model.TataSharedDynamicLink;

/**
 * Result of looking for a sharing link: onRetrieve with the link (null when there is none), or
 * onCancel when the lookup was dropped.
 */
public interface DynamicLinkListener {

    void onRetrieve(TataSharedDynamicLink sharedLink);

    void onCancel();
}
