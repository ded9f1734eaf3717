package com.bravonex.app.watermark.ui

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.model2.StickerItem2
import com.bravonex.app.watermark.state.Mode
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The social watermark grid of a user who has not paid: only the free handles go without the premium badge. */
@RunWith(RobolectricTestRunner::class)
class WatermarkGridTest {

    @Test
    fun unpaidUserSeesThePremiumBadgeOnAllButTheFreeHandles() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val grid = FragmentWaterMarkGridItemList.newInstance()
        grid.dataType = ItemType.Sticker.value
        grid.eventChannel = Channel<Mode>()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, grid).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val list = grid.view!!.findViewById<RecyclerView>(R.id.watermarks)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val adapter = list.adapter as WaterMarkAdapter
        assertEquals(11, adapter.itemCount)
        val free = mutableListOf<Int>()
        for (i in 0 until adapter.itemCount) {
            val badge = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.wmPremium)
            if (badge.visibility != View.VISIBLE) free.add((adapter.getItem(i) as StickerItem2).id)
        }
        assertEquals(listOf(4009, 4010, 4011, 4004, 4008), free)
    }
}
