/*
 * Abstract profile of a social-network user. The network type is fixed at construction, and the
 * profile fields are filled in afterwards through package-level setters. Subclasses supply the
 * avatar URL for a requested size.
 */
package com.my.mcsocial;

/**
 * A user of a social network; the type tells which network the profile came from.
 */
public abstract class MCSUser {
    private final int mType;
    /**
     * String fields start empty rather than null, so their getters return "" until a setter stores
     * something else.
     */
    private String mId = "";
    private String mNickName = "";
    private String mDisplayName = "";
    private String mFirstName = "";
    private String mLastName = "";
    private String mMiddleName = "";
    private String mGender = "";
    /**
     * The birth date stays null until setBirthDate is called.
     */
    private MCSDate mBirthDate;
    private String mLocation = "";

    MCSUser(int type) {
        mType = type;
    }

    public abstract String getAvatarUrl(int width, int height);

    public int type() {
        return mType;
    }

    public String id() {
        return mId;
    }

    public String nickName() {
        return mNickName;
    }

    public String displayName() {
        return mDisplayName;
    }

    public String firstName() {
        return mFirstName;
    }

    public String lastName() {
        return mLastName;
    }

    public String middleName() {
        return mMiddleName;
    }

    public String gender() {
        return mGender;
    }

    public MCSDate birthDate() {
        return mBirthDate;
    }

    public String location() {
        return mLocation;
    }

    void setId(String id) {
        mId = id;
    }

    /**
     * Replaces all five name parts at once, so a caller that changes one of them must pass the
     * other four again.
     */
    void setName(String nickName, String displayName, String firstName, String lastName, String middleName) {
        mNickName = nickName;
        mDisplayName = displayName;
        mFirstName = firstName;
        mLastName = lastName;
        mMiddleName = middleName;
    }

    void setGender(String gender) {
        mGender = gender;
    }

    void setBirthDate(MCSDate birthDate) {
        mBirthDate = birthDate;
    }

    void setLocation(String location) {
        mLocation = location;
    }
}
