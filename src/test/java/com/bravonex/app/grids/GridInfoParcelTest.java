/*
 * Checks that layout records survive conversion between record types and a Parcel round trip. A
 * cloud package becomes a GridItemInfo, a RepoLayoutInfo or a MaterialLayoutInfo, and the
 * roundTrip helper writes each one and reads it back through its CREATOR, with equality checked
 * before individual fields.
 */
package com.bravonex.app.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.bravonex.app.cloud.layouts.CloudLayoutsPackage;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.release.repo.RepoLayoutInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layout records the grid and store screens pass between activities and rebuild from the cloud list. */
@RunWith(RobolectricTestRunner.class)
public class GridInfoParcelTest {

    /**
     * Rewinds to position 0 after writing so the creator reads from the first byte written;
     * without that the read would start past the data.
     */
    private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void gridItemInfoKeepsEveryFieldAndTheStateFieldsThroughAParcel() {
        CloudLayoutsPackage pkg = new CloudLayoutsPackage(7, 2, 3, 1, "icon.png", "layouts/7", 4, true);
        GridItemInfo info = pkg.toGridItemInfo();

        GridItemInfo copy = roundTrip(info, GridItemInfo.CREATOR);

        assertEquals(info, copy);
        // The copy must also keep the preview, the selected flag, position 3 and row index 1. Slot
        // -1 is none of the package's arguments, so it is set by the conversion rather than
        // copied.
        assertEquals(new GridPreview("icon.png", 4, ""), copy.getPreview());
        assertTrue(copy.isSelected());
        assertEquals(3, copy.getPosition());
        assertEquals(1, copy.getRowIndex());
        assertEquals(-1, copy.getSlot());
    }

    @Test
    public void cloudPackageSurvivesTheTripThroughGridItemInfo() {
        CloudLayoutsPackage pkg = new CloudLayoutsPackage(7, 2, 3, 1, "icon.png", "layouts/7", 4, true);

        // Converting to GridItemInfo and back must lose none of the fields the package's equals
        // compares.
        assertEquals(pkg, CloudLayoutsPackage.fromGridItemInfo(pkg.toGridItemInfo()));
    }

    @Test
    public void repoLayoutInfoFromAGridItemReadsBackEqual() {
        GridItemInfo item = new CloudLayoutsPackage(9, 1, 0, 1, "i", "p", 2, false).toGridItemInfo();
        RepoLayoutInfo repo = RepoLayoutInfo.create(item);

        RepoLayoutInfo copy = roundTrip(repo, RepoLayoutInfo.CREATOR);

        assertEquals(repo, copy);
        // The package's numeric 9 reads back as the string id "9".
        assertEquals("9", copy.getId());
        assertEquals(2, copy.getLayoutCount());
        assertEquals(1, copy.isTrending());
    }

    @Test
    public void aLayoutPackKeepsItsFieldsThroughAParcel() {
        MaterialLayoutInfo info = new MaterialLayoutInfo(new CloudLayoutsPackage(9, 1, 0, 1, "i.png", "p", 2, false).toRepoLayoutInfo());

        MaterialLayoutInfo copy = roundTrip(info, MaterialLayoutInfo.CREATOR);

        assertEquals(info, copy); // id, version and package were lost
        assertEquals(info.archivesPath, copy.archivesPath);
        assertEquals("i.png", copy.getPreviewUrl());
    }
}
