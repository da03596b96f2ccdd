/*
 * Enumerates device kinds with fixed integer codes and maps type strings to those codes.
 */
package com.dalrenor.model;

public enum DeviceType {
    TATA_PAD(2),
    TATA_BAND(3),
    DOKODOKO(4),
    TATA_PLUS(5),
    TATA_TNG_PAD(6);

    private final int value;

    private DeviceType(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

   /**
    * Matching is exact and case-sensitive apart from the two pad spellings; an unrecognised string
    * falls back to TATA_PAD's 2, no string yields TATA_BAND, and a null type throws. E.g.
    * "tata_plus" gives 5.
    */
   public static int getEnumType(String type){
        switch (type){
            case "Tata_pad":
                return TATA_PAD.getValue();

            case "tata_pad":
                return TATA_PAD.getValue();

            case "tata_plus":
                return TATA_PLUS.getValue();

            case "dokodoko_pad":
                return DOKODOKO.getValue();

            case "tata_tng_pad":
                return TATA_TNG_PAD.getValue();

            default:
                return TATA_PAD.getValue();
        }
   }
}
