package com.rallalin.meme.library4cloud.log;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * MEME情報送信リクエストクラス。
 */
@ToString(callSuper = true)
public class MemeJsonLogRequest extends Library4CloudRequest {

    /**
     * Jsonログデータ。
     */
    @Getter @Setter private String jsonLog;

    /**
     * デバイス種類。
     */
    @Getter @Setter private int modelType;
}
