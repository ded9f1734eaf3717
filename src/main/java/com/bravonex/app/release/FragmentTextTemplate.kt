/*
 * newInstance stores the mode in the arguments, and onCreateView reads it to fill one
 * RecyclerView: either with asset file names at once, or with recent items loaded in a coroutine.
 * A tapped row calls applyTemplate or applyRecent. Each of these needs an EditorActivity host,
 * changes its PhotoView, removes this fragment through close, and then ends text editing on the
 * activity. textIdList lives in the companion, so it outlasts each instance and gains one name per
 * applied template.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.release.model3.TextStoreItem
import com.bravonex.app.release.model3.TextTemplateConverter
import com.bravonex.app.release.text.TextItemView
import com.bravonex.app.release.text.TextTemplateViewModel
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.stat.event.TemplateEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The text box's list of text templates (the TextTemplate files of the assets' text_templates
 * folder) or, in recent mode, of the texts kept from earlier saves (TextTemplateViewModel). A
 * template puts its texts on the canvas in place of the empty text being typed; a recent text gives
 * the text being typed its words and style. Either ends the typing.
 */
class FragmentTextTemplate : CommonBaseFragment() {

    companion object {
        const val TAG = "inner_text_template"
        private const val DIR = "text_templates"
        const val ARG_RECENT = "recent"

        /** The templates applied, by file name. */
        val textIdList = ArrayList<String>()

        @JvmStatic
        fun newInstance(recent: Boolean): FragmentTextTemplate =
            FragmentTextTemplate().apply { arguments = Bundle().apply { putBoolean(ARG_RECENT, recent) } }
    }

    private var list: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout's root must itself be a RecyclerView, or this cast throws.
        val view = inflater.inflate(R.layout.text_template_panel, container, false) as RecyclerView
        view.layoutManager = LinearLayoutManager(context)
        list = view
        if (arguments?.getBoolean(ARG_RECENT) == true) {
            GlobalScope.launch(Dispatchers.Main) {
                val items = TextTemplateViewModel.getRecentTextItems()
                // The fragment may have been removed while the recent items loaded; the adapter is
                // then not set.
                if (isAdded) {
                    view.adapter = RecentAdapter(items)
                }
            }
        } else {
            // Only names ending in .json are listed, in sorted order; when the folder cannot be
            // listed the list is empty.
            val names = requireContext().assets.list(DIR)?.filter { it.endsWith(".json") }?.sorted() ?: emptyList()
            view.adapter = TemplateAdapter(names)
        }
        return view
    }

    fun close() {
        if (isAdded) {
            // The removal runs at once, even after the state was saved, so the text editing that
            // follows sees the panel already gone.
            parentFragmentManager.beginTransaction().remove(this).commitNowAllowingStateLoss()
        }
    }

    private fun applyTemplate(name: String) {
        val editor = activity as? EditorActivity ?: return
        val photoView = editor.getPhotoView()
        val context = requireContext()
        val converter = TextTemplateConverter()
        val template = converter.loadTemplate(context, name)
        // Before its first layout the view reports 0, so the size set in its layout params is used
        // instead.
        val width = if (photoView.width > 0) photoView.width else photoView.layoutParams.width
        val height = if (photoView.height > 0) photoView.height else photoView.layoutParams.height
        // A template with no text list adds nothing, but is still recorded and still closes the
        // panel.
        val layers = converter.toCloudTemplates(template.textItemList ?: ArrayList(),
            Pair(template.size.first, template.size.second), Pair(width.toFloat(), height.toFloat()))
        val items = converter.toBaseItems(layers, context, width, height)
        (photoView.selectedItem as? TextItem)?.let {
            // Only an empty text being typed is replaced; a typed text stays, and the template's
            // texts are added beside it.
            if (it.getText().isEmpty()) photoView.delTextItem(it, false)
        }
        items.forEach {
            // Each new text is brought to the front as it is added, so the template's last text
            // ends on top.
            photoView.addItem(it)
            photoView.bringItemToFront(it)
        }
        textIdList.add(name)
        TemplateEvent.sendClick(4, name)
        close()
        editor.finishTextEdit()
    }

    private fun applyRecent(recent: TextStoreItem) {
        val editor = activity as? EditorActivity ?: return
        // Without a selected text item nothing changes, and the panel stays open.
        val item = editor.getPhotoView().selectedItem as? TextItem ?: return
        // The text keeps its place, its middle as the text box keeps it; it takes the kept text's words and style.
        val scale = item.scale
        val rotation = item.rotation
        val x = item.translateX
        val y = item.translateY
        // Scale, rotation and position were read before the new style and words were applied, and
        // are set back inside, so the item keeps its earlier placement whatever those calls
        // change.
        item.keepingCenter {
            item.applyTextItemAttrib(requireContext(), recent.attrib, true, false, true)
            item.setText(recent.text)
            item.setTransform(scale, scale, rotation, x, y)
        }
        close()
        editor.finishTextEdit()
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private inner class TemplateAdapter(private val names: List<String>) : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.text_template_item, parent, false))

        override fun getItemCount() = names.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val name = names[position]
            // The template file is read again on every bind; the row shows its texts joined, so
            // "Hi", null and "Bye" read "Hi / Bye".
            val template = TextTemplateConverter().loadTemplate(holder.itemView.context, name)
            (holder.itemView as TextView).text = template.textItemList?.mapNotNull { it.contentString }?.joinToString(" / ")
            holder.itemView.setOnClickListener { applyTemplate(name) }
        }
    }

    private inner class RecentAdapter(private val items: List<TextStoreItem>) : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.text_recent_item, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            (holder.itemView as TextItemView).bindItem(items[position])
            // The listener captures the position at bind time, and a rebind replaces it.
            holder.itemView.setOnClickListener { applyRecent(items[position]) }
        }
    }
}
