package com.galrevia.gcm;

import java.io.Serializable;

/**
 * GCMの登録情報を持つDtoです。
 */
public class GcmRegistDto implements Serializable {
    /** SerialVersionUID */
    private static final long serialVersionUID = 1L;

    /** GCMサーバーからの端末のRegistration ID */
    public String registrationId;

    /** AndroidアプリケーションのVersion Code(versionCode属性) */
    public int applicationVersionCode;

}
