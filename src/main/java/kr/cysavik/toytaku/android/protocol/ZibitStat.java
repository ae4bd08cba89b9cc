package kr.cysavik.toytaku.android.protocol;

/**
 * Two-week counters. Unlike the talk and shop types, this class is not Parcelable.
 */
public class ZibitStat extends ZibitAPIInfo {
    //viewItemCountTwoWeeks 조회했 상품수(2주간)
    //visitCountTwoWeeks 방문수(2주간)
    //gainPointTwoWeeks 포인트(2주간)
    public int viewItemCountTwoWeeks;
    public int visitCountTwoWeeks;
    public int gainPointTwoWeeks;
}
