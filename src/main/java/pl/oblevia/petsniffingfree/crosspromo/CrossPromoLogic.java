/*
 * Process-wide singleton that fetches, stores and hands out the cross-promotion set. initialize
 * must run before the other methods, because it builds the Retrofit service and keeps the context
 * used for file access and for refreshData. The set is kept in the private file set.data through
 * Java serialization: saveCrossPromoSet writes it, and refreshSet reads it back into set and
 * notifies the context when it is a CrossPromoRefreshable. A download is due when there is no set,
 * no date, or a date more than a day old.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import pl.oblevia.sniffingpetsfree.R;

import retrofit.RestAdapter;

public class CrossPromoLogic {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile CrossPromoLogic instance = null;

	private CrossPromoService service;
	private CrossPromoSet set;
	private String appId;

	private Context context;

	/**
	 * Each call rebuilds the service and replaces the context, so refreshData goes to the latest
	 * caller.
	 */
	public void initialize(String appId, Context context) {
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				CrossPromoConsts.endpointUrl).build();
		this.service = restAdapter.create(CrossPromoService.class);

		this.appId = appId;
		this.context = context;

		ImageLoader.getInstance().init(getImageLoaderConfiguration());
	}

	public static CrossPromoLogic getInstance() {

		if (instance == null) {
			synchronized (CrossPromoLogic.class) {

				if (instance == null) {
					instance = new CrossPromoLogic();
				}
			}
		}

		return instance;
	}

	private CrossPromoLogic() {
	}

	/**
	 * Returns false and keeps the current set when the file is missing, unreadable or holds
	 * another class; these errors are swallowed.
	 */
	public boolean refreshSet() {

		boolean result = false;

		try (FileInputStream fis = this.context
					.openFileInput(CrossPromoConsts.dataFilename)) {
			ObjectInputStream is = new ObjectInputStream(fis);
			CrossPromoSet set = (CrossPromoSet) is.readObject();
			is.close();
			this.set = set;
			if (this.context instanceof CrossPromoRefreshable) {
				CrossPromoRefreshable refreshable = (CrossPromoRefreshable) this.context;
				refreshable.refreshData();
			}
			result = true;
		} catch (IOException | ClassNotFoundException e) {

		}
		return result;
	}

	/**
	 * Overwrites the data file and then reloads it, so set becomes the copy read back. Returns
	 * false only when the write fails.
	 */
	public boolean saveCrossPromoSet(CrossPromoSet set) {

		boolean result = false;
		try (FileOutputStream fos = this.context.openFileOutput(
					CrossPromoConsts.dataFilename, Context.MODE_PRIVATE)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(set);
			os.close();
			this.refreshSet();
			result = true;
		} catch (IOException e) {

		}
		return result;
	}

	public CrossPromoSet getCrossPromoSet() {
		return this.set;
	}

	public void downloadData() {
		this.service
				.crossPromoAsync(this.appId, new CrossPromoCallback(this));
	}

	/**
	 * Requires a loaded set.
	 */
	public Date lastDownloadDataTime() {
		return this.set.downloadDate;
	}

	/**
	 * Seconds are truncated: 25 hours gives 90000, more than 86400, so a download is due; exactly
	 * 24 hours gives 86400 and is not.
	 */
	public boolean ifDownloadNewData() {
		return this.set == null
				|| this.set.downloadDate == null
				|| (new Date().getTime() - this.set.downloadDate.getTime()) / 1000 > (60 * 60 * 24);
	}

	/**
	 * The disk cache is limited to 50 MB and 100 files.
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		return new ImageLoaderConfiguration.Builder(this.context)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
				.defaultDisplayImageOptions(getDisplayImageOptions()).writeDebugLogs()
				.build();
	}

	/**
	 * The hourglass drawable stands in while an icon loads, for an empty URI and on failure;
	 * loaded icons are cached on disk.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ico_hourglass)
				.showImageForEmptyUri(R.drawable.ico_hourglass)
				.showImageOnFail(R.drawable.ico_hourglass).delayBeforeLoading(0)
				.cacheOnDisk(true).build();
	}

}
