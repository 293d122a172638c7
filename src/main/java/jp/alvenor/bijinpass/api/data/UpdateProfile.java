/*
 * Request body for the profile update API, mapped by Gson. @SerializedName gives a camelCase field
 * its snake_case key, and a field without it goes out under its Java name. Every value is a String
 * or a list of strings, so numbers, flags and choices travel as text. Fields start null, so a
 * caller fills in only the ones it changes.
 */
package jp.alvenor.bijinpass.api.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * プロフィール更新APIで送る内容。null のフィールドは送られない。
 * Each field that Profile also has is sent under the key Profile reads, so the server merges it
 * into the same item.
 */
public class UpdateProfile {

    // 基本情報
    @SerializedName("lastname_ja")
    public String lastnameJa;
    @SerializedName("firstname_ja")
    public String firstnameJa;
    @SerializedName("lastname_en")
    public String lastnameEn;
    @SerializedName("firstname_en")
    public String firstnameEn;
    /**
     * These carry no annotation, so their keys are the field names gender and birthday themselves.
     */
    public String gender;
    public String birthday;

    // 画像
    public String image1;
    public String image2;
    public String image3;
    public String image4;

    // SNS
    @SerializedName("facebook_id")
    public String facebookId;
    /**
     * Access tokens and secrets go out as plain strings in this same body.
     */
    @SerializedName("facebook_access_token")
    public String facebookAccessToken;
    @SerializedName("social_facebook")
    public String socialFacebook;
    @SerializedName("twitter_id")
    public String twitterId;
    @SerializedName("twitter_accesss_token")
    public String twitterAccesssToken;
    @SerializedName("twitter_accesss_secret")
    public String twitterAccesssSecret;
    @SerializedName("social_twitter")
    public String socialTwitter;
    @SerializedName("instagram_id")
    public String instagramId;
    @SerializedName("instagram_access_token")
    public String instagramAccessToken;
    @SerializedName("post_facebook")
    public String postFacebook;
    @SerializedName("post_twitter")
    public String postTwitter;

    // 保護者
    @SerializedName("p_firstname_ja")
    public String pFirstNameJa;
    @SerializedName("p_address")
    public String pAddress;
    @SerializedName("p_tel")
    public String pTel;
    @SerializedName("p_mailaddress")
    public String pMailAddress;

    // 住所・連絡先
    public String zipcode;
    public String prefecture;
    public String city;
    public String address1;
    public String address2;
    public String tel;
    public String birthplace;
    public String along;
    @SerializedName("nearest_station")
    public String nearestStation;

    // 職業・学校
    public String occupation;
    @SerializedName("occupation_detail")
    public String occupationDetail;
    public String marriged;
    public String child;
    public String school;
    public String faculty;
    public String department;
    @SerializedName("status_school")
    public String statusSchool;
    @SerializedName("school_year")
    public String schoolYear;

    // サイズ
    public String height;
    public String weight;
    public String bust;
    public String waist;
    public String hip;
    @SerializedName("shoe_size")
    public String shoeSize;

    // 活動
    public String activity;
    public String blog;
    @SerializedName("line_id")
    public String lineId;
    @SerializedName("media_url1")
    public String mediaUrl1;
    @SerializedName("media_url2")
    public String mediaUrl2;
    @SerializedName("media_url3")
    public String mediaUrl3;
    @SerializedName("tag_youtube")
    public String tagYoutube;
    public String ability;
    public String enthusiast;
    public String capacity1;
    public String capacity2;
    public String capacity3;
    /**
     * A list goes out as a JSON array. An empty list is sent as [], while null is left out of the
     * body, so only null leaves the field alone.
     */
    public List<String> dream;
    @SerializedName("dream_detail")
    public String dreamDetail;
    @SerializedName("activity_tag")
    public List<String> activityTag;
    @SerializedName("self_pr")
    public String selfPr;
    /**
     * This is a String, not a boolean, like every other flag here.
     */
    @SerializedName("is_production_model")
    public String isProductionModel;
    @SerializedName("production_detail")
    public String productionDetail;

    // キャリア
    @SerializedName("job_change")
    public String jobChange;
    @SerializedName("study_abroad")
    public String studyAbroad;
    @SerializedName("study_abroad_detail")
    public String studyAbroadDetail;
    public String club;
    /**
     * There is no annotation here, so the key is nativeLanguage as written, unlike the snake_case
     * keys around it.
     */
    public String nativeLanguage;
    public String languages;
    @SerializedName("job_history")
    public String jobHistory;
    @SerializedName("work_pr")
    public String workPr;
    @SerializedName("career_plan")
    public String careerPlan;
    @SerializedName("type_of_industry")
    public String typeOfIndustry;
    @SerializedName("type_of_occupation")
    public String typeOfOccupation;
    /**
     * Codes such as "any" or "over_1000" are sent here, not the label shown to the user.
     */
    @SerializedName("employee_number")
    public String employeeNumber;
    @SerializedName("work_location")
    public String workLocation;
    /**
     * Free text, sent exactly as typed, for example "400万円".
     */
    @SerializedName("yearly_income")
    public String yearlyIncome;
}
