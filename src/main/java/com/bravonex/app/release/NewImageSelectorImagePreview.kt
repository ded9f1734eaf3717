/*
 * Pages through a list of media items in a ViewPager, showing each as a still image or as a video
 * with a still laid over it, and lets the user add the page on screen to the host activity's
 * selection or remove it. The host calls setMediaData and showImage before the view exists.
 * onCreateView then inflates and binds the views, and onViewCreated installs the page listener and
 * adapter and jumps to startIndex. Each page change replaces currentImage, starts the new page's
 * video, stops the previous one and redraws the status bar from getSelectionCount. videoViews and
 * previewImages are keyed by page position: bindItem fills them, and destroyItem and onDestroyView
 * empty them.
 */
package com.bravonex.app.release

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.app.common.BugTracker
import com.bravonex.app.common.EditorConfig
import com.bravonex.app.common.ErrorDialog
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView
import java.io.File

/**
 * 显示新的选相片预览界面
 */

class NewImageSelectorImagePreview : CommonBaseFragment(), View.OnClickListener, PhotoSelectorWithLayoutActivity.PreviewCallback {

    /**
     * Host activity, cast in onAttach; every selection read or write goes through it, and those
     * calls are skipped while it is null.
     */
    private var imageSelector: ImageSelectorBase? = null
    /**
     * Path of the page on screen; replaced by showImage and on each page change, and its name is
     * overwritten by onImageDownloaded; passed to updateItem and used as a fallback path by
     * removeImage.
     */
    private var currentImage: ImageParams? = null

    /**
     * Page to open on; onPageSelected keeps it equal to the current page, so on the next change it
     * is read as the previous page.
     */
    private var startIndex: Int = 0
    /**
     * Items backing the pager, held by reference; while it is null the adapter reports zero pages.
     */
    private var mediaList: ArrayList<AbstractItemHolder.ItemData>? = null
        private set
    /**
     * Compared with "tab_unsplash" and "tab_video" to choose how selection counts are looked up
     * and whether the loading overlay appears.
     */
    private var tabType: String? = null

    /**
     * 轮播预览图
     */
    private var previewLayout: View? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: PreviewPagerAdapter? = null

    // 选择状态
    private var defaultStatusView: LinearLayout? = null
    /**
     * Shown in place of defaultStatusView whenever the current page's selection count is above
     * zero.
     */
    private var selectedStatusView: LinearLayout? = null
    private var countText: TextView? = null
    private var loadingView: View? = null
    /**
     * Inflated at most once: after inflate() the stub has no parent, so the parent check in
     * confirmSelection skips it.
     */
    private var loadingProgressStub: ViewStub? = null

    /**
     * Consumed by the first video page that gets bound and reset to false there, so at most one
     * video starts on its own.
     */
    private var shouldAutoPlay = false
    /**
     * 附加时已选图片的数量
     */
    private var imageCount: Int = 0
    /**
     * Emptied by clearViewCache, which onDestroyView calls after super.
     */
    private var viewCache: HashMap<*, View>? = null

    // 保存当前页的VideoView
    private val videoViews = HashMap<Int, TextureVideoView>()
    // 保存当前页的预览图
    private val previewImages = HashMap<Int, ImageView>()
    // 保存上一页的位置
    private var previousPosition = -1

    /**
     * The cast throws if the host is not an ImageSelectorBase; imageSelector is assigned before
     * selectedCount is read because that getter depends on it.
     */
    override fun onAttach(activity: Activity) {
        imageSelector = activity as ImageSelectorBase
        super.onAttach(activity)
        imageCount = selectedCount
    }

    /**
     * 设置图片列表数据
     *
     * @param imageListMedia
     * @param tabType
     */
    fun setMediaData(imageListMedia: ArrayList<AbstractItemHolder.ItemData>, tabType: String) {
        // Must run before onViewCreated, because the adapter created there reads mediaList for its
        // page count and items.
        this.mediaList = imageListMedia
        this.tabType = tabType
    }

