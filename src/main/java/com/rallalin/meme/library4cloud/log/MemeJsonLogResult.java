package com.rallalin.meme.library4cloud.log;

import lombok.ToString;

/**
 * MEME情報送信リザルトクラス。
 */
@ToString(callSuper = true)
public class MemeJsonLogResult extends Library4CloudResult {

}
