/*
 * Holds one TopicCreateUpdate under the field param; the value can be set but not read back.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * 通報の作成・更新APIのリクエスト（とレスポンス）
 */
public class TopicParam {

    private TopicCreateUpdate param;

    public void setParam(TopicCreateUpdate param) {
        this.param = param;
    }
}