    /**
     * 显示图片
     *
     * @param url
     */
    fun showImage(url: String, imageIndex: Int, isAutoPlay: Boolean) {
        // Like setMediaData, this must run before onViewCreated, which passes startIndex to
        // setCurrentItem; isAutoPlay is consumed by the first video page bound.
        currentImage = ImageParams(url)
        this.startIndex = imageIndex
        this.shouldAutoPlay = isAutoPlay
    }


    /**
     * Inflation is retried once after requesting garbage collection; if it fails again an
     * ErrorDialog is shown and a blank TextView is returned, so bindViews never runs for that
     * view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var ret: View
        try {
            ret = inflater.inflate(R.layout.photo_tuoyal_weiverp_wen_tnemgarf, container, false)
        } catch (e: InflateException) {
            //InflateException，重新inflate
            System.gc()
            try {
                System.gc()
                ret = inflater.inflate(R.layout.photo_tuoyal_weiverp_wen_tnemgarf, container, false)
            } catch (ex: InflateException) {
                ex.printStackTrace()
                ErrorDialog(imageSelector!!).show()
                val tv = TextView(imageSelector!!)
                tv.text = " "
                return tv
            }

        }

        ret.setOnClickListener(this)
        bindViews(ret)

        // Filled only while it is still zero and only with a positive value, taken from the top of
        // the window's visible display frame; for example rect.top 72 stores 72, and later views
        // skip this step.
        if (EditorConfig.gridSize == 0) {
            val rect = Rect()
            activity!!.window.decorView.getWindowVisibleDisplayFrame(rect)
            if (rect.top > 0) {
                EditorConfig.gridSize = rect.top
            }
        }

        // Runs after the views are bound; the method returns early once its preference flag is
        // set.
        showTipDialogOnce()

        return ret
    }

    /**
     * The page listener is added before the adapter and setCurrentItem, and setCurrentItem is
     * called without smooth scrolling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 翻页时切换视频播放状态
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // previousPosition must be read from startIndex before startIndex is overwritten; for
            // example, moving from page 2 to page 3 sets previousPosition 2 and startIndex 3,
            // starts page 3's video and stops page 2's.
            override fun onPageSelected(position: Int) {
                previousPosition = startIndex
                // 更新当前页索引
                startIndex = position

                // 保存当前路径
                currentImage = ImageParams(mediaList!![position].path)

                // 自动播放当前页的视频
                val videoView = videoViews[position]
                val previewImage = previewImages[position]
                // Both maps hold an entry only for pages bound as videos and not yet destroyed, so
                // image pages and recycled pages are skipped.
                if (videoView != null && previewImage != null) {
                    videoView.start()
                }

                // 当翻到上一页或者下一页时，需要停止播放视频和显示预览图
                if (previousPosition != -1) {
                    val previousVideo = videoViews[previousPosition]
                    val previousPreview = previewImages[previousPosition]
                    if (previousVideo != null && previousPreview != null) {
                        // 显示预览图
                        previousPreview.visibility = View.VISIBLE
                        previousPreview.alpha = 1f
                        // 停止视频
                        previousVideo.stop()
                    }
                }

                // 更新状态
                updateSelectionState(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // 初始pagerAdapter
        pagerAdapter = PreviewPagerAdapter()
        // The adapter reads mediaList, which must already be set, and the listener is already
        // attached when this line runs.
        viewPager!!.setAdapter(pagerAdapter)

        // 设置当前显示图片的索引
        viewPager!!.setCurrentItem(startIndex, false)
        updateSelectionState(startIndex) // the first page fires no page change
    }

    /**
     * 图片下载完成，更新当前图片的路径
     */
    override fun onImageDownloaded(path: String) {
        // The status bar is refreshed first; the name is then replaced with the downloaded path,
        // so later updateItem or removeImage calls use it, and the overlay shown by
        // confirmSelection is hidden.
        if (viewPager != null) {
            updateSelectionState(viewPager!!.currentItem)
        }
        currentImage?.name = path
        loadingView?.visibility = View.GONE
    }

    /**
     * 下载图片失败，隐藏加载界面
     */
    override fun onDownloadFailed() {
        // Hides only the overlay; currentImage keeps the URL it had.
        loadingView?.visibility = View.GONE
    }

