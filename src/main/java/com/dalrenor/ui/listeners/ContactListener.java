/*
 * Single callback that receives changed data as an untyped Object, which the implementer must
 * cast.
 */
package com.dalrenor.ui.listeners;

public interface ContactListener {
     void onDataChange(Object o);
}
