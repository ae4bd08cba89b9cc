/*
 * Holds what a report is about (content id, reply id, report kind) and the string resources for
 * its title and description, and carries them between Android components as a Parcelable. Callers
 * build it from getInstance() by chaining the fluent setters, each of which returns the same
 * instance. The kind is kept as the enum constant's name so it can be written as a plain string,
 * and the parcel constructor reads the fields back in exactly the order writeToParcel writes them.
 */
package kr.cysavik.toytaku.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import kr.cysavik.toytaku.android.comment.CommentFragment;

public class ZibitReport implements Parcelable {
    public static final String KEY = "zibitReport";

    // 신고 컨텐츠 정보
    private int reportContentId;
    private int reportReplyId;
    /**
     * Enum constant name of the report kind; null until a type is set.
     */
    private String reportType;

    private int reportTitleResourceId;
    private int reportDescriptionResourceId;

    public ZibitReport() {
    }

    public static ZibitReport getInstance() {
        return new ZibitReport();
    }

    public int getReportContentId() {
        return reportContentId;
    }

    public void setReportContentId(int reportContentId) {
        this.reportContentId = reportContentId;
    }

    public ZibitReport contentId(int contentId) {
        setReportContentId(contentId);
        return this;
    }

    public int getReportReplyId() {
        return reportReplyId;
    }

    public void setReportReplyId(int reportReplyId) {
        this.reportReplyId = reportReplyId;
    }

    public ZibitReport replyId(int replyId) {
        setReportReplyId(replyId);
        return this;
    }

    public enum Type {
        ITEM, ITEM_COMMENT, TALK, TALK_COMMENT, EVENT_COMMENT, GUESTBOOK
    }

    public Type getReportType() {
        // Throws NullPointerException if no type was ever set, and IllegalArgumentException on an
        // empty string, which is what an unset type becomes after a parcel round trip.
        return Type.valueOf(reportType);
    }

    public void setReportType(Type reportType) {
        this.reportType = reportType.name();
    }

    public ZibitReport type(Type type) {
        setReportType(type);
        return this;
    }

    /**
     * Maps the comment screen's API type to a comment report kind: ITEM becomes ITEM_COMMENT and
     * EVENT becomes EVENT_COMMENT; any other value leaves the current type unchanged.
     */
    public ZibitReport type(CommentFragment.ApiType apiType) {
        switch (apiType) {
            case ITEM:
                type(Type.ITEM_COMMENT);
                break;
            case EVENT:
                type(Type.EVENT_COMMENT);
                break;
        }
        return this;
    }

    public int getReportTitleResourceId() {
        return reportTitleResourceId;
    }

    public int getReportDescriptionResourceId() {
        return reportDescriptionResourceId;
    }

    public void setReportTitleResourceId(int reportTitleResourceId) {
        this.reportTitleResourceId = reportTitleResourceId;
    }

    public ZibitReport reportTitleResourceId(int reportTitleResourceId) {
        this.setReportTitleResourceId(reportTitleResourceId);
        return this;
    }

    public void setReportDescriptionResourceId(int reportDescriptionResourceId) {
        this.reportDescriptionResourceId = reportDescriptionResourceId;
    }

    public ZibitReport reportDescriptionResourceId(int reportDescriptionResourceId) {
        this.setReportDescriptionResourceId(reportDescriptionResourceId);
        return this;
    }

    @Override
    public String toString() {
        // The two resource ids are not included.
        return "ZibitReport [reportContentId=" + reportContentId + ", reportReplyId=" + reportReplyId
                + ", reportType=" + reportType + "]";
    }

    //Parcelable
    protected ZibitReport(Parcel in) {
        // Order must match writeToParcel: two ints, a string, then two ints.
        reportContentId = in.readInt();
        reportReplyId = in.readInt();
        reportType = in.readString();
        reportTitleResourceId = in.readInt();
        reportDescriptionResourceId = in.readInt();
    }

    public static final Parcelable.Creator<ZibitReport> CREATOR = new Parcelable.Creator<ZibitReport>() {
        @Override
        public ZibitReport createFromParcel(Parcel in) {
            return new ZibitReport(in);
        }

        @Override
        public ZibitReport[] newArray(int size) {
            return new ZibitReport[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reportContentId);
        dest.writeInt(reportReplyId);
        // An unset type is written as an empty string, so it is read back as "" rather than null.
        dest.writeString(reportType == null ? "" : reportType);
        dest.writeInt(reportTitleResourceId);
        dest.writeInt(reportDescriptionResourceId);
    }
}
