/*
 * Flat record of one member profile, with every field public so it can be filled and read
 * directly. Almost every value is a string, including counts, sizes, flags and dates. tags and
 * dream are string lists, and activity_tag is an ActivityTag object.
 */
package jp.alvenor.bijinpass.api.data;

import java.util.List;

import jp.alvenor.bijinpass.view.ActivityTag;

/**
 * プロフィールAPIのレスポンス（フィールド名はJSONのキー）
 */
public class Profile {

    // 基本情報
    public String hash;
    public String status;
    public String bijin_pass_level;
    public List<String> tags;
    public String nickname_ja;
    public String lastname_ja;
    public String firstname_ja;
    public String lastname_en;
    public String firstname_en;
    public String gender;
    public String birthday;
    public String home_village;

    // 画像
    public String image1;
    public String image2;
    public String image3;
    public String image4;

    // 応援数
    public String daily_cheer_count;
    /**
     * Cheer counts arrive as strings, so they must be parsed before any arithmetic.
     */
    public String monthly_cheer_count;

    // SNS
    public String facebook_id;
    /**
     * Access tokens and the secret for linked accounts are carried in this object as plain
     * strings.
     */
    public String facebook_access_token;
    public String twitter_id;
    public String twitter_accesss_token;
    public String twitter_accesss_secret;
    public String instagram_id;
    /**
     * post_facebook and post_twitter are flags stored as strings, not booleans.
     */
    public String post_facebook;
    public String post_twitter;

    // 保護者
    public String p_firstname_ja;
    public String p_address;
    public String p_tel;
    public String p_mailaddress;

    // 住所・連絡先
    public String zipcode;
    public String prefecture;
    public String city;
    public String address1;
    public String address2;
    public String tel;
    public String birthplace;
    public String along;
    public String nearest_station;

    // 職業・学校
    public String occupation;
    public String occupation_detail;
    /**
     * Field names double as JSON keys, so renaming marriged or the accesss fields changes which
     * keys are read and written.
     */
    public String marriged;
    public String child;
    public String school;
    public String faculty;
    public String department;
    public String status_school;
    public String school_year;

    // サイズ
    public String height;
    public String weight;
    public String bust;
    public String waist;
    public String hip;
    public String shoe_size;

    // 活動
    public String activity;
    public String blog;
    public String line_id;
    public String media_url1;
    public String media_url2;
    public String media_url3;
    public String tag_youtube;
    public String ability;
    public String enthusiast;
    public String capacity1;
    public String capacity2;
    public String capacity3;
    /**
     * dream is a list of values, while dream_detail is free text.
     */
    public List<String> dream;
    public String dream_detail;
    /**
     * This is the only nested object in the profile; its shape is set by ActivityTag.
     */
    public ActivityTag activity_tag;
    public String self_pr;
    /**
     * This flag is kept as a string.
     */
    public String is_production_model;
    public String production_detail;

    // キャリア
    public String job_change;
    public String study_abroad;
    public String study_abroad_detail;
    public String club;
    /**
     * nativeLanguage is the one camelCase name among the snake_case keys.
     */
    public String nativeLanguage;
    public String languages;
    public String job_history;
    public String work_pr;
    public String career_plan;
    public String type_of_industry;
    public String type_of_occupation;
    public String employee_number;
    public String work_location;
    /**
     * Income is kept as a string, like the other numbers in the profile.
     */
    public String yearly_income;
}
