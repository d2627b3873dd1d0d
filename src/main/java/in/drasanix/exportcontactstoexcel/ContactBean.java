/*
 * Plain holder for one contact's details, with fields preset to empty strings and room for up to
 * six phone numbers.
 */
package in.drasanix.exportcontactstoexcel;

public class ContactBean {
    public int sno = 0;
    public String id = "";
    public String name = "";
    public String email = "";
    public String street = "";
    public String city = "";
    public String state = "";
    public String postalCode = "";
    public String country = "";
    public String[] mobile = new String[6];

    /**
     * Joins the non-null address parts in the order street, city, state, country, postal code,
     * with no separator: "12 Main" and "Pune" give "12 MainPune".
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
}
