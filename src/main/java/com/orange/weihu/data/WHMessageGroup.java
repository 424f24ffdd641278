/*
 * Holds one conversation summary for the message list: the friend's profile fields plus the latest
 * message, its time and the read counts. setScreenName keeps fullSpellName in step with the name,
 * so names should be set only through it.
 */
package com.orange.weihu.data;

import com.orange.weihu.util.StringUtil;

/**
 * 用于表示分组后的信息
 */
public class WHMessageGroup {
    public long uid = -1;

    private String screen_name;
    private String fullSpellName;
    public String profile_image_url;
    public int state;
    public boolean verified;

    public long time = -1;

    /** 用于 "最新信息的摘要" */
    public String message;

    public int unReadCount = 0;

    public int totalCount = 0;

    public void setScreenName(String screen_name) {
        this.screen_name = screen_name;
        this.fullSpellName = StringUtil.getFullSpellOfString(screen_name);
    }

    public String getFullSpellName() {
        return fullSpellName;
    }

    public String getScreenName() {
        return screen_name;
    }

}
