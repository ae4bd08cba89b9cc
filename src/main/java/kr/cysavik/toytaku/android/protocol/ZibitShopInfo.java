/*
 * Holds one shop listing with its product, status icon and ordering weight, and serializes it
 * through Parcel so it can be passed in an Intent or Bundle; the protected Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitShopInfo extends ZibitAPIInfo implements Parcelable {
    public int id;
    public ZibitProduct product;
    public String createTime;
    public int published;
    public int type;
    public ZibitResource statusIcon;
    public int weight;

    public ZibitShopInfo() {
    }

    /**
     * Mirrors writeToParcel step for step; unlike the banner type it carries no viewType and ends
     * with statusIcon rather than a photo.
     */
    protected ZibitShopInfo(Parcel in) {
        id = in.readInt();
        published = in.readInt();
        weight = in.readInt();
        type = in.readInt();
        product = in.readParcelable(ZibitProduct.class.getClassLoader());
        createTime = in.readString();
        statusIcon = in.readParcelable(ZibitResource.class.getClassLoader());
    }

    public static final Creator<ZibitShopInfo> CREATOR = new Creator<ZibitShopInfo>() {
        @Override
        public ZibitShopInfo createFromParcel(Parcel in) {
            return new ZibitShopInfo(in);
        }

        @Override
        public ZibitShopInfo[] newArray(int size) {
            return new ZibitShopInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(published);
        dest.writeInt(weight);
        dest.writeInt(type);
        dest.writeParcelable(product, 0);
        dest.writeString(createTime);
        dest.writeParcelable(statusIcon, 0);
    }
}
