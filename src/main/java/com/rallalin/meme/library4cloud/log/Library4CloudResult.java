/*
 * Base result holding only a status string, with Lombok accessors and toString.
 */
package com.rallalin.meme.library4cloud.log;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * ライブラリのリザルトクラスの元になるクラス。
 */
@ToString
public class Library4CloudResult {

    @Getter @Setter private String status;
}
