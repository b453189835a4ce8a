package vallelin.sdk.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the app knows about its user, sent with the session start.
 */
public class UserData {
    private String firstName;
    private String lastName;
    private String email;
    private String gender;
    private Date birthday;
    private String streetAddress;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private String homePhone;
    private String mobilePhone;
    private String maritalStatus;
    private String children;
    private String education;
    private String ethnicity;
    private String politics;
    private List<String> keywords = new ArrayList<String>();

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getChildren() {
        return children;
    }

    public String getEducation() {
        return education;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getPolitics() {
        return politics;
    }

    public String keywordsAsCommaDelimitedString() {
        StringBuilder sb = new StringBuilder();
        for (String keyword : keywords) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(keyword);
        }
        return sb.toString();
    }
}
