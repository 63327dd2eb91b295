// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android), an outside
// attribution service: the deep-link data an activity receives as the "lmLinkProperties" extra.
// The stand-in never sends one.
package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class LinkProperties implements Parcelable {

	private String channel;
	private HashMap<String, String> controlParams = new HashMap<String, String>();
	private String link;
	private boolean newInstall;

	public String getChannel() {
		return channel;
	}

	public HashMap<String, String> getControlParams() {
		return controlParams;
	}

	public String getLink() {
		return link;
	}

	public boolean isNewInstall() {
		return newInstall;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(channel);
		out.writeSerializable(controlParams);
		out.writeString(link);
		out.writeInt(newInstall ? 1 : 0);
	}

	public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
		@SuppressWarnings("unchecked")
		@Override
		public LinkProperties createFromParcel(Parcel in) {
			LinkProperties p = new LinkProperties();
			p.channel = in.readString();
			p.controlParams = (HashMap<String, String>) in.readSerializable();
			p.link = in.readString();
			p.newInstall = in.readInt() != 0;
			return p;
		}

		@Override
		public LinkProperties[] newArray(int size) {
			return new LinkProperties[size];
		}
	};
}
