/*
 * Holds the parts of a street address, filled through setters and rendered by toString; clone
 * makes an independent copy of the lines array.
 */
package app.config2;

import java.io.Serializable;

public final class Address2 implements Cloneable, Serializable
{
    @Override
    public Address2 clone()
    {
        try
        {
            Address2 address2 = (Address2)super.clone();

            // The array is cloned so that replacing elements in the copy leaves the original's
            // lines unchanged; the strings themselves are shared.
            if (lines != null)
                address2.lines = lines.clone();

            return address2;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setLines(String[] lines)
    {
        this.lines = lines;
    }

    public void setDistrict(String district)
    {
        this.district = district;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setPostcode(String postcode)
    {
        this.postcode = postcode;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setHeadline(String headline)
    {
        this.headline = headline;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // The headline and lines are written only when both are set; each line ends with a
        // newline.
        if (headline != null && lines != null)
        {
            sb.append(headline).append(" ");
            for (String line : lines)
            {
                sb.append(line).append("\n");
            }
        }

        // Nothing below appears unless both name and type are set. Example: street "Main St",
        // district "Main St", city "Springfield", postcode "12345", name "Home", type "house"
        // gives "Main St, Springfield 12345\nHome (house)", the district being skipped because it
        // equals the street.
        if (name != null && type != null)
        {
            // The street block needs a city and a postcode and at least one of street or district.
            if ((district != null || street != null)
                    && city != null && postcode != null)
            {
                /* parts: street/district/city/postcode */
                if (street != null)
                {
                    sb.append(street).append(", ");
                }

                if (district != null && !district.equals(street))
                {
                    sb.append(district).append(", ");
                }

                sb.append(city).append(" ").append(postcode).append("\n");
            }

            /* section: name/type */
            sb.append(name)
                .append(" ")
                .append("(")
                .append(type)
                .append(")");
        }

        return sb.toString();
    }

    private String type = null;
    private String name = null;
    private String city = null;
    private String country = null;
    private String state = null;
    private String county = null;
    private String region = null;
    private String postcode = null;
    private String street = null;
    private String district = null;
    private String headline = null;
    private String[] lines = null;
}
