/*
 * Carries what the main screen hands to the review screen: the report and topic models plus a
 * snapshot of the user's profile and location, read from the calling activity at construction.
 * After that, values change only through the setters. Being Serializable, it can be written out
 * only if the models and tag list it holds serialize too.
 */
package jp.alvenor.bijinpass.utils;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.api.data.TopicModels;
import jp.alvenor.bijinpass.view.TopActivity;

/**
 * メイン画面とレビュー画面の受け渡し用クラス
 */
public class ReportEditData implements Serializable {
	/**
	 * Fixed at 1 so a serialized copy still loads after the class is recompiled; Java rejects a
	 * stream whose version number differs from the class.
	 */
	private static final long serialVersionUID = 1L;

	//ニックネーム
    private String nicknameJa;

    //都道府県
    private String area;

    //すべてのパラメータは、ここに格納
    private ReportModels reportModels;
    
    /* Model格納 */
    private TopicModels topicModels;
    
    /* facebook,twitter投稿時に利用(APIに渡す) */
    //facebook_id
    private String facebookId;

    // facebook_access_token
    private String facebookToken;

    // twitter_accesss_token
    private String twitterToken;

    //twitter_accesss_secret
    private String twitterSecret;

    //Facebook投稿可否
    private String facebookEnable;

    //Twitter投稿可否
    private String twitterEnable;
    
    // ハッシュ値
    private String userHash;

    // 地域コード
    private String division;

    /* profileから利用 */
    //タグリスト
    private List<String> profileTags = new ArrayList<String>();

    // コンストラクタ
    public ReportEditData(Activity activity, ReportModels reportModels, TopicModels topicModels){
    	// The cast throws ClassCastException for any activity other than TopActivity, so only that
    	// screen can build this object.
    	TopActivity topActivity = (TopActivity)activity;

    	// getProfile() is called again for each field; a null profile throws NullPointerException
    	// here, before any field is filled.
    	this.nicknameJa = topActivity.getProfile().nickname_ja;
        // A Japanese locale takes the location's short label, any other locale takes its name; a
        // null location throws NullPointerException.
        this.area = (LocaleCheck.isJapanLocale()) ? topActivity.getLocation().getLabel_short() : topActivity.getLocation().getName();
        this.reportModels = reportModels;
        this.topicModels = topicModels;
        this.facebookId = topActivity.getProfile().facebook_id;
        this.facebookToken = topActivity.getProfile().facebook_access_token;
        this.twitterToken = topActivity.getProfile().twitter_accesss_token;
        this.twitterSecret = topActivity.getProfile().twitter_accesss_secret;
        this.facebookEnable = topActivity.getProfile().post_facebook;
        this.twitterEnable = topActivity.getProfile().post_twitter;
        // The profile's tag list is stored by reference, replacing the empty list the field
        // started with, so later edits through either side show in both.
        this.profileTags = topActivity.getProfile().tags;
        this.userHash = topActivity.getProfile().hash;
        // Division is read from the same location object as area, so both describe the place as it
        // stood at construction.
        this.division = topActivity.getLocation().getDivision();
    }

    // ゲッター・セッター
    public String getNicknameJa() {
        return nicknameJa;
    }

    public void setNicknameJa(String nicknameJa) {
        this.nicknameJa = nicknameJa;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public ReportModels getReportModels() {
        return reportModels;
    }

    public void setReportModels(ReportModels reportModels) {
        this.reportModels = reportModels;
    }

    public TopicModels getTopicModels(){
    	return topicModels;
    }
    
    public void setTopicModels(TopicModels topicModels){
        this.topicModels = topicModels;
    }
    
    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getTwitterToken() {
        return twitterToken;
    }

    public void setTwitterToken(String twitterToken) {
        this.twitterToken = twitterToken;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public void setTwitterSecret(String twitterSecret) {
        this.twitterSecret = twitterSecret;
    }

    public String getFacebookEnable() {
        return facebookEnable;
    }

    public void setFacebookEnable(String facebookEnable) {
        this.facebookEnable = facebookEnable;
    }

    public String getTwitterEnable() {
        return twitterEnable;
    }

    public void setTwitterEnable(String twitterEnable) {
        this.twitterEnable = twitterEnable;
    }

    public List<String> getProfileTags() {
        return profileTags;
    }

    public void setProfileTags(List<String> profileTags) {
        this.profileTags = profileTags;
    }

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String hash) {
        this.userHash = hash;
    }

    public String getDivision() {
        return division;
    }

    public void setDivision(String division) {
        this.division = division;
    }

}
