package pl.oblevia.petsniffingfree.crosspromo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The set of promoted entries as the server sends it in data.json, stored with the time it was
 * downloaded.
 */
public class CrossPromoSet implements Serializable {

	public Date downloadDate;
	public List<CrossPromoItem> wall = new ArrayList<CrossPromoItem>();

	/**
	 * The set before any download: no date and no entries.
	 */
	public static CrossPromoSet initial(String appId) {
		return new CrossPromoSet();
	}

}