    /**
     * 第一次进入时显示一次提示对话框
     */
    private fun showTipDialogOnce() {
        // Needs an attached activity for both the preferences and the Dialog.
        if (!isAdded) {
            return
        }

        // 检查是否第一次显示，第一次需要显示提示，后续不需要
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        // The flag is written as true before the dialog is built, so if setContentView throws the
        // tip is not shown on later visits either.
        val key = "ImageSelectorFragmentImagePreview"
        if (pref.getBoolean(key, false)) {
            return
        }

        pref.edit().putBoolean(key, true).apply()

        val dialog = Dialog(activity!!, R.style.Translucent_NoTitle)
        try {
            dialog.setContentView(R.layout.photo_weiverp_gmi_egral_rotceles_egami_eibwen)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        dialog.findViewById<View>(R.id.confirmBtn).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Views looked up by nullable fields are null-checked, while the add, remove and back buttons
     * are used without a check; viewPager is found only when imageSelector is set.
     */
    private fun bindViews(root: View) {
        previewLayout = root.findViewById(R.id.preview_layout)
        defaultStatusView = root.findViewById(R.id.default_status_view)
        if (defaultStatusView != null) {
            defaultStatusView!!.setOnClickListener(this)
        }
        selectedStatusView = root.findViewById(R.id.selected_status_view)

        countText = root.findViewById(R.id.count_text)
        loadingView = root.findViewById(R.id.loading_view)
        if (loadingView != null) {
            loadingView!!.setOnClickListener(this)
        }
        loadingProgressStub = root.findViewById(R.id.loading_progress)

        root.findViewById<View>(R.id.add_icon_2).setOnClickListener(this)
        root.findViewById<View>(R.id.remove_icon_2).setOnClickListener(this)

        root.findViewById<View>(R.id.back_btn).setOnClickListener(this)

        if (imageSelector == null) {
            return
        }

        viewPager = root.findViewById(R.id.preview_viewpager)
    }

    /**
     * In image mode any ImageSelectorBase receives the current item. Otherwise a
     * PhotoSelectorWithLayoutActivity on the unsplash tab shows the loading overlay first when the
     * name is a valid URL, and that overlay is hidden by onImageDownloaded or onDownloadFailed.
     */
    private fun confirmSelection() {
        if (imageSelector == null) {
            return
        }
        // Read before updateItem so the status bar is refreshed for the same page afterwards.
        val currentItem = viewPager!!.currentItem
        if (EditorConfig.isImageMode()) {
            if (imageSelector is ImageSelectorBase) {
                (imageSelector as ImageSelectorBase).updateItem(currentImage, tabType)
            }
        } else {
            if (imageSelector is PhotoSelectorWithLayoutActivity) {
                if (tabType == "tab_unsplash") {
                    if (currentImage != null && URLUtil.isValidUrl(currentImage!!.name)) {
                        if (loadingProgressStub?.parent != null) {
                            loadingProgressStub?.inflate()
                        }
                        loadingView?.visibility = View.VISIBLE
                    }
                }
                (imageSelector as PhotoSelectorWithLayoutActivity).updateItem(currentImage, tabType)
            } else if (imageSelector is ImageSelectorBase) {
                (imageSelector as ImageSelectorBase).updateItem(currentImage, tabType)
            }
        }

        // 添加到我手动选择的图列表时，更新选择状态
        updateSelectionState(currentItem)
    }

    /**
     * Does nothing without a current path; otherwise it removes the item at the pager's current
     * page, falling back to currentImage's name when mediaList is null.
     */
    private fun removeCurrentImage() {
        if (currentImage == null || currentImage!!.name == null) {
            return
        }

        if (imageSelector is ImageSelectorBase) {
            (imageSelector as ImageSelectorBase).removeImage(getMediaItem(viewPager!!.currentItem)?.path ?: currentImage!!.name)
        }

        // 去掉已选的图之后，更新选择状态
        updateSelectionState(viewPager!!.currentItem)
    }

    /**
     * A count above zero shows the selected bar with the number, for example 2 shows "2"; zero
     * shows the default bar and leaves countText unchanged.
     */
    private fun updateSelectionState(position: Int) {
        // 从选择列表中查找当前索引的数量
        val count = getSelectionCount(position)

        // 更新状态
        if (count > 0) {
            if (defaultStatusView != null) {
                defaultStatusView!!.visibility = View.GONE
            }
            if (selectedStatusView != null) {
                selectedStatusView!!.visibility = View.VISIBLE
            }
            if (countText != null) {
                countText!!.text = count.toString()
            }
        } else {
            if (defaultStatusView != null) {
                defaultStatusView!!.visibility = View.VISIBLE
            }
            if (selectedStatusView != null) {
                selectedStatusView!!.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        BugTracker.log("NewImageSelectorImagePreview/onResume")
        super.onResume()
    }

    override fun onDestroy() {
        BugTracker.log("NewImageSelectorImagePreview/onDestroy")
        val selectedCount = this.selectedCount
        val images = selectedImages
        super.onDestroy()
    }

    /**
     * Detaching the adapter makes ViewPager destroy its pages through destroyItem, which also
     * drops their entries from both maps.
     */
    private fun clearPagerAdapter() {
        BugTracker.log("NewImageSelectorImagePreview/onDestroyByUser")
        viewPager!!.setAdapter(null)
        pagerAdapter = null
    }

    /**
     * Video and image views registered in bindItem also report here, and ids that match no branch
     * do nothing.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {

            R.id.preview_root -> {
            }
            R.id.preview_topbar -> {
            }

            R.id.default_status_view -> confirmSelection()

            R.id.add_icon_2 -> confirmSelection()

            R.id.remove_icon_2 -> removeCurrentImage()

            // The adapter is detached before the host is told to accept the selection with false.
            R.id.back_btn -> {
                clearPagerAdapter()
                notifySelectionChanged()
            }

            else -> {
            }
        }
    }

    /**
     * No bounds check is made: callers pass pager positions that are below getCount.
     */
    private fun getMediaItem(position: Int): AbstractItemHolder.ItemData? {
        return if (mediaList == null) null else mediaList!![position]
    }


    /**
     * 获取某个index的照片的选择数目
     */
    private fun getSelectionCount(position: Int): Int {
        // Lookups are tried in order: the PhotoSelectorActivity list by position, then the
        // unsplash list, then the media list, and 0 is returned when none applies. For example, on
        // the unsplash tab with 5 entries, position 7 falls through to the media-list check.
        if (imageSelector is PhotoSelectorActivity) {
            val currentData = (imageSelector as PhotoSelectorActivity).itemList
            if (currentData != null && position < currentData.size) {
                return currentData[position].selectCount
            }
        }

        if (imageSelector is PhotoSelectorWithLayoutActivity) {
            val pwlActivity = imageSelector as PhotoSelectorWithLayoutActivity
            if (tabType == "tab_unsplash") {
                // The unsplash list only bounds the position; a null list counts as size 0, so
                // control falls through.
                if (position < if (pwlActivity.getUnsplashList() == null) 0 else pwlActivity.getUnsplashList()!!.size) {
                    return pwlActivity.getUnsplashList()?.get(position)?.selectCount ?: 0
                }
            }
            if ((imageSelector as PhotoSelectorWithLayoutActivity).getMediaList() == null) {
                return 0
            }
            if (position < (imageSelector as PhotoSelectorWithLayoutActivity).getMediaList()!!.size) {
                // On the video tab the page position only gates the size check, and the entry is
                // matched by currentImage's path; no match gives 0.
                if (tabType == "tab_video") {
                    for (data in pwlActivity.getMediaList()!!) {
                        if (data != null && data.path == currentImage?.name) {
                            return data.selectCount
                        }
                    }
                } else {
                    return pwlActivity.getMediaList()!![position].selectCount
                }
            }
        }

        return 0
    }

    /**
     * Checks the fragment's activity rather than imageSelector, so it still works before onAttach
     * has set that field.
     */
    private fun notifySelectionChanged() {
        if (activity is ImageSelectorBase) {
            (activity as ImageSelectorBase).tryAcceptSelection(false)
        }
    }


    /**
     * Pages are plain inflated Views used as their own keys, which is why isViewFromObject
     * compares the view with the key.
     */
    inner class PreviewPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            if (mediaList == null) {
                return 0
            }

            return mediaList!!.size
        }

        /**
         * Inflated without a parent and added to the container by hand; the page layout's own back
         * button is hidden because the fragment has its own.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = android.view.LayoutInflater.from(imageSelector!!)
                    .inflate(R.layout.photo_weiverp_elpmis_egami_tnemgarf, null)
            val backButton = page.findViewById<View>(R.id.back_btn)
            backButton.visibility = View.GONE
            val item = getMediaItem(position)
            bindItem(page, item, position)
            container.addView(page)
            return page
        }

        /**
         * Dropping the map entries keeps onPageSelected and onDestroyView from touching views that
         * have left the pager.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            videoViews.remove(position)
            previewImages.remove(position)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * The name is used when it is non-empty, otherwise the path; for example name "" and path
         * "/a.jpg" gives "/a.jpg". Null data or an empty path leaves the page blank and calls
         * notifySelectionChanged.
         */
        private fun bindItem(v: View, data: AbstractItemHolder.ItemData?, position: Int) {
            if (data == null) {
                notifySelectionChanged()
                return
            }

            var path: String? = if (data.name == null || data.name!!.length == 0) data.path else data.name
            // Author text, profile URL and id come from the extra, thumbUrl and dateText fields.
            val author = data.extra
            val authorUrl = data.thumbUrl
            val authorId = data.dateText
            if (TextUtils.isEmpty(path)) {
                notifySelectionChanged()
                return
            }

            // 显示图片作者
            if (!TextUtils.isEmpty(author)) {
                (v.findViewById<View>(R.id.unsplash_author_link) as TextView).text = author
                v.findViewById<View>(R.id.unsplash_author_link).visibility = View.VISIBLE
            }

            // The author block appears only when all three values are present; the link text then
            // becomes "@" plus the id, overwriting the author text set above, and a tap opens
            // authorUrl unless the fragment is gone.
            if (TextUtils.isEmpty(author) || TextUtils.isEmpty(authorId) || TextUtils.isEmpty(authorUrl)) {
                v.findViewById<View>(R.id.unsplash_author_container).visibility = View.GONE
            } else {
                v.findViewById<View>(R.id.unsplash_author_container).visibility = View.VISIBLE
                (v.findViewById<View>(R.id.unsplash_author_name) as TextView).text = author
                (v.findViewById<View>(R.id.unsplash_author_link) as TextView).text = "@" + authorId
                v.findViewById<View>(R.id.unsplash_author_link).setOnClickListener {
                    if (isFragmentGone) {
                        return@setOnClickListener
                    }
                    SimpleWebViewActivity.start(activity, authorUrl, authorUrl)
                }
            }

            // Video pages stack a still over a TextureVideoView, and the still stays until the
            // first frame renders.
            if (BitmapLoader.isVideoPath(path)) {
                val previewProgressBar = v.findViewById<View>(R.id.preview_progress_bar)
                previewProgressBar.visibility = View.VISIBLE

                val previewImage = v.findViewById<ImageView>(R.id.preview_image)
                previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
                // Registered so that onPageSelected can start this page's video and restore its
                // still.
                previewImages[position] = previewImage

                //显示video
                val videoView = v.findViewById<TextureVideoView>(R.id.preview_video)
                videoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER)
                videoView.setVideoPath(path)
                videoView.setOnClickListener(this@NewImageSelectorImagePreview)
                videoView.setMediaPlayerCallback(object : TextureVideoView.MediaPlayerCallback {
                    override fun onPrepared(mp: MediaPlayer) {}

                    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {}

                    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                        return false
                    }

                    // When the first frame renders, any pending animation on the still is
                    // cancelled and it fades to alpha 0; at the end it is hidden and the video is
                    // paused, so the page opens on a paused frame. Returning false lets other info
                    // handling go on.
                    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                        // 当开始播放的时候，去掉预览图
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            ViewCompat.animate(previewImage).cancel()
                            ViewCompat.animate(previewImage).setStartDelay(0L).setListener(object : ViewPropertyAnimatorListener {
                                override fun onAnimationStart(view: View) {
                                    if (previewProgressBar != null) {
                                        previewProgressBar.visibility = View.GONE
                                    }
                                }

                                override fun onAnimationEnd(view: View) {
                                    view.visibility = View.GONE
                                    // 如果开始播放了，那么一点开页面立即暂停视频
                                    try {
                                        if (videoView.isPlaying()) {
                                            videoView.pause()
                                        }
                                    } catch (ex: Exception) {
                                        // ignore
                                    }

                                }

                                override fun onAnimationCancel(view: View) {

                                }
                            }).alpha(0f)
                        }
                        return false
                    }

                    override fun onCompletion(mp: MediaPlayer) {

                    }

                    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {

                    }
                })
                // 自动播放第一个视频
                if (shouldAutoPlay) {
                    shouldAutoPlay = false
                    videoView.start()
                }
                videoViews[position] = videoView

                // The still is loaded from the local file with no disk cache; each listener hides
                // the spinner and returns false, so Glide still puts the result or placeholder
                // into the view.
                Glide.with(this@NewImageSelectorImagePreview).load(File(path)).diskCacheStrategy(DiskCacheStrategy.NONE).listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        (previewImage.parent as ViewGroup).setTag(position)
                        previewProgressBar.visibility = View.GONE
                        return false
                    }

