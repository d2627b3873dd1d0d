/*
 * Mutable record for one contact during export, holding name, email, note, address, organisation,
 * birthday and up to six phone numbers. It can be cleared with reset and refilled for the next
 * contact.
 */
package in.drasanix.exportcontactstoexcel;

import java.util.Arrays;

public class ContactsAK {
    public int sno = 0;
    public String id = "";
    public String name = "";
    public String email = "";
    public String note = "";
    public String poBox = "";
    public String street = "";
    public String city = "";
    public String state = "";
    public String postalCode = "";
    public String country = "";
    public String orgname = "";
    public String orgtitle = "";
    public String birthday = "";
    public String[] mobile = new String[6];

    /**
     * Keeps only non-blank numbers and ends each with a newline, so {"98", null, " "} gives
     * "98\n".
     */
    public String getMobiles() {
        String str = "";
        for (String s : mobile) {
            if (s != null && s.trim().length() > 0) str += s + "\n";
        }
        return str;
    }

    /**
     * Same order and no separator as ContactBean's address.
     */
    public String getAddress() {
        String address = "";
        if (street != null) address += street;
        if (city != null) address += city;
        if (state != null) address += state;
        if (country != null) address += country;
        if (postalCode != null) address += postalCode;
        return address;
    }

    /**
     * Clears the address, birthday, email, name and phone slots, but leaves sno, id, note, orgname
     * and orgtitle unchanged.
     */
    public void reset() {
        birthday = "";
        country = "";
        state = "";
        street = "";
        poBox = "";
        postalCode = "";
        city = "";
        email = "";
        name = "";
        Arrays.fill(mobile, null);
    }

    @Override
    public String toString() {
        return "{" + sno + "Name " + name + "  Mobile " + mobile + " address" + city + " Email " + email + "}" + "\n";
    }
}
