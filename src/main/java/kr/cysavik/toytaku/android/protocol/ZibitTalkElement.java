/*
 * One block of a talk post, either text or a photo with a local Bitmap, built by the two factory
 * methods and parceled as id, photo, text and bitmap in that order.
 */
package kr.cysavik.toytaku.android.protocol;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ZibitTalkElement implements Parcelable {
    public int id;
    public ZibitPhoto photo;
    public String text;
    public Bitmap bm;

    public ZibitTalkElement() {

    }

    protected ZibitTalkElement(Parcel in) {
        id = in.readInt();
        // readValue pairs with writeValue, which tags each value with its type, so a null photo or
        // bitmap is read back as null.
        photo = (ZibitPhoto) in.readValue(ZibitPhoto.class.getClassLoader());
        text = in.readString();
        bm = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
    }

    public static ZibitTalkElement getTextElement() {
        ZibitTalkElement te = new ZibitTalkElement();
        // A text block starts with non-null empty text and no photo or bitmap.
        te.text = "";
        return te;
    }

    public static ZibitTalkElement getPhotoElement(Bitmap bm) {
        ZibitTalkElement te = new ZibitTalkElement();
        // A photo block gets a fresh ZibitPhoto with the caller's bitmap attached; text stays
        // null.
        te.photo = new ZibitPhoto();
        te.bm = bm;
        return te;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeValue(photo);
        dest.writeString(text);
        dest.writeValue(bm);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ZibitTalkElement> CREATOR = new Parcelable.Creator<ZibitTalkElement>() {
        @Override
        public ZibitTalkElement createFromParcel(Parcel in) {
            return new ZibitTalkElement(in);
        }

        @Override
        public ZibitTalkElement[] newArray(int size) {
            return new ZibitTalkElement[size];
        }
    };
}
