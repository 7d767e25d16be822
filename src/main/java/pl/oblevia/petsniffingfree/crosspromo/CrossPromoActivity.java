/*
 * Full-screen list of cross-promotion items from the shared CrossPromoLogic; tapping an item opens
 * its link. onCreate binds the logic to this activity and makes sure a set exists, taken from
 * memory, the stored file or the initial set. It starts a download when the stored set is stale
 * and then fills the list. The logic calls refreshData again whenever it reloads the set.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.util.List;

import pl.oblevia.sniffingpetsfree.R;

public class CrossPromoActivity extends ListActivity implements
        CrossPromoRefreshable, AdapterView.OnItemClickListener {

    private List<CrossPromoItem> rowItems;
    private ImageButton btnClose;
    private CrossPromoLogic crossPromoLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cross_promo);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new ButtonCloseOnClickListener());

        String appId = CrossPromoConsts.appId;

        crossPromoLogic = CrossPromoLogic.getInstance();
        crossPromoLogic.initialize(appId, this);

        // set is filled only by refreshSet, here from the stored data file. When there is none,
        // the initial set is written to the data file and read back.
        if (crossPromoLogic.getCrossPromoSet() == null && !crossPromoLogic.refreshSet()) {
            crossPromoLogic.saveCrossPromoSet(CrossPromoSet.initial(appId));
        }

        // The download runs asynchronously; its callback saves the new set, and that reloads it
        // and calls refreshData here again.
        if (crossPromoLogic.ifDownloadNewData()) {
            crossPromoLogic.downloadData();
        }

        this.getListView().setOnItemClickListener(this);
        // Needed when the logic already held a set, because refreshSet was then not called and
        // nothing has filled the list yet.
        this.refreshData();
    }

    private class ButtonCloseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CrossPromoActivity.this.finish();
        }
    }

    /**
     * Items with a null or empty url are ignored; the rest go to whichever app handles ACTION_VIEW
     * for that URI.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (rowItems.get(position).url != null
                && rowItems.get(position).url.length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(rowItems.get(position).url));
            startActivity(browserIntent);
        }
    }

    @Override
    public void refreshData() {
        // Assumes a loaded set; onItemClick looks up positions in this same list.
        rowItems = crossPromoLogic.getCrossPromoSet().wall;
        CrossPromoListViewAdapter adapter = new CrossPromoListViewAdapter(this,
                R.layout.custom_list_item, rowItems);
        setListAdapter(adapter);
    }

}
