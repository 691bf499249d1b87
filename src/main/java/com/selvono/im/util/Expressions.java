/*
 * Holds four pages of the emoji keyboard as parallel arrays: expressionImgsN holds the drawable
 * and expressionImgNamesN the text token for the same slot, so index i of one matches index i of
 * the other. Each page has 28 slots, 27 faces followed by the delete key. Page n, counting from 0
 * to 3, covers faces 27n to 27n+26, e.g. page 2 runs from 054 to 080.
 */
package com.selvono.im.util;

import com.selvono.xsimple.dms.formal.R;

/**
 * 聊天表情：四页，每页 27 个表情加最后一格删除键。名称两端各带一个括号字符，
 * 中间是 drawable 名 k_n_d_f000..k_n_d_f107（ExpressionUtil 按此名反射查找图片）。
 */
public class Expressions {

    /**
     * Page 0 drawables, faces 000 to 026, with ic_face_delete in slot 27; order and length must
     * stay equal to expressionImgNames.
     */
    public static int[] expressionImgs = new int[]{
            R.drawable.k_n_d_f000, R.drawable.k_n_d_f001, R.drawable.k_n_d_f002, R.drawable.k_n_d_f003, R.drawable.k_n_d_f004, R.drawable.k_n_d_f005, R.drawable.k_n_d_f006,
            R.drawable.k_n_d_f007, R.drawable.k_n_d_f008, R.drawable.k_n_d_f009, R.drawable.k_n_d_f010, R.drawable.k_n_d_f011, R.drawable.k_n_d_f012, R.drawable.k_n_d_f013,
            R.drawable.k_n_d_f014, R.drawable.k_n_d_f015, R.drawable.k_n_d_f016, R.drawable.k_n_d_f017, R.drawable.k_n_d_f018, R.drawable.k_n_d_f019, R.drawable.k_n_d_f020,
            R.drawable.k_n_d_f021, R.drawable.k_n_d_f022, R.drawable.k_n_d_f023, R.drawable.k_n_d_f024, R.drawable.k_n_d_f025, R.drawable.k_n_d_f026, R.drawable.ic_face_delete};

    /**
     * Tokens for page 0; slot 27 is the literal "[delete]", which names no face drawable.
     */
    public static String[] expressionImgNames = new String[]{
            "[k_n_d_f000]", "[k_n_d_f001]", "[k_n_d_f002]", "[k_n_d_f003]", "[k_n_d_f004]", "[k_n_d_f005]", "[k_n_d_f006]",
            "[k_n_d_f007]", "[k_n_d_f008]", "[k_n_d_f009]", "[k_n_d_f010]", "[k_n_d_f011]", "[k_n_d_f012]", "[k_n_d_f013]",
            "[k_n_d_f014]", "[k_n_d_f015]", "[k_n_d_f016]", "[k_n_d_f017]", "[k_n_d_f018]", "[k_n_d_f019]", "[k_n_d_f020]",
            "[k_n_d_f021]", "[k_n_d_f022]", "[k_n_d_f023]", "[k_n_d_f024]", "[k_n_d_f025]", "[k_n_d_f026]", "[delete]"};

    /**
     * Page 1, faces 027 to 053; the first face number is 27 × 1.
     */
    public static int[] expressionImgs1 = new int[]{
            R.drawable.k_n_d_f027, R.drawable.k_n_d_f028, R.drawable.k_n_d_f029, R.drawable.k_n_d_f030, R.drawable.k_n_d_f031, R.drawable.k_n_d_f032, R.drawable.k_n_d_f033,
            R.drawable.k_n_d_f034, R.drawable.k_n_d_f035, R.drawable.k_n_d_f036, R.drawable.k_n_d_f037, R.drawable.k_n_d_f038, R.drawable.k_n_d_f039, R.drawable.k_n_d_f040,
            R.drawable.k_n_d_f041, R.drawable.k_n_d_f042, R.drawable.k_n_d_f043, R.drawable.k_n_d_f044, R.drawable.k_n_d_f045, R.drawable.k_n_d_f046, R.drawable.k_n_d_f047,
            R.drawable.k_n_d_f048, R.drawable.k_n_d_f049, R.drawable.k_n_d_f050, R.drawable.k_n_d_f051, R.drawable.k_n_d_f052, R.drawable.k_n_d_f053, R.drawable.ic_face_delete};

    /**
     * Tokens for page 1, one per drawable above, in the same order.
     */
    public static String[] expressionImgNames1 = new String[]{
            "[k_n_d_f027]", "[k_n_d_f028]", "[k_n_d_f029]", "[k_n_d_f030]", "[k_n_d_f031]", "[k_n_d_f032]", "[k_n_d_f033]",
            "[k_n_d_f034]", "[k_n_d_f035]", "[k_n_d_f036]", "[k_n_d_f037]", "[k_n_d_f038]", "[k_n_d_f039]", "[k_n_d_f040]",
            "[k_n_d_f041]", "[k_n_d_f042]", "[k_n_d_f043]", "[k_n_d_f044]", "[k_n_d_f045]", "[k_n_d_f046]", "[k_n_d_f047]",
            "[k_n_d_f048]", "[k_n_d_f049]", "[k_n_d_f050]", "[k_n_d_f051]", "[k_n_d_f052]", "[k_n_d_f053]", "[delete]"};

