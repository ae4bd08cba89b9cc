/*
 * Pairs an interest id with its name and prints both through toString.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitInterestInfo {
	public int id;
	public String name;
	
	@Override
	public String toString() {
		return "ZibitInterestInfo [id=" + id + ", name=" + name + "]";
	}
}
