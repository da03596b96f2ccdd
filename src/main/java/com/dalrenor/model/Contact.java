/*
 * Models a contact with name, id, phone prefix and number, message and call flags, an optional
 * sort position and a role, and can be parcelled and sorted by that position. Setting a number
 * through the three-argument constructor or setNumber runs isValidNumber. That method parses the
 * number with libphonenumber and, as a side effect, rewrites prefix and number into a country-code
 * part and a national part and stores the validity flag. The PhoneNumberUtil is created lazily on
 * first validation and is not parcelled.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrenor.TataApp;
import com.dalrenor.utilities.Log;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

import java.util.Objects;

public class Contact implements Comparable<Contact>, Parcelable {

    public String name;
    public String id;
    public String prefix;
    public String number;
    boolean message;
    boolean call;
    Integer order;
    String role;
    boolean validNumber;
    /**
     * Not written to the Parcel; a contact rebuilt from a Parcel creates a fresh instance on its
     * next validation.
     */
    private PhoneNumberUtil util = null;

    /**
     * Reads in writeToParcel's order: name, id, number, prefix, then a presence byte for order
     * with the int following only when that byte is nonzero, then role and the three flag bytes.
     * validNumber is restored as written, without revalidating.
     */
    protected Contact(Parcel in) {
        name = in.readString();
        id = in.readString();
        number = in.readString();
        prefix = in.readString();
        if (in.readByte() == 0) {
            order = null;
        } else {
            order = in.readInt();
        }
        role = in.readString();
        message = in.readByte() != 0;
        call = in.readByte() != 0;
        validNumber = in.readByte() != 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Contact(String name, String id, String number) {
        this.name = name;
        this.id = id;
        this.number = number;
        // New contacts allow both message and call by default.
        this.message = true;
        this.call = true;
        // isValidNumber may set prefix and replace this.number, so after construction number can
        // differ from the argument, e.g. "+39 06 1234 5678" ends as prefix "+39" and number
        // "0612345678" when libphonenumber classes it as a fixed line.
        validNumber = isValidNumber(number);
    }

    /**
     * numberOriginale must be non-null, since replaceAll is called on it. Any parse failure
     * returns false; the validNumber field always ends equal to the returned value.
     */
    public boolean isValidNumber(String numberOriginale) {
        validNumber = false;
        String countryCode = "";
        if (util == null) {
            util = PhoneNumberUtil.createInstance(TataApp.getApplication());
        }
        // Only spaces are stripped before parsing; other separators are left for libphonenumber.
        String numberToVal = numberOriginale.replaceAll(" ", "");
        PhoneNumber phone = null;
        PhoneNumber phone2 = null;
        try {
            // With a null default region libphonenumber accepts only numbers in international
            // form, so input without a leading + lands in the catch and returns false.
            phone = util.parse(numberToVal, null);
        } catch (Exception e) {
            validNumber = false;
            return validNumber;
        }
        if (phone != null) {
            //this is the "left number"
            String iso = "" + phone.getCountryCode();
            if (iso != null && iso.equals("39")) {
                // Index iso.length() + 1 skips the "+" and the two country-code digits, so for
                // "+390612345678" it tests the '0' at index 3, the first national digit.
                if (numberToVal.charAt(iso.length() + 1) == '0') {
                    // numberLand is the national part with its zero, e.g. "0612345678", reparsed
                    // with region IT and marked as having one Italian leading zero.
                    String numberLand = numberToVal.substring(iso.length() + 1);
                    util.getRegionCodeForCountryCode(phone.getCountryCode());
                    //this is the "no check"
                    try {
                        phone2 = util.parse(numberLand, "IT").setNumberOfLeadingZeros(1).setItalianLeadingZero(true);
                    } catch (Exception e) {
                        Log.i("EXC", "" + e);
                        validNumber = false;
                        return validNumber;
                    }
                    PhoneNumberUtil.PhoneNumberType type = util.getNumberType(phone2);
                    // Only a fixed line returns here, with prefix "+39" and number set to
                    // numberLand; other types fall through to the shared check below using phone2.
                    if (type.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
                        countryCode = "" + phone2.getCountryCode();
                        number = "" + phone2.getNationalNumber();
                        this.prefix = "+" + iso;
                        this.number = numberLand;
                        validNumber = util.isValidNumber(phone2);
                        return validNumber;
                    }
                } else {
                    //this is the "no check"
                    try {
                        // An Italian number without a 0 after the country code is reparsed with
                        // region IT; the formatted string on the next line is not kept.
                        phone2 = util.parse(numberToVal, "IT");
                    } catch (Exception e) {
                        Log.i("EXC", "" + e);
                        validNumber = false;
                        return validNumber;
                    }
                    util.format(phone2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            } else {
                //this is the "no check"
                try {
                    // Numbers outside +39 are reparsed with no region and marked with one
                    // non-Italian leading zero.
                    phone2 = util.parse(numberToVal, null).setNumberOfLeadingZeros(1).setItalianLeadingZero(false);
                } catch (Exception e) {
                    Log.i("EXC", "" + e);
                    validNumber = false;
                    return validNumber;
                }

                util.format(phone2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
            Log.i("NATIONAL", iso + " " + number + " " + numberOriginale);
            // A valid number gets prefix "+" plus its country code and number set to the national
            // digits, e.g. "+44 …" gives prefix "+44".
            if (util.isValidNumber(phone2)) {
                countryCode = "" + phone2.getCountryCode();
                String nationalNumber = "" + phone2.getNationalNumber();
                this.prefix = "+" + phone2.getCountryCode();
                this.number = "" + phone2.getNationalNumber();
                Log.i("NATIONAL", countryCode + " " + number + " " + nationalNumber);
            } else if (numberOriginale.startsWith("+")) {
                try {
                    this.prefix = "+" + phone2.getCountryCode();
                    this.number = numberOriginale.substring(prefix.length());
                } catch (Exception e) {

                }
            }

            // The stored flag is libphonenumber's verdict on phone2, whichever branch built it.
            validNumber = util.isValidNumber(phone2);
        }

        return validNumber;
    }

    public void setValidNumber(boolean validNumber) {
        this.validNumber = validNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        // Validation runs after the assignment, so the value passed in can be replaced by its
        // normalized national form.
        validNumber = isValidNumber(number);
    }

    public boolean isMessage() {
        return message;
    }

    public void setMessage(boolean message) {
        this.message = message;
    }

    public boolean isCall() {
        return call;
    }

    public void setCall(boolean call) {
        this.call = call;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", prefix='" + prefix + '\'' +
                ", number='" + number + '\'' +
                ", message=" + message +
                "', order=" + order +
                "', call=" + call +
                '}';
    }

    public boolean getValidNumber() {
        return this.validNumber;
    }

    /**
     * Equal orders, including two nulls, give 0; otherwise the result is ascending by order. If
     * either order or other is null, unboxing throws and the catch returns -1, so a null order
     * compared with 3 gives -1 in both directions.
     */
    @Override
    public int compareTo(Contact other) {
        try {
            if (Objects.equals(this.order, other.getOrder()))
                return 0;
            return this.order > other.getOrder() ? 1 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeString(this.number);
        dest.writeString(this.prefix);
        // The presence byte lets a null order survive the round trip; the Parcel constructor reads
        // it before deciding whether an int follows.
        if (this.order == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.order);
        }
        dest.writeString(this.role);
        dest.writeByte((byte) (message ? 1 : 0));
        dest.writeByte((byte) (call ? 1 : 0));
        dest.writeByte((byte) (validNumber ? 1 : 0));
    }
}
