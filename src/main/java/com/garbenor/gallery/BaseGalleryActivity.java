package com.garbenor.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.gallery.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.garbenor.common.choose.SelectableProvider;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * A grid of the media that the subclass's where clause selects from the image and video stores,
 * newest first, in sections of one minute. A tap opens the full-screen viewer; in choose mode a
 * tap toggles the item. The list is loaded in the background; onLoadInit runs once the first load
 * is shown.
 */
public class BaseGalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * A plugin that narrows the loaded list; every registered one is applied, in order.
	 */
	public interface FilterImagePlugin extends ActivityBasePlugin {
		public ArrayList<IMedia> onFilterItem(ArrayList<IMedia> listMedias);
	}

	protected final String tag = getClass().getSimpleName();

	private StickyGridHeadersGridView mGridView;
	private MediaAdapter mMediaAdapter;
	private TimeStickyGridHeadersListAdapterWrapper mAdapterWrapper;
	/**
	 * The chosen items, kept by instance (IMedia has no hashCode).
	 */
	private final SelectableProvider<IMedia> mChooseItems = new SelectableProvider<IMedia>();
	private boolean mIsChoose;
	private String mCurrentMimeType = "";
	private boolean mLoaded;

	@Override
	protected void onInitAttribute(BaseAttribute attr) {
		super.onInitAttribute(attr);
		attr.mActivityLayoutId = R.layout.gallery_activity_view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChooseItems.setMultiSelect(true);
		mMediaAdapter = new MediaAdapter() {
			@Override
			public boolean isSelected(IMedia item) {
				return mChooseItems.isSelected(item);
			}
		};
		mAdapterWrapper = new TimeStickyGridHeadersListAdapterWrapper(mMediaAdapter);
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.gv);
		ViewUtils.setSimpleGridView(mGridView, 4, 2);
		mGridView.setAdapter(mAdapterWrapper);
		mGridView.setOnItemClickListener(this);
		refresh();
	}

	/**
	 * A hook that runs once, after the first load has been shown.
	 */
	protected void onLoadInit() {
	}

	public boolean isPick() {
		return GalleryUtils.isPickIntent(this);
	}

	/**
	 * null selects every row.
	 */
	public String getWhereClause() {
		return null;
	}

	public String[] getWhereClauseArgs() {
		return null;
	}

	public boolean canDelete() {
		return true;
	}

	/**
	 * "" loads images and videos, "video/*" only videos, "image/*" only images; it applies from
	 * the next refresh.
	 */
	public void setCurrentMimeType(String mimeType) {
		mCurrentMimeType = mimeType;
	}

	/**
	 * Queries in the background, then shows the result on the main thread.
	 */
	public void refresh() {
		final ArrayList<IMediaHanlder> handlers = onCreateIMediaHanlders();
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final ArrayList<IMedia> medias = loadMedias(handlers);
				post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							onMediaLoaded(medias);
						}
					}
				});
			}
		});
	}

	private static ArrayList<IMedia> loadMedias(ArrayList<IMediaHanlder> handlers) {
		ArrayList<IMedia> medias = new ArrayList<IMedia>();
		if (handlers != null) {
			for (IMediaHanlder handler : handlers) {
				Cursor cursor = handler.createMediaCursor();
				if (cursor == null) {
					continue;
				}
				try {
					while (cursor.moveToNext()) {
						IMedia media = handler.loadMediaFromCursor(cursor);
						if (media != null) {
							medias.add(media);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
		}
		Collections.sort(medias, new Comparator<IMedia>() {
			@Override
			public int compare(IMedia lhs, IMedia rhs) {
				return Long.valueOf(rhs.getDateTaken()).compareTo(lhs.getDateTaken());
			}
		});
		return medias;
	}

	private void onMediaLoaded(ArrayList<IMedia> medias) {
		LinkedHashMap<Long, ArrayList<IMedia>> sections = new LinkedHashMap<Long, ArrayList<IMedia>>();
		for (IMedia media : onFilterItem(medias)) {
			Long minute = media.getDateTaken() / 60000 * 60000;
			ArrayList<IMedia> section = sections.get(minute);
			if (section == null) {
				sections.put(minute, section = new ArrayList<IMedia>());
			}
			section.add(media);
		}
		mAdapterWrapper.set(sections);
		if (!mLoaded) {
			mLoaded = true;
			onLoadInit();
		}
		notifyMediaCountChanged();
		ViewImageActivityPlugin.notifyDataSetChanged(this);
	}

	private void notifyMediaCountChanged() {
		if (mMediaAdapter.getCount() == 0) {
			NoResultViewActivityPlugin.get(this).show();
		} else {
			for (NoResultViewActivityPlugin plugin : getPlugins(NoResultViewActivityPlugin.class)) {
				plugin.hide();
			}
		}
	}

	protected ArrayList<IMedia> onFilterItem(ArrayList<IMedia> listMedias) {
		for (FilterImagePlugin plugin : getPlugins(FilterImagePlugin.class)) {
			listMedias = plugin.onFilterItem(listMedias);
		}
		return listMedias;
	}

	/**
	 * The image and video stores (or one of them, by the current mime type) with this screen's
	 * where clause.
	 */
	public ArrayList<IMediaHanlder> onCreateIMediaHanlders() {
		ContentResolver cr = getContentResolver();
		ArrayList<IMediaHanlder> handlers = new ArrayList<IMediaHanlder>();
		if (!"video/*".equals(mCurrentMimeType)) {
			handlers.add(SimpleIMediaHanlder.createImageHalder(cr)
					.setWhereClause(getWhereClause()).setWhereClauseArgs(getWhereClauseArgs()));
		}
		if (!"image/*".equals(mCurrentMimeType)) {
			handlers.add(SimpleIMediaHanlder.createVideoHalder(cr)
					.setWhereClause(getWhereClause()).setWhereClauseArgs(getWhereClauseArgs()));
		}
		return handlers;
	}

	/**
	 * Entering or leaving choose mode clears the choice.
	 */
	public void setChoose(boolean bChoose) {
		mIsChoose = bChoose;
		mChooseItems.clearSelectItem();
		mAdapterWrapper.setChoose(bChoose);
	}

	public boolean isChoose() {
		return mIsChoose;
	}

	/**
	 * In choose mode back (the title's back button, shown as "cancel" there) leaves choose mode.
	 */
	@Override
	public void onBackPressed() {
		if (isChoose()) {
			setChoose(false);
			return;
		}
		super.onBackPressed();
	}

	public int getChooseCount() {
		return mChooseItems.getSelectCount();
	}

	/**
	 * A copy, so the caller may delete while it iterates.
	 */
	public Collection<IMedia> getAllChooseItems() {
		return new ArrayList<IMedia>(mChooseItems.getAllSelectItem());
	}

	public void notifyChooseChanged() {
		mAdapterWrapper.notifyDataSetChanged();
	}

	/**
	 * Deletes the item from the media store (in the background) and takes it off the grid.
	 */
	public boolean delete(IMedia m) {
		ArrayList<IMedia> list = new ArrayList<IMedia>();
		list.add(m);
		IMediaManager.get().delete(list);
		mChooseItems.removeSelectItem(m);
		mAdapterWrapper.remove(m);
		notifyMediaCountChanged();
		return true;
	}

	/**
	 * Answers the pick request with the item's uri. Inside the picker the answer belongs to the
	 * picker, which is the activity the caller started.
	 */
	public void setChooseResult(IMedia item) {
		Activity target = getParent() != null ? getParent() : this;
		target.setResult(RESULT_OK, new Intent().setData(item.getUri()));
		target.finish();
	}

	/**
	 * The grid's items in grid order; the viewer's positions index into it.
	 */
	public Collection<IMedia> getListImages() {
		return mMediaAdapter.getAllItem();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isChoose()) {
			mChooseItems.toggleSelectItem(mMediaAdapter.getItem(position));
			notifyChooseChanged();
		} else {
			ViewImageActivityPlugin.launch(this, position, view);
		}
	}
}
