/*
 * Node with an id and a parentId that carries a list of ZibitMedia across Parcel. Scalars are
 * written and read in one fixed order. A presence byte then precedes the list, so a null list
 * comes back as null rather than empty.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ZibitNode implements Parcelable {
	public int id;
	public int parentId;
	public String name;
	public int isTerminal;
	public String nodeType;
	public int mediaCount;
	public List<ZibitMedia> medias;

	@Override
	public String toString() {
		return "ZibitNode [id=" + id + ", parentId=" + parentId + ", name=" + name + ", isTerminal=" + isTerminal
				+ ", nodeType=" + nodeType + ", mediaCount=" + mediaCount + ", medias=" + medias + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(parentId);
		dest.writeString(name);
		dest.writeInt(isTerminal);
		dest.writeString(nodeType);
		// mediaCount travels as its own int and is not checked against the list size.
		dest.writeInt(mediaCount);
		if (medias == null) {
			dest.writeByte((byte) 0x00);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeList(medias);
		}
	}

	public static final Parcelable.Creator<ZibitNode> CREATOR = new Parcelable.Creator<ZibitNode>() {
		@Override
		public ZibitNode createFromParcel(Parcel in) {
			return new ZibitNode(in);
		}

		@Override
		public ZibitNode[] newArray(int size) {
			return new ZibitNode[size];
		}
	};

	public ZibitNode() {
	}

	protected ZibitNode(Parcel in) {
		id = in.readInt();
		parentId = in.readInt();
		name = in.readString();
		isTerminal = in.readInt();
		nodeType = in.readString();
		mediaCount = in.readInt();
		// The flag byte is always read, which keeps later reads aligned. readList fills the new
		// list, using ZibitMedia's class loader to rebuild each element.
		if (in.readByte() == 0x01) {
			medias = new ArrayList<ZibitMedia>();
			in.readList(medias, ZibitMedia.class.getClassLoader());
		} else {
			medias = null;
		}
	}
}
