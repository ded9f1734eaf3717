/*
 * Records one card interaction as byte codes and renders them in toString as an ampersand-joined
 * key=value string. Three static helpers build an event from a feature detail item and its
 * zero-based list position. Each fixes the position code (2, 3 or 5) and operation 1, turns the
 * list position into a one-based card_position, and hands the event to flush.
 */
package com.bravonex.baselib.stat.event;

import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.sns.data.response.indexfeature.HotFeatureDetailData;
import com.bravonex.baselib.sns.data.response.indexfeature.IndexPageToolsFeatureDetailData;
import com.bravonex.baselib.sns.data.response.indexfeature.SupportUsFeatureDetailData;

public class CardEvent extends BaseReport {
    private final byte position; //position
    private final byte feature; //feature
    private final long cardId; //card_id
    private final byte operation; //operation
    private final byte isNew; //is_new
    private final byte cardPosition; //卡片显示位置，如1、2、3、4、5
    private final byte netYn; //网络状态，如1-正常，2-断网
    private byte source = 1;
    private byte fullhd = 0;//fullhd
    private short video_record_resolution;//视屏录制分辨率

    public CardEvent(byte position, byte feature, long cardId, byte operation, byte isNew, byte cardPosition, byte netYn) {
        this.position = position;
        this.feature = feature;
        this.cardId = cardId;
        this.operation = operation;
        this.isNew = isNew;
        this.cardPosition = cardPosition;
        this.netYn = netYn;
    }

    public CardEvent(byte position, byte feature, long cardId, byte operation, byte isNew, byte cardPosition, byte netYn, byte source) {
        this.position = position;
        this.feature = feature;
        this.cardId = cardId;
        this.operation = operation;
        this.isNew = isNew;
        this.cardPosition = cardPosition;
        this.netYn = netYn;
        this.source = source;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals; a typical result is
        // "position=2&feature=3&card_id=7&operation=1&is_new=1&card_position=1&net_yn=1&source=1&fullhd=0&video_record_resolution=0".
        return "position=" + position +
                "&feature=" + feature +
                "&card_id=" + cardId +
                "&operation=" + operation +
                "&is_new=" + isNew +
                "&card_position=" + cardPosition +
                "&net_yn=" + netYn +
                "&source=" + source +
                "&fullhd=" + fullhd +
                "&video_record_resolution=" + video_record_resolution;
    }

    public static void reportIndexPageTools(IndexPageToolsFeatureDetailData data, int pos) {
        if (data != null) {
            // A null id is sent as card_id 0; getIsNew and getType are unboxed, so either one
            // being null throws.
            int cardId = data.getId() != null ? data.getId().intValue() : 0;
            // is_new is 1 only when the item is flagged new and no tool of its type has been
            // clicked; otherwise it is 2.
            boolean isNew = data.getIsNew().booleanValue() && (
                    !AppPrefs.getInstance().isHomeToolFeatureClicked(data.getType().intValue())
            );
            // pos + 1 is narrowed to a byte, so positions 0 to 126 give 1 to 127; for example, a
            // type 11 item at pos 0 gives feature 3 and card_position 1.
            CardEvent cardEvent = new CardEvent((byte) 2, toSourceCode(data.getType().intValue()),
                    cardId, (byte) 1, isNew ? (byte) 1 : (byte) 2, (byte) (pos + 1),
                    NetworkUtils.isNetworkAvailable() ? (byte) 1 : (byte) 2);
            cardEvent.flush();
        }
    }

    public static void reportHotFeature(HotFeatureDetailData data, int pos) {
        if (data != null) {
            int cardId = data.getId() != null ? data.getId().intValue() : 0;
            // Hot items send feature 0, is_new 2 and net_yn 0, so neither type nor network state
            // is measured.
            CardEvent cardEvent = new CardEvent((byte) 3, (byte) 0,
                    cardId, (byte) 1, (byte) 2, (byte) (pos + 1),
                    (byte) 0);
            cardEvent.flush();
        }
    }

    public static void reportSupportUs(SupportUsFeatureDetailData data, int pos) {
        if (data != null) {
            int cardId = data.getId() != null ? data.getId().intValue() : 0;
            // This is the same as the hot-feature report except for position code 5.
            CardEvent cardEvent = new CardEvent((byte) 5, (byte) 0,
                    cardId, (byte) 1, (byte) 2, (byte) (pos + 1),
                    (byte) 0);
            cardEvent.flush();
        }
    }

    /**
     * Maps an item type to a feature code, e.g. 11 gives 3 and 7 gives 12; any unlisted type such
     * as 9, 10, 13 or 15 gives 0.
     */
    private static byte toSourceCode(int type) {
        switch(type) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 11:
                return 3;
            case 3:
                return 4;
            case 12:
                return 5;
            case 6:
                return 6;
            case 5:
                return 7;
            case 4:
                return 8;
            case 8:
                return 9;
            case 7:
                return 12;
            case 14:
                return 14;
            case 16:
                return 15;
        }

        return 0;
    }
}
