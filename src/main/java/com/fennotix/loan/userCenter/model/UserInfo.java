/*
 * Process-wide static user profile read by the presenters; headImgUrl starts as AppConfig.primary
 * and both ints start at 0.
 */
package com.fennotix.loan.userCenter.model;

import com.fennotix.loan.AppConfig;

public class UserInfo {

    public static String nickName;
    public static String account;
    public static String headImgUrl = AppConfig.primary;

    public static int userType = 0;
    public static int userLevel = 0;
}
