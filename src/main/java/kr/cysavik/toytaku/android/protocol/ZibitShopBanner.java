/*
 * Carries one shop banner entry, with its product, photo and display settings, and lets it travel
 * between Android components as a Parcelable by writing and reading its fields in one fixed order.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitShopBanner extends ZibitAPIInfo implements Parcelable {

    public int id;
    public ZibitProduct product;
    public String createTime;
    public int published;
    public int viewType;
    public int type;
    public int weight;
    public ZibitPhoto photo;

    public ZibitShopBanner() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any two here or there
     * would shift every later value and corrupt the rebuilt banner.
     */
    protected ZibitShopBanner(Parcel in) {
        id = in.readInt();
        published = in.readInt();
        weight = in.readInt();
        type = in.readInt();
        viewType = in.readInt();
        product = in.readParcelable(ZibitProduct.class.getClassLoader());
        createTime = in.readString();
        photo = in.readParcelable(ZibitPhoto.class.getClassLoader());
    }

    public static final Creator<ZibitShopBanner> CREATOR = new Creator<ZibitShopBanner>() {
        @Override
        public ZibitShopBanner createFromParcel(Parcel in) {
            return new ZibitShopBanner(in);
        }

        @Override
        public ZibitShopBanner[] newArray(int size) {
            return new ZibitShopBanner[size];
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
        dest.writeInt(viewType);
        // A null product or photo is written as a null marker and comes back as null from
        // readParcelable.
        dest.writeParcelable(product, 0);
        dest.writeString(createTime);
        dest.writeParcelable(photo, 0);
    }
}
