/*
 * Describes one poster template resource: its id, preview size, version, flags, sort index, URLs
 * and sub-templates, parcelled so it can travel in a Bundle. Transient weak references let a list
 * row attach its progress bar, name and price views without keeping them alive. Equality and hash
 * depend on templateId alone, which TemplateManager's list lookups rely on. Whether it is local,
 * and its deletion, are handed to the TemplateManager singleton.
 */
package com.bravonex.cloudlib.template;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravonex.app.resources.CompositeResource;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class TemplateInfo extends BaseResourcesInfo implements CompositeResource
{
	/**
	 * Transient keeps these view links and the download state out of Java serialization and, by
	 * default, out of Gson. Volatile makes a value set on one thread visible on others.
	 */
	private transient volatile WeakReference<ProgressBar> progressBarRef;
	private transient volatile int downloadState = 0;
	private transient volatile WeakReference<TextView> priceViewRef;
	private transient volatile WeakReference<TextView> nameViewRef;

	/**
	 * coverPath, description, label, previewUrl, detailUrl, tags and the progress listener are not
	 * written to the parcel, so a copy rebuilt from a Bundle has them null.
	 */
	private String coverPath = null;
	/**
	 * 标识唯一的模板id
	 *
	 */
	private long templateId;
	/**
	 * The preview's height (the list's "height").
	 */
	private int previewHeight;
	/**
	 * The preview's width (the list's "width").
	 */
	private int previewWidth;
	/**
	 * The list's "poster_version".
	 */
	private float posterVersion;
	/**
	 * 描述
	 */
	public String description;

	public String label;
	/**
	 * The list's "needFilter".
	 */
	private boolean needFilter;
	/**
	 * The list's "toCameraPreview".
	 */
	private boolean cameraPreview;
	/**
	 * 是否是动画模板
	 */
	private boolean animated;
	/**
	 * 列表中的排序位置
	 */
	private int sortIndex;

	public interface ProgressListener
	{
		void onProgress(int percent);
	}
	private ProgressListener progressListener;

	//预览url
	private String previewUrl;

	/**
	 * 详情Url
	 */
	private String detailUrl;

	public String[] tags;

	//子模板
	public TemplateInfo[] subTemplates;

	public TemplateInfo()
	{
		super(RESOURCE_KIND_POSTER);
	}

	/**
	 * The old reference is cleared first. Passing null leaves that cleared reference in place, so
	 * getProgressBar then returns null. The name and price views follow the same pattern.
	 */
	public void setProgressBar(ProgressBar progressBar)
	{
		if (null != progressBarRef) {
			progressBarRef.clear();
		}
		if (null != progressBar) {
			progressBarRef = new WeakReference<ProgressBar>(progressBar);
		}
	}

	public ProgressBar getProgressBar()
	{
		if (null == progressBarRef) {
			return null;
		} else {
			return progressBarRef.get();
		}
	}

	public void setNameView(TextView textView)
	{
		if (null != nameViewRef) {
			nameViewRef.clear();
		}
		if (null != textView) {
			nameViewRef = new WeakReference<TextView>(textView);
		}
	}

	public TextView getNameView()
	{
		if (null == nameViewRef) {
			return null;
		} else {
			return nameViewRef.get();
		}
	}

	public void setPriceView(TextView textView)
	{
		if (null != priceViewRef) {
			priceViewRef.clear();
		}
		if (null != textView) {
			priceViewRef = new WeakReference<TextView>(textView);
		}
	}

	public TextView getPriceView()
	{
		if (null == priceViewRef) {
			return null;
		} else {
			return priceViewRef.get();
		}
	}

	public void setDownloadState(int state)
	{
		downloadState = state;
	}

	public int getDownloadState()
	{
		return downloadState;
	}

	public long getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(long templateId)
	{
		this.templateId = templateId;
	}

	public float getPosterVersion()
	{
		return posterVersion;
	}

	public void setPosterVersion(float posterVersion)
	{
		this.posterVersion = posterVersion;
	}

	/**
	 * archivesUrl, logoUrl and packageName are inherited from BaseResourcesInfo; these accessors
	 * read and write them directly.
	 */
	public String getArchivesUrl()
	{
		return archivesUrl;
	}

	public void setArchivesUrl(String archivesUrl)
	{
		this.archivesUrl = archivesUrl;
	}

	public String getLogoUrl()
	{
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl)
	{
		this.logoUrl = logoUrl;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	/**
	 * Width and height are aliases for the preview dimensions.
	 */
	public int getWidth() {
		return getPreviewWidth();
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getHeight() {
		return getPreviewHeight();
	}

	public void setPreviewWidth(int previewWidth)
	{
		this.previewWidth = previewWidth;
	}

	public int getPreviewHeight()
	{
		return previewHeight;
	}

	public void setPreviewHeight(int previewHeight)
	{
		this.previewHeight = previewHeight;
	}

	public boolean isNeedFilter() {
		return needFilter;
	}

	public void setNeedFilter(boolean needFilter) {
		this.needFilter = needFilter;
	}

	public boolean isCameraPreview() {
		return cameraPreview;
	}

	public void setCameraPreview(boolean cameraPreview) {
		this.cameraPreview = cameraPreview;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public String[] getTags() {
		return tags;
	}

	/**
	 * True only for a non-null, non-empty array; TemplateManager.isLocal uses this to require
	 * sub-templates as well.
	 */
	public boolean hasTags() {
		return tags != null && tags.length > 0;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setDetailUrl(String url)
	{
		detailUrl = url;
	}

	/**
	 * Built from templateId alone, matching equals, so equal records always hash alike.
	 */
	@Override
	public int hashCode()
	{
		// Example: templateId 4294967301 (2^32 + 5) gives id ^ (id >>> 32) = 2^32 + 4, which casts
		// to 4, so the hash is 31 * 17 + 4 = 531.
		int result = 17;
		result = 31 * result + (int)(templateId ^ (templateId >>> 32));

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the id is compared, and a subclass instance can match too, so two records with the
		// same id but different URLs count as equal.
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TemplateInfo)) {
			return false;
		}
		TemplateInfo info = (TemplateInfo)obj;

		return info.templateId == this.templateId;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The order written here must match createFromParcel field for field: base fields, id,
		// height, width, version, three flag bytes, sort index, then sub-templates.
		super.writeToParcel(parcel, flags);
		parcel.writeLong(templateId);
		parcel.writeInt(previewHeight);
		parcel.writeInt(previewWidth);
		parcel.writeFloat(posterVersion);
		parcel.writeByte(needFilter ? (byte)1 : (byte)0);
		parcel.writeByte(cameraPreview ? (byte)1 : (byte)0);
		parcel.writeByte(animated ? (byte)1 : (byte)0);
		parcel.writeInt(sortIndex);

		// Each sub-template is written through this same method, so nested templates are written
		// recursively.
		parcel.writeParcelableArray(subTemplates, flags);
	}

	public static final Parcelable.Creator<TemplateInfo> CREATOR = new Parcelable.Creator<TemplateInfo>()
	{
		@Override
		public TemplateInfo createFromParcel(Parcel in)
		{
			TemplateInfo tpl = new TemplateInfo();
			tpl.baseCreateFromParcel(in);
			tpl.templateId = in.readLong();
			tpl.previewHeight = in.readInt();
			tpl.previewWidth = in.readInt();
			tpl.posterVersion = in.readFloat();
			tpl.needFilter = in.readByte() != 0;
			tpl.cameraPreview = in.readByte() != 0;
			tpl.animated = in.readByte() != 0;
			tpl.sortIndex = in.readInt();

			Parcelable[] subs = in.readParcelableArray(TemplateInfo.class.getClassLoader());
			if (subs != null) {
				// The Parcelable[] returned is copied into a TemplateInfo[] so the array has the
				// field's type.
				tpl.subTemplates = Arrays.copyOf(subs, subs.length, TemplateInfo[].class);
			}

			// Sub-templates take the parent's value type, replacing whatever each had in the
			// parcel; null entries are skipped.
			if (tpl.subTemplates != null && tpl.subTemplates.length > 0) {
				for (TemplateInfo t : tpl.subTemplates) {
					if (t != null) {
						t.setValueType(tpl.getValueType());
					}
				}
			}
			return tpl;
		}

		@Override
		public TemplateInfo[] newArray(int size)
		{
			return new TemplateInfo[size];
		}
	};

	public void setCoverPath(String coverPath)
	{
		this.coverPath = coverPath;
	}

	public String getCoverPath()
	{
		return this.coverPath;
	}

	public ProgressListener getProgressListener(){
		return progressListener;
	}
	/**
	 * Calls TemplateManager.getInstance, whose first call reads template files from disk.
	 */
	@Override
	public boolean isDownloadedToLocal() {
		//to judge if local
		return TemplateManager.getInstance().isLocal(this);
	}

	@Override
	public int getMaterialType() {
		return 4;
	}

	@Override
	public boolean isNeedToPayMaterial() {
		return true;
	}

	@Override
	public boolean isNewResource() {
		// New only when the inherited type equals RESOURCE_TYPE_NEW.
		return type == RESOURCE_TYPE_NEW;
	}

	@Override
	public String getResourceDownloadPath() {
		return "";
	}

	@Override
	public boolean deleteResourceInfo() {
		// Removes the template from the local list and, if it was listed, deletes its archive on
		// an IO thread. Returns false when no entry with this id was listed.
		return TemplateManager.getInstance().deleteTemplate(this);
	}


	@Override
	public String getResourceDisplayName() {
		return this.getPackageName();
	}

	@Override
	public String getResourceBannerUrl() {
		return this.getLogoUrl();
	}

	@Override
	public boolean addLocalResourceInfo() {
		return false;
	}


	@Override
	public String getSavePath() {
		return null;
	}

	@Override
	public int confirmArchiveValid(boolean force) {
		// The force argument is not consulted; the result depends only on whether TemplateUtils
		// recognises the id.
		if(TemplateUtils.isKnownTemplateId(this.getTemplateId())) {
			return 2;
		}
		else return 1;
	}

	@Override
	public String getDecompressedPath() {
		return null;
	}
}
