/*
 * Models the response of the appconfig request that MainActivity.loadAppConfig posts. The outer
 * object wraps a DataBean under data next to two string fields, and MainActivity treats a null
 * data as a failed load. Every DataBean value is a String, flags and counts included, so callers
 * compare flags against text such as "1" or "0" and parse numbers themselves. The class has only
 * getters and setters. Nothing here validates or defaults a value, so each field is null until it
 * is set.
 */
package com.almevo.film.Bean;

public class AppConfigBean {

    /**
     * Null data makes MainActivity's success callback fall back to its failure path, so nothing
     * below is read in that case.
     */
    private DataBean data;
    private String e;
    private String m;

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Flat holder for one configuration record. MainActivity reads only some of its fields, and it
     * reads each of them as text.
     */
    public static class DataBean {

        private String id;
        private String uid;
        private String config_name;
        /**
         * Passed on as the "imageURL" extra when the share button opens SecondActivity. It is the
         * only image field read there.
         */
        private String ad_image1;
        private String ad_image2;
        private String ad_image3;
        /**
         * Passed on as the "clickURL" extra together with ad_image1.
         */
        private String ad_url1;
        private String ad_url2;
        private String ad_url3;
        private String ad_show;
        private String share_url;
        private String share_open;
        /**
         * Becomes EXTRA_TEXT of the plain-text share intent sent to QQ.
         */
        private String share_content;
        /**
         * Required number of shares before the share button opens SecondActivity. It is parsed
         * only when it is non-empty and all digits, so "3" gives 3, while "3.0" or "-1" is ignored
         * and the previous requirement (initially 0) stays.
         */
        private String share_count;
        /**
         * Message body of the startup alert shown when is_alert is "1".
         */
        private String alert_content;
        /**
         * QQ group number opened with card type 3, both by the join-group button and by the
         * alert's confirm button. It is also passed on as the "GroupQQ" extra. A null or blank
         * value only shows a "not open" toast.
         */
        private String group_qq;
        /**
         * QQ number opened as a personal card (type 2) by the contact button.
         */
        private String cs_qq;
        /**
         * Only the exact string "1" shows the startup alert. Any other value, null included, skips
         * it.
         */
        private String is_alert;
        /**
         * "1" adds a cancel button to the alert. Either way the dialog cannot be dismissed by back
         * or by an outside touch.
         */
        private String is_alert_cancel;
        private String is_group;
        private String ctime;
        private String utime;
        private String status;
        private String isDefault;
        private String type;
        /**
         * The exact string "0" sends the user straight to SecondActivity without revealing the
         * buttons. Null or any other value shows the normal screen.
         */
        private String control_open;
        /**
         * Passed on as the "WebURL" extra to SecondActivity.
         */
        private String home_url;
        /**
         * Passed on as the "Notice" extra to SecondActivity.
         */
        private String notice;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getConfig_name() {
            return config_name;
        }

        public void setConfig_name(String config_name) {
            this.config_name = config_name;
        }

        public String getAd_image1() {
            return ad_image1;
        }

        public void setAd_image1(String ad_image1) {
            this.ad_image1 = ad_image1;
        }

        public String getAd_image2() {
            return ad_image2;
        }

        public void setAd_image2(String ad_image2) {
            this.ad_image2 = ad_image2;
        }

        public String getAd_image3() {
            return ad_image3;
        }

        public void setAd_image3(String ad_image3) {
            this.ad_image3 = ad_image3;
        }

        public String getAd_url1() {
            return ad_url1;
        }

        public void setAd_url1(String ad_url1) {
            this.ad_url1 = ad_url1;
        }

        public String getAd_url2() {
            return ad_url2;
        }

        public void setAd_url2(String ad_url2) {
            this.ad_url2 = ad_url2;
        }

        public String getAd_url3() {
            return ad_url3;
        }

        public void setAd_url3(String ad_url3) {
            this.ad_url3 = ad_url3;
        }

        public String getAd_show() {
            return ad_show;
        }

        public void setAd_show(String ad_show) {
            this.ad_show = ad_show;
        }

        public String getShare_url() {
            return share_url;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }

        public String getShare_open() {
            return share_open;
        }

        public void setShare_open(String share_open) {
            this.share_open = share_open;
        }

        public String getShare_content() {
            return share_content;
        }

        public void setShare_content(String share_content) {
            this.share_content = share_content;
        }

        public String getShare_count() {
            return share_count;
        }

        public void setShare_count(String share_count) {
            this.share_count = share_count;
        }

        public String getAlert_content() {
            return alert_content;
        }

        public void setAlert_content(String alert_content) {
            this.alert_content = alert_content;
        }

        public String getGroup_qq() {
            return group_qq;
        }

        public void setGroup_qq(String group_qq) {
            this.group_qq = group_qq;
        }

        public String getCs_qq() {
            return cs_qq;
        }

        public void setCs_qq(String cs_qq) {
            this.cs_qq = cs_qq;
        }

        public String getIs_alert() {
            return is_alert;
        }

        public void setIs_alert(String is_alert) {
            this.is_alert = is_alert;
        }

        public String getIs_alert_cancel() {
            return is_alert_cancel;
        }

        public void setIs_alert_cancel(String is_alert_cancel) {
            this.is_alert_cancel = is_alert_cancel;
        }

        public String getIs_group() {
            return is_group;
        }

        public void setIs_group(String is_group) {
            this.is_group = is_group;
        }

        public String getCtime() {
            return ctime;
        }

        public void setCtime(String ctime) {
            this.ctime = ctime;
        }

        public String getUtime() {
            return utime;
        }

        public void setUtime(String utime) {
            this.utime = utime;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getIsDefault() {
            return isDefault;
        }

        public void setIsDefault(String isDefault) {
            this.isDefault = isDefault;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getControl_open() {
            return control_open;
        }

        public void setControl_open(String control_open) {
            this.control_open = control_open;
        }

        public String getHome_url() {
            return home_url;
        }

        public void setHome_url(String home_url) {
            this.home_url = home_url;
        }

        public String getNotice() {
            return notice;
        }

        public void setNotice(String notice) {
            this.notice = notice;
        }
    }
}
