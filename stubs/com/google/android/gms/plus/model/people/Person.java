// Stands in for the Google+ person model (not served; the Google+ service is gone). A person's data
// comes from its Builder, filled by the caller; every field is "present" once set there.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Person {
    private String id, nickname, displayName, birthday;
    private Name name;
    private Integer gender;
    private List<PlacesLived> placesLived;
    private Image image;

    private Person() {
    }

    public boolean hasId() { return id != null; }
    public String getId() { return id; }
    public boolean hasNickname() { return nickname != null; }
    public String getNickname() { return nickname; }
    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public boolean hasName() { return name != null; }
    public Name getName() { return name; }
    public boolean hasGender() { return gender != null; }
    public int getGender() { return gender; }
    public boolean hasBirthday() { return birthday != null; }
    /** Birthday as year-month-day. */
    public String getBirthday() { return birthday; }
    public boolean hasPlacesLived() { return placesLived != null; }
    public List<PlacesLived> getPlacesLived() { return placesLived; }
    public boolean hasImage() { return image != null; }
    public Image getImage() { return image; }

    public static final class Name {
        private final String givenName, familyName, middleName;

        public Name(String givenName, String familyName, String middleName) {
            this.givenName = givenName;
            this.familyName = familyName;
            this.middleName = middleName;
        }

        public boolean hasGivenName() { return givenName != null; }
        public String getGivenName() { return givenName; }
        public boolean hasFamilyName() { return familyName != null; }
        public String getFamilyName() { return familyName; }
        public boolean hasMiddleName() { return middleName != null; }
        public String getMiddleName() { return middleName; }
    }

    public static final class PlacesLived {
        private final String value;
        private final Boolean primary;

        public PlacesLived(String value, Boolean primary) {
            this.value = value;
            this.primary = primary;
        }

        public boolean hasPrimary() { return primary != null; }
        public boolean isPrimary() { return primary != null && primary; }
        public boolean hasValue() { return value != null; }
        public String getValue() { return value; }
    }

    public static final class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public boolean hasUrl() { return url != null; }
        public String getUrl() { return url; }
    }

    public static final class Builder {
        private final Person person = new Person();
        private final List<PlacesLived> places = new ArrayList<>();

        public Builder setId(String id) { person.id = id; return this; }
        public Builder setNickname(String nickname) { person.nickname = nickname; return this; }
        public Builder setDisplayName(String displayName) { person.displayName = displayName; return this; }
        public Builder setName(Name name) { person.name = name; return this; }
        /** 0 male, 1 female, 2 other. */
        public Builder setGender(int gender) { person.gender = gender; return this; }
        public Builder setBirthday(String birthday) { person.birthday = birthday; return this; }
        public Builder addPlaceLived(PlacesLived place) { places.add(place); return this; }
        public Builder setImage(Image image) { person.image = image; return this; }

        public Person build() {
            if (!places.isEmpty()) person.placesLived = Collections.unmodifiableList(new ArrayList<>(places));
            return person;
        }
    }
}
