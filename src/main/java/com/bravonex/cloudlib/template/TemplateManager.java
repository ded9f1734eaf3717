/*
 * Process-wide store of local templates, favourite templates and unlocked template ids, built on
 * the first getInstance. The constructor loads the local list from a file under
 * TemplateTask.templateDir, falling back to a bundled asset. It loads favourites from a sibling
 * file and reads unlocked ids as JSON from app storage. Adds and removes lock on the instance and
 * save the whole list after each change, while getters and isLocal read without locking. Lookups
 * use TemplateInfo.equals, so entries match by id. A pending group of templates is stored by
 * setPendingGroup and drained by takePendingTemplates.
 */
package com.bravonex.cloudlib.template;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.resources.ResourceFilter;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.download.TemplateTask;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class TemplateManager implements ResourceFilter
{
	private static volatile TemplateManager instance;

	/**
	 * Null until a file or asset parse succeeds or the first add; getLocalTemplates returns this
	 * live list, which may be null.
	 */
	private LinkedList<TemplateInfo> localTemplates = null;

	private LinkedList<TemplateInfo> favouriteTemplates = null;

	/**
	 * Never null after construction, since loadUnlockedIds falls back to an empty set.
	 */
	private HashSet<Long> unlockedIds = null;

	private volatile androidx.collection.LongSparseArray<Integer> previewDrawables = null;

	private TemplateInfo selectedTemplate;

	private boolean inFavourites;

	private TemplateManager()
	{
		List<TemplateInfo> raw = TemplateUtils.parseTemplates(TemplateUtils.readFileText(this.getLocalPath()));
		// An empty parsed list counts as missing and triggers the asset fallback; if that also
		// parses to null, the local list stays null.
		if (raw == null || raw.isEmpty()) {
			raw = TemplateUtils.parseTemplates(TemplateUtils.readAssetTemplateInfo(TheApplication.getApplication()));
		}
		if (raw != null) {
			this.localTemplates = new LinkedList<TemplateInfo>();
			localTemplates.addAll(raw);
		}

		// Favourites have no fallback; a null parse leaves the list null.
		raw = TemplateUtils.parseTemplates(TemplateUtils.readFileText(this.getFavouritePath()));
		if (raw != null) {
			this.favouriteTemplates = new LinkedList<TemplateInfo>();
			favouriteTemplates.addAll(raw);
		}

		this.loadUnlockedIds();
	}

	/**
	 * Double-checked locking on a volatile field, so other threads only see a fully built
	 * instance.
	 */
	public static TemplateManager getInstance()
	{
		if (instance == null) {
			synchronized (TemplateManager.class) {
				if (instance == null) {
					instance = new TemplateManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Only drops the static reference. The next getInstance rebuilds everything from disk, while
	 * code holding the old instance keeps using its state.
	 */
	public void reset() {
		instance = null;
	}

	private void loadUnlockedIds()
	{
		File file = TheApplication.getApplication().getFileStreamPath("unlocked_template_info_list");
		if (null != file) {
			String json = StoragePaths.readText(file, "utf-8");
			// A null result from Gson, like a missing file, ends in the empty set below.
			if (null != json){
				Gson gson = new Gson();
				unlockedIds = gson.fromJson(json, new TypeToken<HashSet<Long>>(){}.getType());
			}
		}

		if (unlockedIds == null) {
			unlockedIds = new HashSet<Long>();
		}
	}

	public TemplateInfo getSelectedTemplate()
	{
		return selectedTemplate;
	}

	public void setSelectedTemplate(TemplateInfo selectedTemplate)
	{
		this.selectedTemplate = selectedTemplate;
		// Recomputed on each selection by id equality; setInFavourites can override it until the
		// next call here.
		this.inFavourites = selectedTemplate != null && favouriteTemplates != null && favouriteTemplates.contains(selectedTemplate);
	}

	public void setInFavourites(boolean inFavourites)
	{
		this.inFavourites = inFavourites;
	}

	public boolean isInFavourites()
	{
		return inFavourites;
	}

	public List<TemplateInfo> getLocalTemplates()
	{
		return localTemplates;
	}

	public List<TemplateInfo> getFavouriteTemplates()
	{
		return favouriteTemplates;
	}

	public androidx.collection.LongSparseArray<Integer> getPreviewDrawables()
	{
		// Double-checked: the map is filled in a local variable and published only when complete,
		// so a reader of the volatile field never sees a partial map. It maps three fixed template
		// ids to bundled drawables.
		if (previewDrawables == null) {
			synchronized (this) {
				if (previewDrawables == null) {
					androidx.collection.LongSparseArray<Integer> drawables = new androidx.collection.LongSparseArray<Integer>();
					drawables.put(2013111306L, R.drawable.photo_enizagam_noihsaf_10retsop_maj);
					drawables.put(2013111303L, R.drawable.photo_enizagam_dirgotohp_10retsop_maj);
					drawables.put(2013111302L, R.drawable.photo_yad_ynnus_10retsop_maj);
					previewDrawables = drawables;
				}

			}
		}

		return previewDrawables;
	}

	public void addLocalTemplate(TemplateInfo info)
	{
		if (info == null) {
			return;
		}
		synchronized (this) {
			if (localTemplates == null) {
				localTemplates = new LinkedList<TemplateInfo>();
			}

			// A duplicate by id is skipped without saving. A new entry goes to the head, so the
			// list runs newest first.
			if (!localTemplates.contains(info)) {
				localTemplates.addFirst(info);
				TemplateUtils.saveTemplateList(localTemplates, "local");
			}
		}
	}

	public void addFavourite(TemplateInfo info)
	{
		if (info == null) {
			return;
		}
		synchronized (this) {
			if (favouriteTemplates == null) {
				favouriteTemplates = new LinkedList<TemplateInfo>();
			}

			if (!favouriteTemplates.contains(info)) {
				favouriteTemplates.addFirst(info);
				TemplateUtils.saveTemplateList(favouriteTemplates, "favourite");
			}
		}
	}

	public void markUnlocked(TemplateInfo info)
	{
		if (info == null) {
			return;
		}
		long id = info.getTemplateId();
		synchronized (this) {
			// Only a new id triggers a write, and the write stores the whole set as a JSON array;
			// for example, a set holding 5 plus a new 7 saves both ids.
			if (!unlockedIds.contains(id)) {
				unlockedIds.add(id);
				Gson gson = new Gson();
				String json = gson.toJson(unlockedIds);
				StoragePaths.writeString(json, TheApplication.getApplication().getFileStreamPath("unlocked_template_info_list"), "UTF-8");
			}
		}
	}

	public boolean isUnlocked(TemplateInfo info)
	{
		// Reads the set without the lock that markUnlocked holds.
		if (info == null || unlockedIds == null) {
			return false;
		}
		return unlockedIds.contains(info.getTemplateId());
	}

	public void removeLocalTemplate(TemplateInfo info)
	{
		if (info == null) {
			return;
		}
		synchronized (this) {
			if (this.localTemplates != null) {
				// Saves even when nothing was removed, unlike deleteLocalTemplate.
				this.localTemplates.remove(info);
				TemplateUtils.saveTemplateList(localTemplates, "local");
			}
		}
	}

	public boolean deleteTemplate(TemplateInfo info) {
		return deleteLocalTemplate(info ,true);
	}

	public boolean deleteLocalTemplate(final TemplateInfo template, boolean deleteFile)
	{
		if (template == null) {
			return false;
		}
		boolean retval = false;
		synchronized (this) {
			if (this.localTemplates == null) {
				return false;
			}
			// True only when an entry equal by id was removed; the list is saved before the
			// archive is touched.
			if (this.localTemplates.remove(template)) {
				Logger.debug("delete success");


				Logger.debug("" + this.localTemplates.size());
				TemplateUtils.saveTemplateList(localTemplates, "local");


				if(deleteFile) {
					// Observing on Schedulers.io() runs onComplete on an IO thread, outside this
					// lock, so archive deletion does not block the caller. onError does nothing.
					Completable
							.complete() /* Completable.complete() */
							.observeOn(Schedulers.io())
							.subscribe(new CompletableObserver() {
								@Override
								public void onSubscribe(Disposable disposable) {

								}

								@Override
								public void onComplete() {
									ResourceUtils.deleteArchive(template);
								}

								@Override
								public void onError(Throwable e) {

								}
							});
				}	//delete the archive file


				retval = true;
			}
		}
		return retval;
	}

	public void removeFavourite(TemplateInfo info)
	{
		if (info == null) {
			return;
		}
		synchronized (this) {
			if (this.favouriteTemplates != null) {
				this.favouriteTemplates.remove(info);
				TemplateUtils.saveTemplateList(favouriteTemplates, "favourite");
			}
		}
	}

	public boolean isLocal(TemplateInfo info) {
		// A tagged template must also carry at least one sub-template; a tagged entry in the list
		// with null subTemplates reports not local. An untagged one needs only to be in the list.
		if (null != info && info.hasTags()) {
			return isLocalWithSubTemplates(info);
		} else return info != null && this.localTemplates != null && this.localTemplates.contains(info);
	}

	private boolean isLocalWithSubTemplates(TemplateInfo info) {
		return this.localTemplates != null && this.localTemplates.contains(info) && info.subTemplates != null && info.subTemplates.length > 0;
	}

	/* pending */


	private List<TemplateInfo> pendingTemplates = new ArrayList<TemplateInfo>();

	/**
	 * Zero until setPendingGroup runs; clearPendingGroup sets Integer.MIN_VALUE instead.
	 */
	private int groupId;

	@Override
	public boolean accept(Object o, boolean deleteFile) {

		// Casts without checking, so an object of another type throws ClassCastException.
		// Accepting means removing from the local list through deleteLocalTemplate.
		return acceptTemplate((TemplateInfo)o, deleteFile);
	}

	public int getGroupId()
	{
		return groupId;
	}

	public List<TemplateInfo> takePendingTemplates()
	{
		// Copies, then clears, so a second call returns an empty list; none of the pending methods
		// lock.
		final ArrayList<TemplateInfo> ret = new ArrayList<TemplateInfo>(pendingTemplates);
		pendingTemplates.clear();
		return ret;
	}

	public void setPendingGroup(int group, List<TemplateInfo> templates)
	{
		this.groupId = group;
		pendingTemplates.clear();
		if (templates != null) {
			for (TemplateInfo pending : templates) {
				// Price and progress views are detached before storing; name views stay attached.
				pending.setPriceView(null);
				pending.setProgressBar(null);
			}
			pendingTemplates.addAll(templates);
		}
	}

	public void clearPendingGroup()
	{
		this.groupId = Integer.MIN_VALUE;
		this.pendingTemplates.clear();
	}

	private String getLocalPath()
	{
		// Both list files sit directly under TemplateTask.templateDir, named local and favourite.
		return TemplateTask.templateDir + File.separator + "local";
	}

	private String getFavouritePath()
	{
		return TemplateTask.templateDir + File.separator + "favourite";
	}

	public boolean acceptTemplate(TemplateInfo info, boolean deleteFile) {
		return deleteLocalTemplate(info, deleteFile);
	}
}
