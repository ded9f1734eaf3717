/*
 * Builds a fixed catalog of photo filters in nine per-group arrays and exposes them as an ordered
 * list of groups, plus two lookups by group id. The constructor fills filtersByGroup, then adds
 * one FilterGroupInfo per shown group to groupList. It records in groupIndexMap which slot backs
 * each position and finally copies the list into groups. Variant 3 shows five groups and any other
 * variant nine. getPreviewFilter and getDefaultGroup turn a group id into a position through
 * groupOrder or variantGroupOrder, so those arrays must follow the order in which groups are
 * added.
 */
package com.bravonex.imagelib.filter;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.config.premium.PremiumState;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.ArrayList;

/**
 * Everything an instance holds is set by the constructor and no method here changes it afterwards,
 * but the fields are public or handed out directly, so callers can still alter them.
 */
public class FilterCatalog {

    /**
     * Maps a position in groups and groupList to the slot in filtersByGroup that holds that
     * group's filters; for example, in variant 3 position 1 maps to slot 5.
     */
    public int[] groupIndexMap;
    /**
     * Nine slots, one per group the constructor can build; only slot 3 changes with the variant
     * and premium state, and the rest are identical in every variant.
     */
    public LocalFilterInfo filtersByGroup[][] = null;
    /**
     * Filled in display order by the constructor; getGroupList hands out this same list, not a
     * copy.
     */
    private ArrayList<FilterGroupInfo> groupList;
    /**
     * Array taken from groupList at the end of the constructor, so later edits to the list
     * returned by getGroupList are not reflected here.
     */
    public FilterGroupInfo groups[] = null;
    /**
     * This is static, so every constructor call overwrites it for all instances. getDefaultGroup
     * reads this shared value, not the variant an instance was built with.
     */
    static public int variant;
    // The variant this instance was built with
    private int instanceVariant;

    /**
     * Name resource shared by the leading entry of every group, which is also the only entry whose
     * first argument is 0.
     */
    private static final int originalNameRes = R.string.photo_lanigiro_bilegami_ppadior;
    // Group ids in the order the groups are added to groupList
    private static final int groupOrder[] = new int[] {
                                              20,
                                              22,
                                              21,
                                              1,
                                              2,
                                              4,
                                              5,
                                              6,
                                              3,
                                            };
    // Group ids for variant 3, which has a reduced set of groups
    private static final int variantGroupOrder[] = new int[] {
                                              1,
                                              4,
                                              5,
                                              6,
                                              3,
                                            };

    /**
     * Delegates with variant 1, so the nine-group layout is built.
     */
    public FilterCatalog() {
        this(1, false);
    }

    /**
     * Delegates with premiumStickers set to true; the variant is passed through unchanged.
     */
    public FilterCatalog(int catalogVariant) {
        this(catalogVariant, true);
    }