                    override fun onLoadFailed (
                    e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        previewProgressBar.visibility = View.GONE
                        return false
                    }
                }).placeholder(R.color.photo_kcalb_gp).dontAnimate().into(previewImage)
            } else {
                val previewImage = v.findViewById<ImageView>(R.id.preview_image)
                val previewProgressBar = v.findViewById<View>(R.id.preview_progress_bar)
                previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
                previewImage.tag = path
                previewImage.setOnClickListener(this@NewImageSelectorImagePreview)

                previewProgressBar.visibility = View.VISIBLE

                // A valid URL is loaded directly and any other path as a local File; both branches
                // handle the spinner and tag the same way.
                if (URLUtil.isValidUrl(path)) {
                    Glide.with(this@NewImageSelectorImagePreview).load(path).diskCacheStrategy(DiskCacheStrategy.NONE).listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            (previewImage.parent as ViewGroup).setTag(position)
                            previewProgressBar.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            previewProgressBar.visibility = View.GONE
                            return false
                        }
                    }).placeholder(R.color.photo_kcalb_gp).dontAnimate().into(previewImage)
                } else {
                    Glide.with(this@NewImageSelectorImagePreview).load(File(path)).diskCacheStrategy(DiskCacheStrategy.NONE).listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            (previewImage.parent as ViewGroup).setTag(position)
                            previewProgressBar.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            previewProgressBar.visibility = View.GONE
                            return false
                        }
                    }).placeholder(R.color.photo_kcalb_gp).dontAnimate().into(previewImage)
                }
            }
        }
    }

    /**
     * Returns the host's items, or an empty list when there is no host or no items.
     */
    private val selectedImages: List<ImageParams>
        get() {
            var imageParamsList: List<ImageParams?>
            if (imageSelector != null && imageSelector!!.items != null) {
                imageParamsList = imageSelector!!.items
            } else {
                imageParamsList = ArrayList()
            }
            return imageParamsList as List<ImageParams>
        }

    /**
     * Size of the host's items, or 0 when the host or its items are null.
     */
    private val selectedCount: Int
        get() = if (imageSelector != null && imageSelector!!.items != null) {
            imageSelector!!.items.size
        } else 0

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Videos are stopped before the maps are cleared, because after clearing no reference to them
     * remains.
     */
    override fun onDestroyView() {
        for (videoView in videoViews.values) {
            videoView.stop()
        }
        videoViews.clear()
        previewImages.clear()
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
