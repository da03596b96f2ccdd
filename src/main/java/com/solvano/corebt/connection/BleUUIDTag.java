/*
 * Sets the inherited custom service UUID to this kind's value on construction. The static field
 * hides the instance field of the same name.
 */
package com.solvano.corebt.connection;

import java.util.UUID;

public class BleUUIDTag extends BleUUID {

  public static final UUID CUSTOM_SERVICE = UUID.fromString("c6605b74-6c06-4702-a631-9d5ebf007bcf");

  public BleUUIDTag() {
    super();
    setCustomService(CUSTOM_SERVICE);
  }

}
