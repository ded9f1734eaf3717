/*
 * Lazily created singleton that holds one-element arrays of XML layout resource ids. getInstance
 * and clearInstance share the class lock, and after clearInstance the next getInstance builds a
 * new instance with the initial ids.
 */
package com.bravonex.app.common;

import com.bravonex.app.R;

public class PhotoLayoutResources {

    private static PhotoLayoutResources instance = null;

    public  static synchronized PhotoLayoutResources getInstance() {
        if (instance == null)
            instance = new PhotoLayoutResources();
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    private PhotoLayoutResources() {
    }

    /**
     * layout1_1 and layout1_2 are not final, so they can be reassigned on the instance; the next
     * getInstance after clearInstance brings back their initial ids.
     */
    public int[] layout1_1 = {R.xml.photo_1_1_tuoyal_sf};

    public int[] layout1_2 = {R.xml.photo_1_2_tuoyal_sf};

    public final int[] layout1_3 = {R.xml.photo_1_3_tuoyal_sf};

    public final int[] layout1_4 = {R.xml.photo_1_4_tuoyal_sf};

    public final int[] layout1_5 = {R.xml.photo_1_5_tuoyal_sf};

    public final int[] layout1_6 = {R.xml.photo_1_6_tuoyal_sf};

    public final int[] layout1_7 = {R.xml.photo_1_7_tuoyal_sf};

    public final int[] layout1_8 = {R.xml.photo_1_8_tuoyal_sf};

    public final int[] layout1_9 = {R.xml.photo_1_9_tuoyal_sf};

    public final int[] layout1_01 = {R.xml.photo_1_01_tuoyal_sf};

    public final int[] layout1_11 = {R.xml.photo_1_11_tuoyal_sf};

    public final int[] layout1_21 = {R.xml.photo_1_21_tuoyal_sf};

    public final int[] layout1_31 = {R.xml.photo_1_31_tuoyal_sf};

    public final int[] layout1_41 = {R.xml.photo_1_41_tuoyal_sf};

    public final int[] layout1_51 = {R.xml.photo_1_51_tuoyal_sf};
}
