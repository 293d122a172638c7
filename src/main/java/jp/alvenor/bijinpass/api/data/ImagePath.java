/*
 * Parsed reply naming a stored image by its hash and its path.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * 画像パスAPIのレスポンス
 */
public class ImagePath {

    private String hash;

    private String path;

    public String getHash() {
        return hash;
    }

    public String getPath() {
        return path;
    }
}
