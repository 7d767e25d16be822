/*
 * Retrofit callback for the set download: a successful result is stamped with the current time and
 * handed to the logic, which stores and reloads it.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CrossPromoCallback implements Callback<CrossPromoSet> {

    private CrossPromoLogic logic;

    public CrossPromoCallback(CrossPromoLogic logic) {
        this.logic = logic;
    }

    @Override
    public void success(CrossPromoSet set, Response response) {
        set.downloadDate = new Date();
        if (this.logic != null) {
            this.logic.saveCrossPromoSet(set);
            this.logic.refreshSet();
        }
    }

    /**
     * Failures are ignored, and the stored set keeps its old date, so the next check still asks
     * for a download.
     */
    @Override
    public void failure(RetrofitError error) {
    }
}
