// Stands in for the Google+ person model (not served; the Google+ service is gone): the members the
// project reads. Nothing here makes a person; whoever has one hands it to the project.
package com.google.android.gms.plus.model.people;

import java.util.List;

public interface Person {
    boolean hasId();
    String getId();
    boolean hasNickname();
    String getNickname();
    boolean hasDisplayName();
    String getDisplayName();
    boolean hasName();
    Name getName();
    boolean hasGender();
    int getGender();
    boolean hasBirthday();
    /** Birthday as year-month-day. */
    String getBirthday();
    boolean hasPlacesLived();
    List<PlacesLived> getPlacesLived();
    boolean hasImage();
    Image getImage();

    interface Name {
        boolean hasGivenName();
        String getGivenName();
        boolean hasFamilyName();
        String getFamilyName();
        boolean hasMiddleName();
        String getMiddleName();
    }

    interface PlacesLived {
        boolean hasPrimary();
        boolean isPrimary();
        boolean hasValue();
        String getValue();
    }

    interface Image {
        boolean hasUrl();
        String getUrl();
    }
}
