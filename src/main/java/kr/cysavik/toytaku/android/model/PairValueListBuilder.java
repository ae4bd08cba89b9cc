/*
 * Assembles an ordered list of key/value parameters through chained calls. Null values are always
 * dropped, and the IfNotNull variants also drop zero Integers and empty strings. Integer lists,
 * tag nodes and product objects are flattened into comma-joined strings or several keys before
 * being added. getInstance returns a fresh builder each time, and build hands back that builder's
 * own list.
 */
package kr.cysavik.toytaku.android.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitSeller;
import kr.cysavik.toytaku.android.protocol.ZibitSellerProduct;

public class PairValueListBuilder {

	/**
	 * Collections.emptyList is immutable, so callers cannot add to this shared instance.
	 */
	public static final List<PairValue> EMPTY_LIST = Collections.emptyList();

	private List<PairValue> pairValueList = new ArrayList<PairValue>();

	private PairValueListBuilder() {

	}

	public static PairValueListBuilder getInstance() {
		return new PairValueListBuilder();
	}

	public PairValueListBuilder add(String key, Object value) {
		if (value != null) {
			pairValueList.add(new PairValue(key, value));
		}
		return this;
	}

	/**
	 * Besides null, drops an Integer equal to 0 and a String that TextUtils.isEmpty treats as
	 * empty. Other types, such as a Long 0, are still added.
	 */
	public PairValueListBuilder addIfNotNull(String key, Object value) {
		if (value != null) {
			if ((value instanceof Integer && ((Integer) value) == 0)) {
				// skip zero, do not add
			} else if (value instanceof String && TextUtils.isEmpty((String) value)) {
				// skip empty string, do not add
			} else {
				pairValueList.add(new PairValue(key, value));
			}
		}
		return this;
	}

	public PairValueListBuilder addArrayIfNotNull(String key, List<Integer> value) {
		if (value != null && value.size() != 0) {
			pairValueList.add(new PairValue(key, generateIntArrayParam(value)));
		}
		return this;
	}

	/**
	 * Joins with commas and no spaces, so [3, 7, 12] gives "3,7,12"; it is only called with a
	 * non-empty list.
	 */
	private String generateIntArrayParam(List<Integer> arr) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.size(); i++) {
			sb.append("" + String.valueOf(arr.get(i)));
			if (i < arr.size() - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the live list, not a copy, so adding after build changes the returned list.
	 */
	public List<PairValue> build() {
		return pairValueList;
	}

	/**
	 * Nodes with id 0 are custom tags sent by name under "tags", and the rest are sent by id under
	 * "tagnodes". For example, {id 0 "robot"}, {id 4} and {id 9} give tags="robot" and
	 * tagnodes="4,9". A side with no nodes adds no key.
	 */
	public PairValueListBuilder addTagsIfNotNull(ArrayList<ZibitNode> tagNodes) {
		if (tagNodes != null && tagNodes.size() > 0) {

			String tagNodesStr = "";
			String tagsStr = "";
			for (int i = 0; i < tagNodes.size(); i++) {
				ZibitNode node = tagNodes.get(i);
				if (node.id == 0) {
					// custom tag
					if (!tagsStr.equals("")) {
						tagsStr += ",";
					}
					tagsStr += node.name;
				} else {
					// exist tag
					if (!tagNodesStr.equals("")) {
						tagNodesStr += ",";
					}
					tagNodesStr += node.id;
				}
			}

			if (!tagNodesStr.equals("")) {
				add("tagnodes", tagNodesStr);
			}
			if (!tagsStr.equals("")) {
				add("tags", tagsStr);
			}
		}
		return this;
	}

	/**
	 * productid goes through add, which keeps a zero value. Brand and model names are added only
	 * for product id 0: brandname is dropped when empty, and modelname is kept unless it is null.
	 */
	public PairValueListBuilder addSeletedSellerProduct(ZibitSellerProduct selectedSellerProduct) {
		if (selectedSellerProduct != null) {

			add("productid", selectedSellerProduct.id);
			if (selectedSellerProduct.id == 0) {
				addIfNotNull("brandname", selectedSellerProduct.brandName);
				add("modelname", selectedSellerProduct.modelName);
			}
		}
		return this;
	}

	/**
	 * Uses addIfNotNull, so an Integer seller id of 0 is left out.
	 */
	public PairValueListBuilder addSeller(ZibitSeller seller) {
		if (seller != null) {
			addIfNotNull("sellerid", seller.id);
		}
		return this;
	}
}
