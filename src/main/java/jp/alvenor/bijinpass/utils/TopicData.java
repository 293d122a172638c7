/*
 * Pairs a report hash with a TopicCreateUpdate object and a boolean flag. All three are set once
 * in the constructor and only read afterwards.
 */
package jp.alvenor.bijinpass.utils;

import jp.alvenor.bijinpass.api.data.TopicCreateUpdate;

public class TopicData {

    private String report_hash;
    private TopicCreateUpdate topic;
    private boolean topicFlg;

    //コンストラクタ
    public TopicData(String report_hash, TopicCreateUpdate topic, boolean topicFlg) {
        this.report_hash = report_hash;
        this.topic = topic;
        this.topicFlg = topicFlg;
    }

    //ゲッター
    public String getReport_hash() {
        return report_hash;
    }

    public TopicCreateUpdate getTopic() {
        return topic;
    }

    public boolean isTopicFlg() {
        return topicFlg;
    }
}
