/*
 * Serializable entry of a cross-promotion list, stored inside the set's data file. ico_local holds
 * the constructor's resourceId, and toString writes one semicolon-separated line ending in a
 * newline.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import java.io.Serializable;

public class CrossPromoItem implements Serializable {

	public CrossPromoItem() {

	}

	public CrossPromoItem(String ico_url, int resourceId, String title,
			String url) {
		this.ico_url = ico_url;
		this.ico_local = resourceId;
		this.title = title;
		this.url = url;
	}

	public String ico_url;
	public int ico_local;
	public String title;
	public String url;

	@Override
	public String toString() {
		return "ico_url=" + ico_url + ";ico_local=" + ico_local + ";title="
				+ title + ";url=" + url + "\n";
	}

}