    /**
     * Page 2, faces 054 to 080, starting at 27 × 2 = 54.
     */
    public static int[] expressionImgs2 = new int[]{
            R.drawable.k_n_d_f054, R.drawable.k_n_d_f055, R.drawable.k_n_d_f056, R.drawable.k_n_d_f057, R.drawable.k_n_d_f058, R.drawable.k_n_d_f059, R.drawable.k_n_d_f060,
            R.drawable.k_n_d_f061, R.drawable.k_n_d_f062, R.drawable.k_n_d_f063, R.drawable.k_n_d_f064, R.drawable.k_n_d_f065, R.drawable.k_n_d_f066, R.drawable.k_n_d_f067,
            R.drawable.k_n_d_f068, R.drawable.k_n_d_f069, R.drawable.k_n_d_f070, R.drawable.k_n_d_f071, R.drawable.k_n_d_f072, R.drawable.k_n_d_f073, R.drawable.k_n_d_f074,
            R.drawable.k_n_d_f075, R.drawable.k_n_d_f076, R.drawable.k_n_d_f077, R.drawable.k_n_d_f078, R.drawable.k_n_d_f079, R.drawable.k_n_d_f080, R.drawable.ic_face_delete};

    /**
     * Tokens for page 2; adding or removing a face means shifting both arrays together.
     */
    public static String[] expressionImgNames2 = new String[]{
            "[k_n_d_f054]", "[k_n_d_f055]", "[k_n_d_f056]", "[k_n_d_f057]", "[k_n_d_f058]", "[k_n_d_f059]", "[k_n_d_f060]",
            "[k_n_d_f061]", "[k_n_d_f062]", "[k_n_d_f063]", "[k_n_d_f064]", "[k_n_d_f065]", "[k_n_d_f066]", "[k_n_d_f067]",
            "[k_n_d_f068]", "[k_n_d_f069]", "[k_n_d_f070]", "[k_n_d_f071]", "[k_n_d_f072]", "[k_n_d_f073]", "[k_n_d_f074]",
            "[k_n_d_f075]", "[k_n_d_f076]", "[k_n_d_f077]", "[k_n_d_f078]", "[k_n_d_f079]", "[k_n_d_f080]", "[delete]"};

    /**
     * Last page, faces 081 to 107, which is the highest face number.
     */
    public static int[] expressionImgs3 = new int[]{
            R.drawable.k_n_d_f081, R.drawable.k_n_d_f082, R.drawable.k_n_d_f083, R.drawable.k_n_d_f084, R.drawable.k_n_d_f085, R.drawable.k_n_d_f086, R.drawable.k_n_d_f087,
            R.drawable.k_n_d_f088, R.drawable.k_n_d_f089, R.drawable.k_n_d_f090, R.drawable.k_n_d_f091, R.drawable.k_n_d_f092, R.drawable.k_n_d_f093, R.drawable.k_n_d_f094,
            R.drawable.k_n_d_f095, R.drawable.k_n_d_f096, R.drawable.k_n_d_f097, R.drawable.k_n_d_f098, R.drawable.k_n_d_f099, R.drawable.k_n_d_f100, R.drawable.k_n_d_f101,
            R.drawable.k_n_d_f102, R.drawable.k_n_d_f103, R.drawable.k_n_d_f104, R.drawable.k_n_d_f105, R.drawable.k_n_d_f106, R.drawable.k_n_d_f107, R.drawable.ic_face_delete};

    /**
     * Tokens for page 3; 4 pages × 27 faces = 108 faces in all, numbered 000 to 107.
     */
    public static String[] expressionImgNames3 = new String[]{
            "[k_n_d_f081]", "[k_n_d_f082]", "[k_n_d_f083]", "[k_n_d_f084]", "[k_n_d_f085]", "[k_n_d_f086]", "[k_n_d_f087]",
            "[k_n_d_f088]", "[k_n_d_f089]", "[k_n_d_f090]", "[k_n_d_f091]", "[k_n_d_f092]", "[k_n_d_f093]", "[k_n_d_f094]",
            "[k_n_d_f095]", "[k_n_d_f096]", "[k_n_d_f097]", "[k_n_d_f098]", "[k_n_d_f099]", "[k_n_d_f100]", "[k_n_d_f101]",
            "[k_n_d_f102]", "[k_n_d_f103]", "[k_n_d_f104]", "[k_n_d_f105]", "[k_n_d_f106]", "[k_n_d_f107]", "[delete]"};
}
