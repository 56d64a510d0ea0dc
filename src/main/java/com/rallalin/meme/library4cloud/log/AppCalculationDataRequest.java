package com.rallalin.meme.library4cloud.log;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * アプリ演算データ送信リクエストクラス。
 */
@ToString(callSuper = true)
public class AppCalculationDataRequest extends Library4CloudRequest {

    /**
     * アプリ演算データ。
     */
    @Getter @Setter private String calculationData;

    /**
     * アプリ種類。
     */
    @Getter @Setter private String appType;

    /**
     * 演算データ識別ID。
     */
    @Getter @Setter private String eventId;

    /**
     * アプリ演算データイベント種類。
     */
    @Getter @Setter private String eventType;

    /**
     * アプリの演算、または、処理が完了した時間。
     */
    @Getter @Setter private String updatedAt;

    /**
     * S3 へデータを保存するかどうかのフラグ。
     */
    @Getter @Setter private boolean s3Storage;
}
