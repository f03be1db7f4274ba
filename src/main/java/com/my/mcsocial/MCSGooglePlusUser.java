/*
 * Builds an MCSUser from a Google+ Person: it copies the id, name parts, gender, birth date,
 * primary location and image URL when the Person has them. fromPerson fills everything in one
 * pass, and each field it skips keeps the default of MCSUser. getAvatarUrl then rebuilds the image
 * URL with a size query parameter.
 */
package com.my.mcsocial;

import com.google.android.gms.plus.model.people.Person;

import java.util.List;

class MCSGooglePlusUser extends MCSUser
{				
	private String mImageUrl;
	
	MCSGooglePlusUser()
	{
		super(6);
	}
	
	@Override
	public String getAvatarUrl(int width, int height)
	{
		// Both null and empty give an empty string. fromPerson stores "" when the Person has no
		// image URL.
		if (mImageUrl == null || mImageUrl.length() == 0)
			return "";
			
		// Only width sets the size; height is ignored. For example, a stored "photo.jpg" with
		// width 100 gives "photo.jpg?sz=100".
		return String.format("%s?sz=%d", mImageUrl, width);
	}
	
	private void setImageUrl(String imageUrl)
	{
		mImageUrl = imageUrl;
		if (imageUrl != null && imageUrl.length() > 0)
		{
			// Cuts off everything from the first "?sz", so "photo.jpg?sz=50" is stored as
			// "photo.jpg" and getAvatarUrl can append its own size.
			int pos = mImageUrl.indexOf("?sz");
			if (pos >= 0)
				mImageUrl = mImageUrl.substring(0, pos);
		}
	}
	
	static MCSGooglePlusUser fromPerson(final Person person)
	{
		MCSGooglePlusUser user = new MCSGooglePlusUser();
		if (person.hasId())
			user.setId(person.getId());				
					
		String nickName = "";
		if (person.hasNickname())
			nickName = person.getNickname();
		String displayName = "";
		if (person.hasDisplayName())
			displayName = person.getDisplayName();
			
		String firstName = "", lastName = "", middleName = "";
		if (person.hasName())
		{
			Person.Name name = person.getName();
			firstName = name.hasGivenName() ? name.getGivenName() : "";
			lastName = name.hasFamilyName() ? name.getFamilyName() : "";
			middleName = name.hasMiddleName() ? name.getMiddleName() : "";
		}
			
		// Every name part is passed, and any part the Person lacks is an empty string, never null.
		user.setName(nickName, displayName, firstName, lastName, middleName);
		
		if (person.hasGender())
		{
			switch(person.getGender())
			{
				case 0: //male
				{
					user.setGender("male");
					break;
				}
				
				case 1: //female
				{
					user.setGender("female");
					break;
				}
				
				default: //other
				{
					user.setGender("other");
					break;
				}
			}
		}
		
		if (person.hasBirthday())
		{
			final String birthday = person.getBirthday();
			// The three dash-separated fields go to MCSDate in reverse order: third, second,
			// first. Any other field count leaves the birth date unset, and a field that is not a
			// decimal number makes Integer.parseInt throw NumberFormatException.
			String[] parts = birthday.split("-");
			if (parts.length == 3)
			{
				user.setBirthDate(new MCSDate(Integer.parseInt(parts[2]), 
											  Integer.parseInt(parts[1]), 
											  Integer.parseInt(parts[0])));
			}
		}
		
		if (person.hasPlacesLived())
		{
			final List<Person.PlacesLived> places = person.getPlacesLived();
			for(final Person.PlacesLived place : places)
			{
				// The loop never stops early, so when several places are marked primary, the last
				// one in the list is the location kept.
				if (place.hasPrimary() && place.isPrimary() && place.hasValue())
				{
					user.setLocation(place.getValue());
				}
			}
		}
					
		if (person.hasImage() && person.getImage().hasUrl())
			user.setImageUrl(person.getImage().getUrl());
		else
			user.mImageUrl = "";
			
		return user;
	}
}
