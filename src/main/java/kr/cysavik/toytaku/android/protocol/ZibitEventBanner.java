/*
 * Bundles an event, its photo, a version string and a weight, and writes them into an Android
 * Parcel. Unlike ZibitBanner, it does not extend ZibitAPIInfo.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitEventBanner implements Parcelable {
	public int weight;
	public String version;
	public ZibitEvent event;
	public ZibitPhoto photo;
	
    public ZibitEventBanner() {
    }
	
    /**
     * Reads photo, event, version and weight. Each nested object is rebuilt with its own class
     * loader, and a nested object that was written as null comes back null.
     */
    protected ZibitEventBanner(Parcel in) {
    	this.photo = in.readParcelable(ZibitPhoto.class.getClassLoader());
    	this.event = in.readParcelable(ZibitEvent.class.getClassLoader());
    	this.version = in.readString();
    	this.weight = in.readInt();
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Same order and format as the Parcel constructor reads
    	dest.writeParcelable(this.photo, 0);
    	dest.writeParcelable(this.event, 0);
    	dest.writeString(this.version);
    	dest.writeInt(this.weight);
    }
    
    /**
     * Android calls createFromParcel to rebuild one banner, and newArray to size arrays when it
     * unparcels several.
     */
    public static final Parcelable.Creator<ZibitEventBanner> CREATOR = new Parcelable.Creator<ZibitEventBanner>() {
        public ZibitEventBanner createFromParcel(Parcel in) {
            return new ZibitEventBanner(in);
        }

        public ZibitEventBanner[] newArray(int size) {
            return new ZibitEventBanner[size];
        }
    };

	/**
	 * event and photo are printed through their own toString.
	 */
	@Override
	public String toString() {
		return "ZibitEventBanner [weight=" + weight + ", version=" + version
				+ ", event=" + event + ", photo=" + photo + "]";
	}
}
