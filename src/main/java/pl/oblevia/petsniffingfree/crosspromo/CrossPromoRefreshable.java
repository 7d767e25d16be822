/*
 * Notified by CrossPromoLogic.refreshSet after a set loads, when the logic's context implements
 * it.
 */
package pl.oblevia.petsniffingfree.crosspromo;

public interface CrossPromoRefreshable {

	public void refreshData();

}
