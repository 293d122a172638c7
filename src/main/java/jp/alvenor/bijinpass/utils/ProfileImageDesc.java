/*
 * Holds one profile picture: its photo and icon IDs, the raw image bytes, their hash, and a flag
 * that marks a newly fetched photo. The IDs are fixed once built; the bytes, hash and flag can be
 * replaced.
 */
package jp.alvenor.bijinpass.utils;

public class ProfileImageDesc {

    // プロフィール写真ID
    private int photoID;

    // アバターID
    private int iconID;

    // イメージデータ
    private byte[] imageData;

    // イメージのHashコード
    private String imageHash;

    // 更新フラグ(新しく取得した写真の場合に設定)
    private boolean photoNewFlg;

    public ProfileImageDesc(int photoID,int iconID,byte[] imageData,String imageHash){
        this.iconID = iconID;
        this.photoID = photoID;
        this.imageData = imageData;
        this.imageHash = imageHash;
        // Every new object starts as not new, so a freshly fetched photo shows as new only after
        // setPhotoNewFlg(true) is called.
        this.photoNewFlg = false;
    }

    public int getIconID() {
        return iconID;
    }

    public int getPhotoID() {
        return photoID;
    }

    public byte[] getImageData() {
        // Returns the stored array itself, not a copy, so writes into it change this object's
        // data.
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    public boolean isPhotoNew() {
        return photoNewFlg;
    }

    public void setPhotoNewFlg(boolean newFlg) {
        this.photoNewFlg = newFlg;
    }
}