    /**
     * Both the static and the instance variant are set before anything else, because the branches
     * below read the static one to pick the beauty entries and the group layout.
     */
    public FilterCatalog(int catalogVariant, boolean premiumStickers) {
        variant = catalogVariant;
        instanceVariant = catalogVariant;
        // Nine null slots that are replaced one by one below; the length must stay 9 because
        // groupIndexMap stores slot numbers up to 8.
        filtersByGroup = new LocalFilterInfo[][] {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        };
        // This list must be filled before the end of the constructor copies it into groups.
        groupList = new ArrayList<FilterGroupInfo>();

        // In each group, passing an entry's fourth argument to getGroupIdOfFilter yields the id
        // that the group is registered with in groupList; here 7 and 120 to 129 all give 20.
        filtersByGroup[0] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,   R.drawable.photo_llebeulb_bmuht,       originalNameRes,                   7),
            new LocalFilterInfo(120, R.drawable.photo_10bb_llebeulb_bmuht,  R.string.photo_10llebeulb_retlif,  120),
            new LocalFilterInfo(121, R.drawable.photo_20bb_llebeulb_bmuht,  R.string.photo_20llebeulb_retlif,  121),
            new LocalFilterInfo(122, R.drawable.photo_30bb_llebeulb_bmuht,  R.string.photo_30llebeulb_retlif,  122),
            new LocalFilterInfo(123, R.drawable.photo_40bb_llebeulb_bmuht,  R.string.photo_40llebeulb_retlif,  123),
            new LocalFilterInfo(124, R.drawable.photo_50bb_llebeulb_bmuht,  R.string.photo_50llebeulb_retlif,  124),
            new LocalFilterInfo(125, R.drawable.photo_60bb_llebeulb_bmuht,  R.string.photo_60llebeulb_retlif,  125),
            new LocalFilterInfo(126, R.drawable.photo_70bb_llebeulb_bmuht,  R.string.photo_70llebeulb_retlif,  126),
            new LocalFilterInfo(127, R.drawable.photo_80bb_llebeulb_bmuht,  R.string.photo_80llebeulb_retlif,  127),
            new LocalFilterInfo(128, R.drawable.photo_90bb_llebeulb_bmuht,  R.string.photo_90llebeulb_retlif,  128),
            new LocalFilterInfo(129, R.drawable.photo_01bb_llebeulb_bmuht,  R.string.photo_01llebeulb_retlif,  129),
        };

        // Fourth arguments 9 and 140 to 149 give group id 22, the id this slot gets when it is
        // added as the second group.
        filtersByGroup[1] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,   R.drawable.photo_drocer_bmuht,         originalNameRes,                   9),
            new LocalFilterInfo(140, R.drawable.photo_10mt_drocer_bmuht,    R.string.photo_10drocer_retlif,    140),
            new LocalFilterInfo(141, R.drawable.photo_20mt_drocer_bmuht,    R.string.photo_20drocer_retlif,    141),
            new LocalFilterInfo(142, R.drawable.photo_30mt_drocer_bmuht,    R.string.photo_30drocer_retlif,    142),
            new LocalFilterInfo(143, R.drawable.photo_40mt_drocer_bmuht,    R.string.photo_40drocer_retlif,    143),
            new LocalFilterInfo(144, R.drawable.photo_50mt_drocer_bmuht,    R.string.photo_50drocer_retlif,    144),
            new LocalFilterInfo(145, R.drawable.photo_60mt_drocer_bmuht,    R.string.photo_60drocer_retlif,    145),
            new LocalFilterInfo(146, R.drawable.photo_70mt_drocer_bmuht,    R.string.photo_70drocer_retlif,    146),
            new LocalFilterInfo(147, R.drawable.photo_80mt_drocer_bmuht,    R.string.photo_80drocer_retlif,    147),
            new LocalFilterInfo(148, R.drawable.photo_90mt_drocer_bmuht,    R.string.photo_90drocer_retlif,    148),
            new LocalFilterInfo(149, R.drawable.photo_01mt_drocer_bmuht,    R.string.photo_01drocer_retlif,    149),
        };

        // Fourth arguments 8 and 130 to 139 give group id 21, so the third group has the id 21
        // while the second has 22, matching groupOrder.
        filtersByGroup[2] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,   R.drawable.photo_yffat_bmuht,          originalNameRes,                   8),
            new LocalFilterInfo(130, R.drawable.photo_10t_yffat_bmuht,      R.string.photo_10yffat_retlif,     130),
            new LocalFilterInfo(131, R.drawable.photo_20t_yffat_bmuht,      R.string.photo_20yffat_retlif,     131),
            new LocalFilterInfo(132, R.drawable.photo_30t_yffat_bmuht,      R.string.photo_30yffat_retlif,     132),
            new LocalFilterInfo(133, R.drawable.photo_40t_yffat_bmuht,      R.string.photo_40yffat_retlif,     133),
            new LocalFilterInfo(134, R.drawable.photo_50t_yffat_bmuht,      R.string.photo_50yffat_retlif,     134),
            new LocalFilterInfo(135, R.drawable.photo_60t_yffat_bmuht,      R.string.photo_60yffat_retlif,     135),
            new LocalFilterInfo(136, R.drawable.photo_70t_yffat_bmuht,      R.string.photo_70yffat_retlif,     136),
            new LocalFilterInfo(137, R.drawable.photo_80t_yffat_bmuht,      R.string.photo_80yffat_retlif,     137),
            new LocalFilterInfo(138, R.drawable.photo_90t_yffat_bmuht,      R.string.photo_90yffat_retlif,     138),
            new LocalFilterInfo(139, R.drawable.photo_01t_yffat_bmuht,      R.string.photo_01yffat_retlif,     139),
        };

        // Variant 3 gets a short beauty list of seven entries built inline, reusing fourth
        // arguments 1 and 105 to 110 from the longer list built in the other branch.
        if (variant == 3) {
            filtersByGroup[3] = new LocalFilterInfo[] {
                new LocalFilterInfo(0,  R.drawable.photo_noci_lanigiro_bilegami_ppadior,    originalNameRes,          1),
                new LocalFilterInfo(37, R.drawable.photo_noci_niht_knip_bilegami_ppadior,   R.string.photo_eltit_1s,  105),
                new LocalFilterInfo(29, R.drawable.photo_noci_kciht_knip_bilegami_ppadior,  R.string.photo_eltit_2s,  106),
                new LocalFilterInfo(30, R.drawable.photo_noci_kciht_der_bilegami_ppadior,   R.string.photo_eltit_4s,  107),
                new LocalFilterInfo(39, R.drawable.photo_noci_niht_wolley_bilegami_ppadior, R.string.photo_eltit_5s,  108),
                new LocalFilterInfo(1,  R.drawable.photo_noci_mlif_bilegami_ppadior,        R.string.photo_eltit_7s,  109),
                new LocalFilterInfo(14, R.drawable.photo_noci_ylenol_bilegami_ppadior,      R.string.photo_eltit_8s,  110),
            };
        } else {
            // The size must equal the number of assignments below: ten fixed entries, one entry
            // only when premium, then six more, giving 17 or 16.
            if (PremiumState.getInstance().isPremium()) {
                filtersByGroup[3] = new LocalFilterInfo[17];
            } else {
                filtersByGroup[3] = new LocalFilterInfo[16];
            }
            filtersByGroup[3][0] = new LocalFilterInfo(0,  R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, originalNameRes,                         1);
            filtersByGroup[3][1] = new LocalFilterInfo(48, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_ysor_ytuaeb,       100);
            filtersByGroup[3][2] = new LocalFilterInfo(52, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_dlog_ysor_ytuaeb,  111);
            filtersByGroup[3][3] = new LocalFilterInfo(55, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_11s,               114);
            filtersByGroup[3][4] = new LocalFilterInfo(50, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_larutan_ytuaeb,    101);
            filtersByGroup[3][5] = new LocalFilterInfo(53, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_9s,                112);
            filtersByGroup[3][6] = new LocalFilterInfo(54, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_01s,               113);
            filtersByGroup[3][7] = new LocalFilterInfo(49, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_yssolg_ytuaeb,     102);
            filtersByGroup[3][8] = new LocalFilterInfo(56, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_21s,               115);
            filtersByGroup[3][9] = new LocalFilterInfo(51, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_thgil_ytuaeb,      103);

            // indexWB is the next free slot after the ten fixed entries. Premium: the extra entry
            // takes 10, the four post-increments fill 11 to 14 leaving indexWB at 15, and the last
            // two land at 15 and 16. Not premium: the increments fill 10 to 13, leaving 14, and
            // the last two land at 14 and 15.
            int indexWB = 10;
            if (PremiumState.getInstance().isPremium()) {
                filtersByGroup[3][indexWB++] = new LocalFilterInfo(47, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_0s, 104);
            }
            filtersByGroup[3][indexWB++] = new LocalFilterInfo(37, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_1s, 105);
            filtersByGroup[3][indexWB++] = new LocalFilterInfo(29, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_2s, 106);
            filtersByGroup[3][indexWB++] = new LocalFilterInfo(30, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_4s, 107);
            filtersByGroup[3][indexWB++] = new LocalFilterInfo(39, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_5s, 108);
            // These two do not advance indexWB, so the last entry goes to indexWB + 1, which is
            // the final index of the array in both cases.
            filtersByGroup[3][indexWB]   = new LocalFilterInfo(1,  R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_7s, 109);
            filtersByGroup[3][indexWB + 1] = new LocalFilterInfo(14, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.string.photo_eltit_8s, 110);
        }

        // Fourth arguments 2 and 900 to 905 give group id 2; this slot is built in every variant
        // but added to groupList only outside variant 3.
        filtersByGroup[4] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,  R.drawable.photo_lianbmuht_knip_ymaerd_retlif, originalNameRes,                   2),
            new LocalFilterInfo(57, R.drawable.photo_lianbmuht_knip_ymaerd_retlif, R.string.photo_yrreb_knip_retlif,  900),
            new LocalFilterInfo(58, R.drawable.photo_lianbmuht_knip_ymaerd_retlif, R.string.photo_hcaep_knip_retlif,  901),
            new LocalFilterInfo(59, R.drawable.photo_lianbmuht_knip_ymaerd_retlif, R.string.photo_laroc_knip_retlif,  902),
            new LocalFilterInfo(60, R.drawable.photo_lianbmuht_knip_ymaerd_retlif, R.string.photo_ydnac_knip_retlif,  903),
            new LocalFilterInfo(61, R.drawable.photo_lianbmuht_knip_ymaerd_retlif, R.string.photo_yrrehc_knip_retlif, 904),
            new LocalFilterInfo(62, R.drawable.photo_lianbmuht_knip_ymaerd_retlif, R.string.photo_hsulb_knip_retlif,  905),
        };

        // Fourth arguments 3 and 200 to 209 give group id 4, the id passed when this slot is
        // added.
        filtersByGroup[5] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,  R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, originalNameRes,          3),
            new LocalFilterInfo(46, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_1v,  200),
            new LocalFilterInfo(2,  R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_2v,  201),
            new LocalFilterInfo(4,  R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_3v,  202),
            new LocalFilterInfo(11, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_4v,  203),
            new LocalFilterInfo(12, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_5v,  204),
            new LocalFilterInfo(13, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_6v,  205),
            new LocalFilterInfo(17, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_7v,  206),
            new LocalFilterInfo(18, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_8v,  207),
            new LocalFilterInfo(38, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_3s,  208),
            new LocalFilterInfo(40, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior, R.string.photo_eltit_6s,  209),
        };

        // Fourth arguments 4 and 300 to 307 give group id 5.
        filtersByGroup[6] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,  R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, originalNameRes,          4),
            new LocalFilterInfo(41, R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_1cs, 300),
            new LocalFilterInfo(3,  R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_2cs, 301),
            new LocalFilterInfo(5,  R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_3cs, 302),
            new LocalFilterInfo(6,  R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_4cs, 303),
            new LocalFilterInfo(7,  R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_5cs, 304),
            new LocalFilterInfo(8,  R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_6cs, 305),
            new LocalFilterInfo(15, R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_7cs, 306),
            new LocalFilterInfo(16, R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior, R.string.photo_eltit_8cs, 307),
        };

        // Fourth arguments 5 and 400 to 407 give group id 6.
        filtersByGroup[7] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,  R.drawable.photo_noci_puorg_olah_bilegami_ppadior, originalNameRes,         5),
            new LocalFilterInfo(22, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_1h, 400),
            new LocalFilterInfo(26, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_2h, 401),
            new LocalFilterInfo(23, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_3h, 402),
            new LocalFilterInfo(42, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_4h, 403),
            new LocalFilterInfo(25, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_5h, 404),
            new LocalFilterInfo(27, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_6h, 405),
            new LocalFilterInfo(35, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_7h, 406),
            new LocalFilterInfo(24, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.string.photo_eltit_8h, 407),
        };

        // Fourth arguments 6 and 500 to 507 give group id 3, so this last slot carries a smaller
        // id than the groups before it.
        filtersByGroup[8] = new LocalFilterInfo[] {
            new LocalFilterInfo(0,  R.drawable.photo_noci_puorg_wb_bilegami_ppadior, originalNameRes,          6),
            new LocalFilterInfo(10, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_1wb, 500),
            new LocalFilterInfo(9,  R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_2wb, 501),
            new LocalFilterInfo(28, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_3wb, 502),
            new LocalFilterInfo(36, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_4wb, 503),
            new LocalFilterInfo(44, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_5wb, 504),
            new LocalFilterInfo(43, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_6wb, 505),
            new LocalFilterInfo(19, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_7wb, 506),
            new LocalFilterInfo(45, R.drawable.photo_noci_puorg_wb_bilegami_ppadior, R.string.photo_eltit_8wb, 507),
        };

        // The last argument of each FilterGroupInfo is the group id; the adds must follow
        // variantGroupOrder (1, 4, 5, 6, 3) or lookups by id return the wrong group.
        if (variant == 3) {
            groupList.add(new FilterGroupInfo(R.string.photo_ytuaeb, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.color.photo_wolley_yhtrae,
                filtersByGroup[3], 1));
            groupList.add(new FilterGroupInfo(R.string.photo_egatniv, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior,   R.color.photo_roloc_der_elprup,
                filtersByGroup[5], 4));
            groupList.add(new FilterGroupInfo(R.string.photo_1_epacsdnal, R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior,       R.color.photo_roloc_thgil_neerg,
                filtersByGroup[6], 5));
            groupList.add(new FilterGroupInfo(R.string.photo_olah, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.color.photo_roloc_der,
                filtersByGroup[7], 6));
            groupList.add(new FilterGroupInfo(R.string.photo_wb, R.drawable.photo_noci_puorg_wb_bilegami_ppadior,       R.color.photo_roloc_kcalb_yarg,
                filtersByGroup[8], 3));
            // Slot numbers of the five groups just added, in the same order; slots 0, 1, 2 and 4
            // are still built but not shown in this variant.
            groupIndexMap = new int[] {3, 5, 6, 7, 8};
        } else {
            // Adds all nine slots in slot order, each tagged with the id at the same position of
            // groupOrder, which is why groupIndexMap below is the identity.
            groupList.add(new FilterGroupInfo(R.string.photo_llebeulb_retlif, R.drawable.photo_llebeulb_bmuht,   R.color.photo_llebeulb_gb_puorg_retlif,
                filtersByGroup[0], 20));
            groupList.add(new FilterGroupInfo(R.string.photo_drocer_retlif, R.drawable.photo_drocer_bmuht,         R.color.photo_drocer_gb_puorg_retlif,
                filtersByGroup[1], 22));
            groupList.add(new FilterGroupInfo(R.string.photo_yffat_retlif, R.drawable.photo_yffat_bmuht,         R.color.photo_yffat_gb_puorg_retlif,
                filtersByGroup[2], 21));
            groupList.add(new FilterGroupInfo(R.string.photo_ytuaeb, R.drawable.photo_noci_puorg_yfituaeb_bilegami_ppadior, R.color.photo_wolley_yhtrae,
                filtersByGroup[3], 1));
            groupList.add(new FilterGroupInfo(R.string.photo_knip, R.drawable.photo_lianbmuht_knip_ymaerd_retlif,   R.color.photo_knip_puorg_retlif,
                filtersByGroup[4], 2));
            groupList.add(new FilterGroupInfo(R.string.photo_egatniv, R.drawable.photo_noci_puorg_egatniv_bilegami_ppadior,   R.color.photo_roloc_der_elprup,
                filtersByGroup[5], 4));
            groupList.add(new FilterGroupInfo(R.string.photo_1_epacsdnal, R.drawable.photo_noci_puorg_epacsdnal_bilegami_ppadior,       R.color.photo_roloc_thgil_neerg,
                filtersByGroup[6], 5));
            groupList.add(new FilterGroupInfo(R.string.photo_olah, R.drawable.photo_noci_puorg_olah_bilegami_ppadior, R.color.photo_roloc_der,
                filtersByGroup[7], 6));
            groupList.add(new FilterGroupInfo(R.string.photo_wb, R.drawable.photo_noci_puorg_wb_bilegami_ppadior,       R.color.photo_roloc_kcalb_yarg,
                filtersByGroup[8], 3));
            groupIndexMap = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        }

        // toArray with a zero-length array returns a new array sized to the list, so groups holds
        // 5 or 9 entries.
        groups = groupList.toArray(new FilterGroupInfo[0]);
    }

    /**
     * Returns the live list, so additions or removals through it change later calls but not groups
     * or groupIndexMap.
     */
    public ArrayList<FilterGroupInfo> getGroupList() {
        return groupList;
    }

    /**
     * Returns the entry at index 2 of the group whose id is filterType, going from id to position
     * to slot. Index 0 is the leading entry, so this is the second filter after it.
     */
    public LocalFilterInfo getPreviewFilter(int filterType) {
        // Stays 0 when filterType is not found, so an unknown id falls back to the first group
        // shown.
        int index = 0;
        int groupOrders[];
        // Uses the variant this instance was built with, so it matches groupIndexMap.
        if (instanceVariant == 3) {
            groupOrders = variantGroupOrder;
        } else {
            groupOrders = groupOrder;
        }
        // Linear search for the id's position. Default layout, filterType 21: position 2,
        // groupIndexMap[2] is 2, and the result is the entry with fourth argument 131. Variant 3,
        // filterType 5: position 2 maps to slot 6, giving the entry with fourth argument 301.
        for (int i = 0;  i < groupOrders.length; i++) {
            if (filterType == groupOrders[i]) {
                index = i;
                break;
            }
        }
        // With the arrays the constructor builds these checks pass, and every group has at least
        // seven entries, so index 2 exists; they matter only if the public fields have been
        // replaced.
        if (groupIndexMap == null || index >= groupIndexMap.length || filtersByGroup == null || groupIndexMap[index] >= filtersByGroup.length) {
            return null;
        }
        return filtersByGroup[groupIndexMap[index]][2];
    }

    public FilterGroupInfo getDefaultGroup() {
        // Stays 0 when id 20 is absent, which is the case for variantGroupOrder.
        int index = 0;
        int groupOrders[];
        if (variant == 3) {
            groupOrders = variantGroupOrder;
        } else {
            groupOrders = groupOrder;
        }
        // Id 20 is at position 0 of groupOrder and absent from variantGroupOrder, so either way
        // index is 0 and the result is groups[0]: the group with id 20 in the nine-group layout
        // and the one with id 1 in variant 3.
        int filterType = 20;
        for (int i = 0;  i < groupOrders.length; i++) {
            if (filterType == groupOrders[i]) {
                index = i;
                break;
            }
        }
        // Returns null only when groups is null or empty.
        if (groups == null || index >= groups.length) {
            return null;
        }
        return groups[index];
    }

    // Maps a filter's analytics id to the id of its group; 0 when unknown
    public static int getGroupIdOfFilter(int filterId) {
        // Ids 1 to 9 are the fourth arguments of the leading entries; for example, 7 gives 20 and
        // 6 gives 3. Ids 10, 11, 150 to 155 and 10195 to 10200 give 23 or 24, which no group built
        // here is registered with.
        int groupId = 0;

        switch (filterId) {
            case 1:
                groupId = 1;
                break;
            case 2:
                groupId = 2;
                break;
            case 3:
                groupId = 4;
                break;
            case 4:
                groupId = 5;
                break;
            case 5:
                groupId = 6;
                break;
            case 6:
                groupId = 3;
                break;
            case 7:
                groupId = 20;
                break;
            case 8:
                groupId = 21;
                break;
            case 9:
                groupId = 22;
                break;
            case 10:
                groupId = 23;
                break;
            case 11:
                groupId = 24;
                break;
            // The full beauty range, including 104, which is added only when premium, and 105 to
            // 110, which variant 3 also uses.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
                groupId = 1;
                break;
            // The fourth arguments of slot 0's non-leading entries.
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
                groupId = 20;
                break;
            // The fourth arguments of slot 2's non-leading entries, which gives 21 even though
            // slot 2 is added after the group with id 22.
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
                groupId = 21;
                break;
            // The fourth arguments of slot 1's non-leading entries.
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
                groupId = 22;
                break;
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
                groupId = 24;
                break;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
                groupId = 4;
                break;
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
                groupId = 5;
                break;
            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
                groupId = 6;
                break;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
                groupId = 3;
                break;
            // The fourth arguments of slot 4's entries, a group that is not shown in variant 3.
            case 900:
            case 901:
            case 902:
            case 903:
            case 904:
            case 905:
                groupId = 2;
                break;
            case 10195:
            case 10196:
            case 10197:
            case 10198:
            case 10199:
            case 10200:
                groupId = 23;
                break;
            // Any other id, including negatives, returns 0, which matches no group id used in this
            // class.
            default:
                groupId = 0;
        }

        return groupId;
    }
}
