/*
 * Builds each row of the cross-promotion list by reusing the recycled row or inflating the layout
 * passed to the constructor, then setting the entry's title and passing its icon URL to the shared
 * ImageLoader, which fills the row's icon view.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import pl.oblevia.sniffingpetsfree.R;

/**
 * Rows of the cross-promotion list: each entry's title and its icon, loaded through the
 * ImageLoader that CrossPromoLogic configures.
 */
public class CrossPromoListViewAdapter extends ArrayAdapter<CrossPromoItem> {

	/**
	 * The layout id inflated for every new row; the same id is also passed to ArrayAdapter.
	 */
	private final int resource;

	public CrossPromoListViewAdapter(Context context, int resource,
			List<CrossPromoItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is, and its title and icon are set again for the new
		// position. Inflating with attachToRoot false leaves it to the ListView to add the row.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent,
					false);
		}
		CrossPromoItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.title);
		// ImageLoader loads the icon asynchronously, so the icon view is filled after getView
		// returns. This is why the tests poll the icon's drawable.
		ImageLoader.getInstance().displayImage(item.ico_url,
				(ImageView) row.findViewById(R.id.icon));
		return row;
	}

}
