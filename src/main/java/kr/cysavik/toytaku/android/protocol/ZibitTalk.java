/*
 * Represents one talk post with its writer, photo, text, ordered list of content elements and
 * comment and like counts, and flattens it into a Parcel. Nested photo and writer objects go
 * through their own Parcelable code, and the element list is preceded by a one-byte presence flag
 * so that a null list survives the round trip as null.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ZibitTalk extends ZibitAPIInfo implements Parcelable {

    public int id;
    public int boardId;
    public ZibitPhoto photo;
    public ZibitUser writer;
    public String text;
    public List<ZibitTalkElement> elements;
    public String createTime;
    public String updateTime;
    public int commentCount;
    public int likeCount;
    public int headerType;

    public ZibitTalk() {

    }

    protected ZibitTalk(Parcel in) {
        id = in.readInt();
        boardId = in.readInt();
        text = in.readString();
        createTime = in.readString();
        updateTime = in.readString();
        commentCount = in.readInt();
        likeCount = in.readInt();
        photo = in.readParcelable(ZibitPhoto.class.getClassLoader());
        writer = in.readParcelable(ZibitUser.class.getClassLoader());
        // 0x01 means a list follows; an empty list still writes 0x01 and comes back as an empty
        // ArrayList, while a null list writes 0x00 and comes back as null.
        if (in.readByte() == 0x01) {
            elements = new ArrayList<ZibitTalkElement>();
            // readList fills the new list in place, using the element class loader to rebuild each
            // ZibitTalkElement that writeList stored.
            in.readList(elements, ZibitTalkElement.class.getClassLoader());
        } else {
            elements = null;
        }
        headerType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(boardId);
        dest.writeString(text);
        dest.writeString(createTime);
        dest.writeString(updateTime);
        dest.writeInt(commentCount);
        dest.writeInt(likeCount);
        dest.writeParcelable(photo, 0);
        dest.writeParcelable(writer, 0);
        if (elements == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(elements);
        }
        dest.writeInt(headerType);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ZibitTalk> CREATOR = new Parcelable.Creator<ZibitTalk>() {
        @Override
        public ZibitTalk createFromParcel(Parcel in) {
            return new ZibitTalk(in);
        }

        @Override
        public ZibitTalk[] newArray(int size) {
            return new ZibitTalk[size];
        }
    };
}
