/*
 * Plain holder for one activity entry; time defaults to 0 and the strings to null.
 */
package com.fennotix.loan.userCenter.model;

public class ActivityItem {
    public String title = null;
    public long time = 0L;
    public String imageUrl = null;
    public String linkUrl = null;
    public String content = null;
    public String status = null;
}
