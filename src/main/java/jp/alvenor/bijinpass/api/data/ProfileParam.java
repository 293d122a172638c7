/*
 * Wraps an UpdateProfile under a single param field for the body of the update request.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * プロフィール更新APIのリクエスト
 */
public class ProfileParam {

    private UpdateProfile param;

    public void setParam(UpdateProfile param) {
        this.param = param;
    }
}
