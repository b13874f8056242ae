/*
 * Lists level badge images by level number: index n holds ic_lv_n for levels 1 to 24, and index 0
 * also holds the level-1 badge. A level can therefore be used directly as the index.
 */
package com.dalvorio.discuss.config;

import com.dalvorio.discuss.R;

public class DataConfig {
    public static final int[] levelImgs = {R.mipmap.ic_lv_1, R.mipmap.ic_lv_1, R.mipmap.ic_lv_2, R.mipmap.ic_lv_3, R.mipmap.ic_lv_4, R.mipmap.ic_lv_5
            , R.mipmap.ic_lv_6, R.mipmap.ic_lv_7, R.mipmap.ic_lv_8, R.mipmap.ic_lv_9, R.mipmap.ic_lv_10, R.mipmap.ic_lv_11
            , R.mipmap.ic_lv_12, R.mipmap.ic_lv_13, R.mipmap.ic_lv_14, R.mipmap.ic_lv_15, R.mipmap.ic_lv_16, R.mipmap.ic_lv_17
            , R.mipmap.ic_lv_18, R.mipmap.ic_lv_19, R.mipmap.ic_lv_20, R.mipmap.ic_lv_21, R.mipmap.ic_lv_22, R.mipmap.ic_lv_23
            , R.mipmap.ic_lv_24};
}
