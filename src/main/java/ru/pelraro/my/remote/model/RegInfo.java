/*
 * Gathers sign-up input in one mutable object that the setters fill in bit by bit, and flattens
 * all twelve fields into a Parcel so a partly filled form can travel in one piece. Fields not yet
 * entered stay as they started: null for the strings, 0 for the birthday numbers and false for
 * sex. They are written and read back unchanged. getFullLogin is the only value derived from the
 * others.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What a new user enters while signing up, collected over the registration steps: name, birthday
 * (the month is 1-based), mailbox login and domain, password and sex on the first step; the
 * phone, the registration id from signup and the SMS code on the second.
 */
public class RegInfo implements Parcelable {

    private String firstName;
    private String lastName;
    /**
     * Stays 0 until set; with the 1-based month, 5 March 1990 is stored as 5, 3 and 1990.
     */
    private int birthdayDay;
    private int birthdayMonth;
    private int birthdayYear;
    private String login;
    private String domain;
    private String password;
    private boolean male;
    private String phone;
    private String regId;
    private String smsCode;

    public RegInfo() {
    }

    /**
     * Must mirror writeToParcel field for field: the three birthday ints sit between lastName and
     * login, so a missed or reordered read shifts every later field.
     */
    protected RegInfo(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        birthdayDay = in.readInt();
        birthdayMonth = in.readInt();
        birthdayYear = in.readInt();
        login = in.readString();
        domain = in.readString();
        password = in.readString();
        // Any nonzero byte reads as male; writeToParcel only ever writes 1 or 0.
        male = in.readByte() != 0;
        phone = in.readString();
        regId = in.readString();
        smsCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(birthdayDay);
        dest.writeInt(birthdayMonth);
        dest.writeInt(birthdayYear);
        dest.writeString(login);
        dest.writeString(domain);
        dest.writeString(password);
        dest.writeByte((byte) (male ? 1 : 0));
        dest.writeString(phone);
        dest.writeString(regId);
        dest.writeString(smsCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The mailbox address, login@domain. Without a domain the login is taken as the whole address.
     */
    public String getFullLogin() {
        return TextUtils.isEmpty(domain) ? login : login + "@" + domain;
    }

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

    public int getBirthdayDay() {
        return birthdayDay;
    }

    public void setBirthdayDay(int birthdayDay) {
        this.birthdayDay = birthdayDay;
    }

    public int getBirthdayMonth() {
        return birthdayMonth;
    }

    public void setBirthdayMonth(int birthdayMonth) {
        this.birthdayMonth = birthdayMonth;
    }

    public int getBirthdayYear() {
        return birthdayYear;
    }

    public void setBirthdayYear(int birthdayYear) {
        this.birthdayYear = birthdayYear;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Stores the text exactly as given, with no reduction to digits and no change of prefix.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    /**
     * The Parcel framework looks this field up by name to rebuild RegInfo objects; newArray gives
     * it a typed array of the requested size.
     */
    public static final Creator<RegInfo> CREATOR = new Creator<RegInfo>() {
        @Override
        public RegInfo createFromParcel(Parcel in) {
            return new RegInfo(in);
        }

        @Override
        public RegInfo[] newArray(int size) {
            return new RegInfo[size];
        }
    };
}
