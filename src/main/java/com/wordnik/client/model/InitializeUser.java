/*
 * Jackson model of user profile fields, nested in InitializeCall under user. Every field is a
 * String that starts null, including those holding dates, counts or phone numbers. No typing or
 * validation happens here, so the caller formats each value. If written with JsonUtil's mapper,
 * null fields are dropped.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InitializeUser {
  
  /**
   * firstName and lastName are stored separately; nothing here combines them.
   */
  @JsonProperty("firstName")
  private String firstName = null;
  
  @JsonProperty("lastName")
  private String lastName = null;
  
  @JsonProperty("email")
  private String email = null;
  
  /**
   * gender, maritalStatus, education, ethnicity and politics are free strings, and no enum limits
   * their values.
   */
  @JsonProperty("gender")
  private String gender = null;
  
  /**
   * birthDate is a string, so its date format is whatever the caller writes; nothing parses it.
   */
  @JsonProperty("birthDate")
  private String birthDate = null;
  
  /**
   * The address is split over streetAddress, city, state, zipCode and country. Each is
   * independent, and any subset may be set.
   */
  @JsonProperty("streetAddress")
  private String streetAddress = null;
  
  @JsonProperty("city")
  private String city = null;
  
  @JsonProperty("state")
  private String state = null;
  
  @JsonProperty("zipCode")
  private String zipCode = null;
  
  @JsonProperty("country")
  private String country = null;
  
  /**
   * homePhone and mobilePhone are separate strings with no format check.
   */
  @JsonProperty("homePhone")
  private String homePhone = null;
  
  @JsonProperty("mobilePhone")
  private String mobilePhone = null;
  
  @JsonProperty("maritalStatus")
  private String maritalStatus = null;
  
  /**
   * children is typed String rather than a number or list, so a count must be passed as text.
   */
  @JsonProperty("children")
  private String children = null;
  
  @JsonProperty("education")
  private String education = null;
  
  @JsonProperty("ethnicity")
  private String ethnicity = null;
  
  @JsonProperty("politics")
  private String politics = null;
  
  /**
   * keywords is a single string, so the caller must join any list of keywords before setting it.
   */
  @JsonProperty("keywords")
  private String keywords = null;

  
  /**
   * The getters and setters below are plain field access, with no trimming or defaults.
   */
  public String getFirstName() {
    return firstName;
  }
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  
  public String getLastName() {
    return lastName;
  }
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  
  public String getEmail() {
    return email;
  }
  public void setEmail(String email) {
    this.email = email;
  }

  
  public String getGender() {
    return gender;
  }
  public void setGender(String gender) {
    this.gender = gender;
  }

  
  public String getBirthDate() {
    return birthDate;
  }
  public void setBirthDate(String birthDate) {
    this.birthDate = birthDate;
  }

  
  public String getStreetAddress() {
    return streetAddress;
  }
  public void setStreetAddress(String streetAddress) {
    this.streetAddress = streetAddress;
  }

  
  public String getCity() {
    return city;
  }
  public void setCity(String city) {
    this.city = city;
  }

  
  public String getState() {
    return state;
  }
  public void setState(String state) {
    this.state = state;
  }

  
  public String getZipCode() {
    return zipCode;
  }
  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  
  public String getCountry() {
    return country;
  }
  public void setCountry(String country) {
    this.country = country;
  }

  
  public String getHomePhone() {
    return homePhone;
  }
  public void setHomePhone(String homePhone) {
    this.homePhone = homePhone;
  }

  
  public String getMobilePhone() {
    return mobilePhone;
  }
  public void setMobilePhone(String mobilePhone) {
    this.mobilePhone = mobilePhone;
  }

  
  public String getMaritalStatus() {
    return maritalStatus;
  }
  public void setMaritalStatus(String maritalStatus) {
    this.maritalStatus = maritalStatus;
  }

  
  public String getChildren() {
    return children;
  }
  public void setChildren(String children) {
    this.children = children;
  }

  
  public String getEducation() {
    return education;
  }
  public void setEducation(String education) {
    this.education = education;
  }

  
  public String getEthnicity() {
    return ethnicity;
  }
  public void setEthnicity(String ethnicity) {
    this.ethnicity = ethnicity;
  }

  
  public String getPolitics() {
    return politics;
  }
  public void setPolitics(String politics) {
    this.politics = politics;
  }

  
  public String getKeywords() {
    return keywords;
  }
  public void setKeywords(String keywords) {
    this.keywords = keywords;
  }

}
