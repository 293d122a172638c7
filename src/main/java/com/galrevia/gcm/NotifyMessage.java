/*
 * Holds one parsed push payload: id, message and url, plus every other top-level JSON key in
 * customField. The first three stay null when their keys are absent.
 */
package com.galrevia.gcm;

import java.io.Serializable;
import java.util.Map;

/**
 * GCM(Google Cloud Messaging)サーバーから受け取ったメッセージをデコードしインスタンス化するためのモデルです。
 */
public class NotifyMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 通知のID */
    public Long id;

    /** Push通知のメッセージ内容 */
    public String message;

    /** Push通知受け取り時に開くURL */
    public String url;

    /** カスタムフィールド */
    public Map<String, Object> customField;

}
