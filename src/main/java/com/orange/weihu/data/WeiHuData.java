package com.orange.weihu.data;

import android.text.TextUtils;

import com.orange.weihu.util.StringUtil;

/**
 * weiHu 微话中最基本的封装对象
 */

public abstract class WeiHuData implements Comparable<WeiHuData>{

	public String fullSpellName;

    /**
     * Empty names sort last and compare equal to each other, and names starting with a letter sort
     * before those starting with any other character. Otherwise the order follows the lowercase
     * first character, and ties fall back to a case-sensitive full compare.
     */
    @Override
    public int compareTo(WeiHuData another) {
        if (TextUtils.isEmpty(fullSpellName)) {
            return another != null && TextUtils.isEmpty(another.fullSpellName) ? 0 : 1;
        }

        if (another == null || TextUtils.isEmpty(another.fullSpellName)) {
            return -1;
        }

        char selfFirstChar = fullSpellName.toLowerCase().charAt(0);
        char otherFirstChar = another.fullSpellName.toLowerCase().charAt(0);

        if (StringUtil.isAlpha(selfFirstChar) && !StringUtil.isAlpha(otherFirstChar)) {
            return -1;
        }

        if (!StringUtil.isAlpha(selfFirstChar) && StringUtil.isAlpha(otherFirstChar)) {
            return 1;
        }

        if (selfFirstChar == otherFirstChar){
            return fullSpellName.compareTo(another.fullSpellName);
        }

        return selfFirstChar <= otherFirstChar ? -1 : 1;
    }
}
