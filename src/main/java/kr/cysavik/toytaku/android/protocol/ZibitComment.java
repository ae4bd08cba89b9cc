/*
 * Holds one comment and its writer, and passes it through an Android Parcel. Two comments count as
 * the same when their ids match, so lists and sets can find or drop a comment by id alone.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitComment extends ZibitAPIInfo implements Parcelable {
	public int id;
	public int targetid;
	public ZibitItem item;
	public String text;
	public String createTime;
	public int likeCount;
	public ZibitUser writer;
	public ZibitPhoto photo;
	public int secretType;
	
	public ZibitComment() {
	}

    /**
     * Reads id, targetid, text, createTime, likeCount, writer and secretType in writeToParcel's
     * order. Fields outside this list keep their defaults after unparcelling.
     */
    protected ZibitComment(Parcel in) {
        this.id = in.readInt();
        this.targetid = in.readInt();
        this.text = in.readString();
        this.createTime = in.readString();
        this.likeCount = in.readInt();
        this.writer = in.readParcelable(ZibitUser.class.getClassLoader());
        this.secretType = in.readInt();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.targetid);
		dest.writeString(this.text);
		dest.writeString(this.createTime);
		dest.writeInt(this.likeCount);
		dest.writeParcelable(this.writer, 0);
		dest.writeInt(this.secretType);
	}

	public static final Parcelable.Creator<ZibitComment> CREATOR = new Parcelable.Creator<ZibitComment>() {
		@Override
		public ZibitComment createFromParcel(Parcel source) {
			return new ZibitComment(source);
		}

		@Override
		public ZibitComment[] newArray(int size) {
			return new ZibitComment[size];
		}
	};

	/**
	 * Equality uses only id. Because the check uses instanceof, a subclass instance with the same
	 * id also matches.
	 */
	@Override
	public boolean equals(Object that) {
		return (that instanceof ZibitComment) && (this.id == ((ZibitComment) that).id);
	}

	/**
	 * Returns the id itself, so a comment with id 42 hashes to 42; this stays consistent with
	 * equals.
	 */
	@Override
	public int hashCode() {
		return id;
	}
}
